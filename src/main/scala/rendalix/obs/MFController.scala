/*
 * Runs a queued integration job that syncs weather stations and their measures into the
 * pluviometer tables. A message on the job routing key is parsed into job parameters and filters.
 * Stations are then fetched from the back-office service by city, department or station code and
 * upserted as pluviometers in one database transaction. For each pluviometer, rain, temperature
 * and radiation history comes from the back-office measures endpoint only when stored Nv1 data is
 * missing or stale, or when a replace mode is set; ETP comes from it whenever enabled. When rain
 * is enabled and its Nv1 data is under a year old, recent values are added from the hourly
 * climatic and observation endpoints. Progress is written to the job log under the execution id,
 * which the helpers receive implicitly.
 */
package rendalix.obs

import javax.inject.Inject

import anorm.{SqlParser, SqlStringInterpolation}
import api.Model
import constant.ImportMode
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.daeau.pluviometry.domain.PluviometerWithLinks
import fr.aquasys.daeau.pluviometry.itf.PluviometerDao
import fr.aquasys.daeau.pluviometry.model.Pluviometer
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, JobUtil, ReferentialUtil, StationTypeUtil}
import quavoTro.itf.QuavoTroDao
import quavoTro.model.ImportOptions
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{JsError, JsValue}
import play.api.libs.ws.WSClient
import util.WSUtil

/**
 * Every injected dependency is declared implicit, so each one is in implicit scope for all calls
 * made from this class.
 */
class MFController @Inject() (implicit LogUtil: LogUtil, JobLogUtil: JobLogUtil, pluviometerDao: PluviometerDao,
                              QuavoTroDao: QuavoTroDao, database: Database, WSClient: WSClient) extends Model {

  /**
   * Base URL for all back-office requests, read from the environment with a fallback. Each request
   * path is appended straight after it, so the value must not end with a slash.
   */
  private val AQUA6BO = sys.env.getOrElse("AQUA6BO_URL", "https://backoffice.example")

  /**
   * Topic key handed to the Model base. Only the job key matched in execute starts an import.
   */
  override def getRoutingKey() : String = INTEGRATION_MF_OBS_TOPIC

  /**
   * Any exception reaching the base handler is recorded as an ERROR entry carrying just the
   * exception message.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      // Only this key starts an import. Any other key is logged at info level and ignored.
      case INTEGRATION_MF_OBS_JOB => executeImport(message)
      case _: String => LogUtil.info(s"Bad routing key in MFController => $routingKey")
    }
  }

  /**
   * Returns Nil when the message is not valid JobParameters, after logging the JSON errors.
   * Otherwise it runs the whole import and returns the result of the final log call.
   */
  def executeImport(message: JsValue): Any = message.validate[JobParameters].fold(
    error => {
      print(error)
      LogUtil.error("Error validate Json to execute MF obs integration :\n" + JsError.toJson(error).toString())
      Nil
    },
    jobParameters => {
      // Declared implicit so that every helper below receives the execution id and debug flag
      // without passing them explicitly.
      implicit val jobExecutionId: Long = jobParameters.jobExecutionId
      implicit val debugMode = jobParameters.debugMode
      // The job parameters must carry a user. Option.get throws otherwise, before any station is
      // fetched.
      val user: String = jobParameters.user.get

      val filters = JobUtil.getFilters[MFFilter](jobParameters, jobExecutionId, JobLogUtil, new MFFilter(), false)
      JobLogUtil.log(jobExecutionId, JobState.INFO, "Fetching stations...", "")
      // Requests that fail return nothing and are skipped, so the resulting list may be shorter
      // than the configured codes.
      val stationsToImport = getStationsToImport(filters)

      JobLogUtil.log(jobExecutionId, JobState.INFO, s"${stationsToImport.length} stations fetched. Begin import...", "")

      //---- imports stations ------------------------------
      val allPluvios = pluviometerDao.getAll()
      // Loop over stations to upsert pluviometers
      val pluvios = database.withTransaction { implicit c =>
        // Fetched stations are matched on code against the snapshot loaded once before the
        // transaction. A match keeps its id and creation date and is updated. Otherwise a record
        // is created with id 0 and the current time, and the id returned by the insert is copied
        // in, so measure imports below write to the stored station.
        stationsToImport.map(s => {
          val found = allPluvios.find(_.code.getOrElse("") == s.code)
          found match {
            case Some(sFound) =>
              val newPluvio = s.toPluvio(sFound.id, sFound.creationDate, user, jobExecutionId)
              pluviometerDao.updateWC(new PluviometerWithLinks(newPluvio), user)
              newPluvio
            case None =>
              val newPluvio = s.toPluvio(0, Some(new DateTime), user, jobExecutionId)
              val (_, newId) = pluviometerDao.createWC(new PluviometerWithLinks(newPluvio), user)
              newPluvio.copy(id = newId.toInt)
          }
        })
      }
      // Abort is first checked only after the upsert transaction ends, so any station changes are
      // already saved at this point. It is checked again before each pluviometer's measures.
      JobLogUtil.checkExecutionAbort(jobExecutionId)
      JobLogUtil.log(jobExecutionId, JobState.INFO, s"${stationsToImport.length} stations updated/created with success", "")


      //---- import measures ------------------------------

      JobLogUtil.log(jobExecutionId, JobState.INFO, s"starting measures import", "")
      // Midnight three days back. For example, a run on the 10th at 14:37 gives the 7th at 00:00.
      // Nv1 data newer than this is left to the climatic API step.
      val startDateApiClimato = new DateTime().withTimeAtStartOfDay().minusDays(3) // CLIMATO API covers measures from three days back

      pluvios.foreach(p => {
        JobLogUtil.checkExecutionAbort(jobExecutionId)
        // ----------------- Rain -----------------

        if (filters.rain.contains(true) && filters.rainDt.isDefined) {
          getLastDate(p.id, filters.rainDt.get, ReferentialUtil.STATUS_NV1) match {
            // For example, with the last Nv1 rain value five days old, history is re-imported.
            // With it dated yesterday in add mode, the step is skipped. An unset import mode
            // becomes "" here and so never counts as a replace mode.
            case Some(lastDateNv1) if lastDateNv1.getMillis < startDateApiClimato.getMillis || List(ImportMode.REPLACE_DATA, ImportMode.REPLACE_HISTO, ImportMode.REPLACE_RECENT_HISTO).contains(filters.importMode.getOrElse("")) => // import from aqua6BO when the last Nv1 date is older than the CLIMATO API start or data is replaced
              importDataType(filters, p, filters.rainDt.get, "P", user)
            case None => // no Nv1 data yet: import from aqua6BO
              importDataType(filters, p, filters.rainDt.get, "P", user)
            case _ => // Do Nothing because we can take data from API CLIMATO
          }
        }

        // ----------------- Temperature -----------------

        if (filters.temperature.contains(true) && filters.temperatureDt.isDefined) {
          getLastDate(p.id, filters.temperatureDt.get, ReferentialUtil.STATUS_NV1) match {
            case Some(lastDateNv1) if lastDateNv1.getMillis < startDateApiClimato.getMillis || List(ImportMode.REPLACE_DATA, ImportMode.REPLACE_HISTO, ImportMode.REPLACE_RECENT_HISTO).contains(filters.importMode.getOrElse("")) => // import from aqua6BO when the last Nv1 date is older than the CLIMATO API start or data is replaced
              importDataType(filters, p, filters.temperatureDt.get, "T", user)
            case None => // no Nv1 data yet: import from aqua6BO
              importDataType(filters, p, filters.temperatureDt.get, "T", user)
            case _ => // Do Nothing because we can take data from API CLIMATO
          }
        }

        // ----------------- ETP -----------------

        if (filters.etp.contains(true) && filters.etpDt.isDefined) {
          // ETP has no Nv1 date check and is fetched from the back office on every run where it is
          // enabled.
          importDataType(filters, p, filters.etpDt.get, "E", user)
        }

        // ----------------- Radiation -----------------

        if (filters.radiation.contains(true) && filters.radiationDt.isDefined) {
          getLastDate(p.id, filters.radiationDt.get, ReferentialUtil.STATUS_NV1) match {
            case Some(lastDateNv1) if lastDateNv1.getMillis < startDateApiClimato.getMillis || List(ImportMode.REPLACE_DATA, ImportMode.REPLACE_HISTO, ImportMode.REPLACE_RECENT_HISTO).contains(filters.importMode.getOrElse("")) => // import from aqua6BO when the last Nv1 date is older than the CLIMATO API start or data is replaced
              importDataType(filters, p, filters.radiationDt.get, "R", user)
            case None => // no Nv1 data yet: import from aqua6BO
              importDataType(filters, p, filters.radiationDt.get, "R", user)
            case _ => // Do Nothing because we can take data from API CLIMATO
          }
        }

        // ---------------------------- Use API CLIMATO and OBS from Meteo France API ---------------------------------------------

        if (filters.rain.contains(true) && filters.rainDt.isDefined) {
          // The rain Nv1 date is read again here, so history imported just above can bring it into
          // the last year. With no Nv1 rain at all, the 100-year default keeps the test below
          // false.
          val newLastDateNv1 = getLastDate(p.id, filters.rainDt.get, ReferentialUtil.STATUS_NV1).getOrElse(new DateTime().minusYears(100)) // -100 years if None
          // Both API steps are gated on rain only. Inside them, each enabled type is imported from
          // the same response.
          if (new DateTime().minusYears(1).getMillis < newLastDateNv1.getMillis) { // only when the last Nv1 date is within the last year
            importDataFromAPI_Climato(filters, p, user)
            importDataFromAPI_Obs(filters, p, user)
          }
        }

      })

      // Records the ids of every upserted pluviometer as one comma-separated entry, including
      // those whose measures were skipped.
      JobLogUtil.log(jobExecutionId, JobState.STATION_IDS, pluvios.map(_.id).mkString(","), "")
    }
  )

  /**
   * An unknown codeMode throws a MatchError, and an unset code list yields no stations. For cities
   * and departments, each code returns an optional list; failed calls drop out and the rest are
   * flattened into one sequence. For stations, each code returns one optional station.
   */
  private def getStationsToImport(filters: MFFilter)(implicit jobExecutionId: Long, debugMode: Option[Boolean]) : Seq[MFStation] = {
    filters.codeMode match {
      case "cities" =>
        filters.cityCodes.getOrElse(Nil).flatMap(code => {
          val url = s"$AQUA6BO/data/climatic/mf/stations?city=$code"
          JobLogUtil.debug(jobExecutionId, s"Call aqua6bo url $url", code)
          WSUtil.getWithAuth[Seq[MFStation]](url)
        }).flatten
      case "departments" =>
        filters.departmentCodes.getOrElse(Nil).flatMap(code => {
          val url = s"$AQUA6BO/data/climatic/mf/stations?department=$code"
          JobLogUtil.debug(jobExecutionId, s"Call aqua6bo url $url", code)
          WSUtil.getWithAuth[Seq[MFStation]](url)
        }).flatten
      case "stations" =>
        filters.stationCodes.getOrElse(Nil).flatMap { code =>
          val url = s"$AQUA6BO/data/climatic/mf/stations?code=$code"
          JobLogUtil.debug(jobExecutionId, s"Call aqua6bo url $url", code)
          WSUtil.getWithAuth[MFStation](url)
        }
    }
  }

  /**
    * Import a specific data type from the aqua6BO measures API
    * @param filters MF Filters
    * @param p Pluviometer
    * @param typeId Type ID of the measure to import
    * @param typeAqua6bo Same but for aqua6BO API url
    */
  def importDataType(filters: MFFilter, p: Pluviometer, typeId : Int, typeAqua6bo: String, user: String) (implicit jobExecutionId: Long, debugMode: Option[Boolean])  : Unit = {
    // An explicit filter start date wins. Otherwise, in add mode (the default when no mode is
    // set), the last stored date for this type and station is used, whatever its status. Other
    // modes send no startDate.
    val startDate : String = filters.startDate.orElse (filters.importMode.getOrElse(ImportMode.ADD_LAST_DATA) match {
        case ImportMode.ADD_LAST_DATA =>
          QuavoTroDao.getLastDateByStation(StationTypeUtil.PLUVIOMETRY, typeId, p.id)
        case _ => None
      }
    ).map(s => "&startDate=" + s.getMillis.toString).getOrElse("")

    // typeAqua6bo is the one-letter code the endpoint expects, while typeId is the local type
    // stored with each measure.
    val url = s"$AQUA6BO/data/climatic/mf/measures?code=${p.code.get}&typeId=$typeAqua6bo$startDate"
    JobLogUtil.debug(jobExecutionId, s"Call aqua6bo url $url", p.code.get)
    WSUtil.getWithAuth[Seq[MFMeasure]](url) match {
      case None =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error during aqua6bo call $url", p.code.get)
      case Some(measures) =>
        // An empty response is logged as NOTHING_TO_DO and no import is attempted.
        JobLogUtil.log(jobExecutionId, if(measures.nonEmpty) JobState.INFO else JobState.NOTHING_TO_DO, s"${measures.length} measures fetched" + (if(measures.nonEmpty) ". Begin import" else ""), p.code.get)
        if (measures.nonEmpty) {
          // Measures are converted with the local type id and imported using the filter's own
          // import mode, which may be unset.
          val res = QuavoTroDao.importPluviometry(p.id.toString, p.code.get, user, jobExecutionId, measures.map(_.toGenericData(typeId)), Some(ImportOptions(importMode = filters.importMode)))
          JobLogUtil.log(jobExecutionId, if(res > 0) JobState.SUCCESS else JobState.NOTHING_TO_DO, s"$res measures imported.", p.code.get)
        }
    }
  }

  /**
    * Get last measure date for a specific status from database for a pluviometer
    * @param idStation ID of the station
    * @param typeId type ID of the measure
    * @param status status (NV1 or BRUTE)
    * @return last date found in database
    */
  def getLastDate(idStation : Int, typeId : Int, status: Int) : Option[DateTime] = {
    database.withConnection { implicit c =>
      // The raw status also matches rows whose status is null; any other status must match
      // exactly. This fragment is spliced in as raw SQL through #$, whereas the $ values are bound
      // as parameters.
      val statusStr = if (status == ReferentialUtil.STATUS_BRUTE) " (statutmesure is null or statutmesure = 1)" else s" statutmesure = $status"
      SQL"select max(datemesure) from chroniques_pluvio where codepluviometre = $idStation and typeid = $typeId and #$statusStr".as(SqlParser.scalar[DateTime].singleOpt)
    }
  }

  /**
    * Import data from CLIMATO API from Meteo France (nv1 = true)
    * @param filters MF Filters
    * @param p Pluviometer
    */
  def importDataFromAPI_Climato(filters: MFFilter, p: Pluviometer, user: String)(implicit jobExecutionId: Long, debugMode: Option[Boolean]): Unit = {

    // The rain type's Nv1 date sets the window for temperature and radiation too.
    val lastDateNv1 = getLastDate(p.id, filters.rainDt.get, ReferentialUtil.STATUS_NV1)
    val startDateApiClimato = new DateTime().withTimeAtStartOfDay().minusDays(3) // CLIMATO API covers measures from three days back
    // The end is the current hour truncated, minus one day. For example, a run at 14:37 ends at
    // yesterday 14:00.
    val endDateApiClimato = new DateTime().withTime(new DateTime().getHourOfDay, 0, 0, 0).minusDays(1).getMillis
    // The start is the later of the last Nv1 date and midnight three days back. A last Nv1 at
    // yesterday 06:00 gives yesterday 06:00, while no Nv1 data gives the three-day start.
    val startDate = List(lastDateNv1, Some(startDateApiClimato)).flatten.map(_.getMillis).max
    val url = s"$AQUA6BO/data/climatic/mfAPI/climatic?code=${p.code.get}&startDate=${startDate}&endDate=${endDateApiClimato}"
    JobLogUtil.debug(jobExecutionId, s"Call aqua6bo url $url", p.code.get)

    // Passed with status 523 and an empty-list result, so that status produces a warning and an
    // empty fetch instead of an error.
    def handle523Error(): Unit = {
      JobLogUtil.log(jobExecutionId, JobState.WARNING, s"API returned no data cause of missing data in MF store.", p.code.get)
    }

    // Same pairing for 404, used when the station is absent from the hourly climatic data.
    def handle404Error(): Unit = {
      JobLogUtil.log(jobExecutionId, JobState.WARNING, s"API returned 404 cause of station not found in hourly CLIMATO API.", p.code.get)
    }

    WSUtil.getWithAuth[Seq[MFMeasureFull]](url, Seq((523, handle523Error, Some(Nil)), (404, handle404Error, Some(Nil)))) match {
      // Reached for failures other than the two statuses listed above.
      case None => JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error during aqua6bo call for CLIMATO API with url $url", p.code.get)
      case Some(measures) =>
        JobLogUtil.log(jobExecutionId, if(measures.nonEmpty) JobState.INFO else JobState.NOTHING_TO_DO, s"${measures.length} measures fetched", p.code.get)
        if (measures.nonEmpty && filters.rain.contains(true) && filters.rainDt.isDefined) {
          // Each full measure may give zero or more rain values, each tagged with the local rain
          // type and Nv1 status.
          val measureToImport = measures.flatMap(_.toGenericDataRain(filters.rainDt.get, ReferentialUtil.STATUS_NV1))
          JobLogUtil.log(jobExecutionId, JobState.INFO, s"Importing ${measureToImport.length} rain measures...", p.code.get)
          // REPLACE_DATA is forced whatever the filter mode, so values re-fetched in the
          // overlapping window overwrite stored ones.
          val res = QuavoTroDao.importPluviometry(p.id.toString, p.code.get, user, jobExecutionId, measureToImport, Some(ImportOptions(importMode = Some(ImportMode.REPLACE_DATA))))
          JobLogUtil.log(jobExecutionId, if(res > 0) JobState.SUCCESS else JobState.NOTHING_TO_DO, s"$res rain measures imported.", p.code.get)
        }
        // Temperature values from the same response, imported under the same forced replace mode.
        if (measures.nonEmpty && filters.temperature.contains(true) && filters.temperatureDt.isDefined) {
          val measureToImport = measures.flatMap(_.toGenericDataTemperature(filters.temperatureDt.get, ReferentialUtil.STATUS_NV1))
          JobLogUtil.log(jobExecutionId, JobState.INFO, s"Importing ${measureToImport.length} temperature measures...", p.code.get)
          val res = QuavoTroDao.importPluviometry(p.id.toString, p.code.get, user, jobExecutionId, measureToImport, Some(ImportOptions(importMode = Some(ImportMode.REPLACE_DATA))))
          JobLogUtil.log(jobExecutionId, if(res > 0) JobState.SUCCESS else JobState.NOTHING_TO_DO, s"$res temperature measures imported.", p.code.get)
        }
        // Radiation values from the same response, imported under the same forced replace mode.
        if (measures.nonEmpty && filters.radiation.contains(true) && filters.radiationDt.isDefined) {
          val measureToImport = measures.flatMap(_.toGenericDataRadiation(filters.radiationDt.get, ReferentialUtil.STATUS_NV1))
          JobLogUtil.log(jobExecutionId, JobState.INFO, s"Importing ${measureToImport.length} radiation measures...", p.code.get)
          val res = QuavoTroDao.importPluviometry(p.id.toString, p.code.get, user, jobExecutionId, measureToImport, Some(ImportOptions(importMode = Some(ImportMode.REPLACE_DATA))))
          JobLogUtil.log(jobExecutionId, if(res > 0) JobState.SUCCESS else JobState.NOTHING_TO_DO, s"$res radiation measures imported.", p.code.get)
        }
    }
  }

  /**
    * Import data from OBS API from Meteo France (brute data = true)
    * @param filters MF Filters
    * @param p Pluviometer
    */
  def importDataFromAPI_Obs(filters: MFFilter, p: Pluviometer, user: String)(implicit jobExecutionId: Long, debugMode: Option[Boolean]): Unit = {

    // Uses the last raw-status rain date, which also covers rows with a null status, for all three
    // types.
    val lastDateNv1 = getLastDate(p.id, filters.rainDt.get, ReferentialUtil.STATUS_BRUTE)
    // The window runs from the current hour one day back to the current hour, for example
    // yesterday 14:00 to today 14:00 for a run at 14:37. It therefore starts where the climatic
    // window ends.
    val startDateApiBrute = new DateTime().withTime(new DateTime().getHourOfDay, 0, 0, 0).minusDays(1) // For OBS API import measures since the current hour minus one day
    val endDateApiBrute = new DateTime().withTime(new DateTime().getHourOfDay, 0, 0, 0).getMillis
    // A raw rain value newer than yesterday at the current hour moves the start forward to that
    // value.
    val startDate = List(lastDateNv1, Some(startDateApiBrute)).flatten.map(_.getMillis).max // We take the higher one
    val url = s"$AQUA6BO/data/climatic/mfAPI/obs?code=${p.code.get}&startDate=${startDate}&endDate=${endDateApiBrute}"
    JobLogUtil.debug(jobExecutionId, s"Call aqua6bo url $url", p.code.get)
    // No status handlers are passed here, so a 404 or 523 from this endpoint takes the default
    // handling.
    WSUtil.getWithAuth[Seq[MFMeasureFull]](url) match {
      case None =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error during aqua6bo call for OBS API with url $url", p.code.get)
      case Some(measures) =>
        JobLogUtil.log(jobExecutionId, if(measures.nonEmpty) JobState.INFO else JobState.NOTHING_TO_DO, s"${measures.length} measures fetched", p.code.get)
        if (measures.nonEmpty && filters.rain.contains(true) && filters.rainDt.isDefined) {
          // Same conversions as the climatic step, but each value is stored with the raw status.
          val measureToImport = measures.flatMap(_.toGenericDataRain(filters.rainDt.get, ReferentialUtil.STATUS_BRUTE))
          JobLogUtil.log(jobExecutionId, JobState.INFO, s"Importing ${measureToImport.length} rain measures...", p.code.get)
          // As in the climatic step, replace mode is forced so overlapping raw values are
          // overwritten.
          val res = QuavoTroDao.importPluviometry(p.id.toString, p.code.get, user, jobExecutionId, measureToImport, Some(ImportOptions(importMode = Some(ImportMode.REPLACE_DATA))))
          JobLogUtil.log(jobExecutionId, if(res > 0) JobState.SUCCESS else JobState.NOTHING_TO_DO, s"$res rain measures imported.", p.code.get)
        }
        if (measures.nonEmpty && filters.temperature.contains(true) && filters.temperatureDt.isDefined) {
          val measureToImport = measures.flatMap(_.toGenericDataTemperature(filters.temperatureDt.get, ReferentialUtil.STATUS_BRUTE))
          JobLogUtil.log(jobExecutionId, JobState.INFO, s"Importing ${measureToImport.length} temperature measures...", p.code.get)
          val res = QuavoTroDao.importPluviometry(p.id.toString, p.code.get, user, jobExecutionId, measureToImport, Some(ImportOptions(importMode = Some(ImportMode.REPLACE_DATA))))
          JobLogUtil.log(jobExecutionId, if(res > 0) JobState.SUCCESS else JobState.NOTHING_TO_DO, s"$res temperature measures imported.", p.code.get)
        }
        // Radiation is handled as for rain and temperature, under the raw status and forced
        // replace mode.
        if (measures.nonEmpty && filters.radiation.contains(true) && filters.radiationDt.isDefined) {
          val measureToImport = measures.flatMap(_.toGenericDataRadiation(filters.radiationDt.get, ReferentialUtil.STATUS_BRUTE))
          JobLogUtil.log(jobExecutionId, JobState.INFO, s"Importing ${measureToImport.length} radiation measures...", p.code.get)
          val res = QuavoTroDao.importPluviometry(p.id.toString, p.code.get, user, jobExecutionId, measureToImport, Some(ImportOptions(importMode = Some(ImportMode.REPLACE_DATA))))
          JobLogUtil.log(jobExecutionId, if(res > 0) JobState.SUCCESS else JobState.NOTHING_TO_DO, s"$res radiation measures imported.", p.code.get)
        }
    }
  }

}
