/*
 * Runs an import job that turns a job message into SAFRAN climate series and weather forecasts
 * stored against rain-gauge stations. execute passes the job parameters to executeImport. That
 * method reads the filters, finds or creates a data type id for each selected measure, asks the
 * meteodata service for the SAFRAN grid points of each selected city, and finds or creates one
 * pluviometer per point. For each station it fetches SAFRAN measures and imports one series per
 * enabled flag, then fetches each enabled forecast source by rounded WGS84 coordinates. Progress
 * and outcomes go to the job log under the job execution id throughout.
 */
package rendalix.radar

import api.Model
import constant.ImportMode
import era5.ERA5Coordinates
import fr.aquasys.daeau.job.model.{GenericData, JobParameters, JobState}
import fr.aquasys.daeau.pluviometry.domain.PluviometerWithLinks
import fr.aquasys.daeau.pluviometry.itf.PluviometerDao
import fr.aquasys.daeau.pluviometry.model.Pluviometer
import fr.aquasys.daeau.station.itf.DataTypeDao
import fr.aquasys.daeau.station.links.pointprel.{PointPrel, PointPrelDao}
import fr.aquasys.daeau.station.model.DataType
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{AlgoUtil, JobLogUtil, JobUtil, MathUtil}
import quavoTro.itf.{QuavoTroDao, PredImportDao}
import quavoTro.model.ImportOptions
import javax.inject.Inject
import org.joda.time.{DateTime, Hours}
import play.api.libs.json.{JsError, JsValue, Reads}
import play.api.libs.ws.WSClient
import util.{CoordinatesUtil2, WSUtil}
import fr.aquasys.utils.StationTypeUtil._

import scala.util.Try
/**
 * Message handler for the SAFRAN and forecast import job. Its dependencies are implicit
 * constructor parameters, so helpers that take an implicit LogUtil or JobLogUtil receive them
 * without being passed explicitly.
 */
class MF_RadarController @Inject()(implicit LogUtil: LogUtil, JobLogUtil: JobLogUtil, pluviometerDao: PluviometerDao,
                                   QuavoTroDao: QuavoTroDao, PredImportDao: PredImportDao,
                                   PointPrelDao: PointPrelDao, DataTypeDao: DataTypeDao, WSClient: WSClient)
  extends Model {

  /**
   * The METEODATA_URL environment variable overrides this base for every meteodata call.
   */
  private val METEODATA = sys.env.getOrElse("METEODATA_URL", "https://meteodata.example")

  /**
   * @return the routing which is associate to the model
   */
  override def getRoutingKey(): String = INTEGRATION_MF_RADAR_TOPIC

  /**
   * Called with an exception and the job execution id. It records the exception message as an
   * ERROR entry in that job's log and does nothing else.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  /**
   * Execute a ask from routing key and message in Json format
   *
   * @param routingKey the routing key
   * @param message    the Json data format got with the routing key
   */
  override def execute(routingKey: String, message: JsValue): Unit = routingKey match {
    // Only the job routing key starts an import. Any other key is logged at info level and
    // ignored, so no job log entry is written for it.
    case INTEGRATION_MF_RADAR_JOB => executeImport(message)
    case unknow: String => LogUtil.info(s"Bad routing key in MFController => $unknow")
  }

  /**
   * Decodes the message as JobParameters and runs the whole import for that job. Validation errors
   * are logged and nothing is imported. Once decoding succeeds, any Throwable is caught and logged
   * as a job error, so a failure on one station stops all the stations after it.
   */
  def executeImport(message: JsValue): Unit = {
    // fold handles both decoding outcomes: the left branch receives the JSON errors and the right
    // branch the decoded parameters.
    message.validate[JobParameters].fold(
      error => {
        print(error)
        LogUtil.error(s"Error validate Json to execute MF obs integration :\n${JsError.toJson(error).toString()}")
        Nil
      },
      jobParameters => {
        val jobExecutionId = jobParameters.jobExecutionId
        // The user login is stamped on every created station, data type, point and import, so the
        // parameters are expected to carry it.
        val user = jobParameters.user.get
        // Reads the MF_RadarFilter options for this job. Each measure flag is an Option[Boolean]
        // and counts as enabled only when it is Some(true).
        val filters = JobUtil.getFilters(jobParameters, jobExecutionId)(JobLogUtil, new MF_RadarFilter(), false, MF_RadarFilter.format)
        try {
          // Rebuilds every stored pluviometer as a Pluviometer with the same fields, in a mutable
          // buffer. Stations created later in this run are appended to it so that they can be
          // found again.
          val allPluvios = pluviometerDao.getAll().map(p => Pluviometer(p.id, p.name, p.creationDate, p.closeDate, p.x, p.y,
            p.projectionType, p.altitude, p.measureExpression, p.comment, p.townCode, p.contactCode, p.code, p.address,
            p.countryCode, p.contributorCode, p.jobId, p.updateLogin, p.updateDate, p.cityCodeDeclaration, p.localization)).toBuffer

          // Getting the id under a Long implicit lets getCityStationsCoordinates, which takes an
          // implicit jobExecutionId, be called without passing it.
          implicit val eventId: Long = jobExecutionId //pour avoir les log send dans les jobLogs avec l'implicit jobEventId
          // Each data type id is looked up or created only when its flag is on, and is otherwise
          // 0. The min and max temperature flags share the temperature data type, telling their
          // series apart by point number instead.
          val temperatureDt = if (filters.temperature.contains(true) || filters.temperatureMin.contains(true)
            || filters.temperatureMax.contains(true)) getDatatype("Température", "°C") else 0
          val etrDt = if (filters.etr.contains(true)) getDatatype("ETR", "mm") else 0
          val humidityDt = if (filters.humidity.contains(true)) getDatatype("Humidité", "%") else 0
          val windDt = if (filters.wind.contains(true)) getDatatype("Vent", "m/s") else 0
          val soilHumidityDt = if (filters.soilHumidity.contains(true)) getDatatype("Indice d'humidité des sols", "%") else 0
          val radiationDt = if (filters.radiation.contains(true)) getDatatype("Rayonnement", "J/cm2") else 0
          val drainDt = if (filters.drain.contains(true)) getDatatype("Drainage", "mm") else 0
          val runoffDt = if (filters.runoff.contains(true)) getDatatype("Ruissellement", "mm") else 0
          val humiditySpeDt = if (filters.humiditySpe.contains(true)) getDatatype("Humidité Spécifique", "g/kg") else 0
          // Snow is the only data type created with a comment, which getDatatype stores on a newly
          // created type.
          val snowDt = if (filters.snow.contains(true)) getDatatype("Neige", "mm", Some("Equivalent en eau du manteau neigeux")) else 0

          // An empty city list is logged as NOTHING_TO_DO but does not return early. The flatMap
          // below then produces no stations, and the job goes on to the final progress log.
          if(filters.cities.getOrElse(Nil).isEmpty){
            JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, s"No cities selected", "")
          }
          // A station is matched to a grid point by its code, as built by getCoordsCode. Its name
          // is "SAFRAN " plus the point name and the 1-based index of the point within that city.
          // For example, the second point of a city becomes "SAFRAN <name>_2".
          val stationsWithReplicas = filters.cities.getOrElse(Nil).flatMap(cityCode => {
            val coords = getCityStationsCoordinates(cityCode, 1)
            coords.zipWithIndex.map{case (c, idx) =>
              // Stations with no code compare as an empty string, so they never match a generated
              // code.
              allPluvios.find(_.code.getOrElse("") == getCoordsCode(c.x, c.y))
                .getOrElse({
                  // The city service returns x and y in EPSG:27572, multiplied by 100 here before
                  // conversion. The new station stores WGS84 (EPSG:4326) coordinates. Its code,
                  // though, keeps the unconverted values, so later runs match on the same code.
                  val (newX, newY) = CoordinatesUtil2.convertCoordinateWithEPSG(c.x * 100, c.y * 100, "EPSG:27572", "EPSG:4326")
                  val newStation = Pluviometer(
                    id = 0,
                    name = Some(s"SAFRAN ${c.name}_${idx + 1}"),
                    creationDate = Some(new DateTime()),
                    x = Some(newX),
                    y = Some(newY),
                    projectionType = Some(16),
                    townCode = Some(cityCode),
                    code = Some(getCoordsCode(c.x, c.y)),
                    jobId = Some(jobExecutionId.toInt),
                    updateLogin = Some(user),
                    updateDate = Some(new DateTime())
                  )
                  // create returns the new database id as the second element of its result. The
                  // station is rebuilt with that id, because imports and point lookups key on
                  // station.id.
                  val (_, id) = pluviometerDao.create(PluviometerWithLinks(newStation), user)
                  JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"Station ${newStation.name.get} created", newStation.code.get)
                  val newWithId = newStation.copy(id = id.toInt)
                  // Appending to the shared buffer means that if another city returns the same
                  // grid point, the find above matches this station instead of creating a second
                  // one.
                  allPluvios.append(newWithId)
                  newWithId
                })
            }
          })

          // One grid point can belong to several cities and so appear more than once. uniqBy keeps
          // one station per code, so each point is imported only once.
          val stations = AlgoUtil.uniqBy(stationsWithReplicas, (x: Pluviometer) => x.code.get)

          JobLogUtil.log(jobExecutionId, JobState.INFO, s"Begin update of ${stations.length} stations", "")
          // Counts every enabled flag, forecast sources included. The count is the number of
          // progress() calls expected per station.
          val nbData = Seq(filters.rain, filters.etp, filters.temperature, filters.etr, filters.humidity, filters.wind,
            filters.soilHumidity, filters.radiation, filters.drain, filters.runoff, filters.humiditySpe, filters.temperatureMin,
            filters.temperatureMax, filters.snow, filters.addECMWFdata, filters.addAROMEdata, filters.addARPEGEdata,
            filters.addECMWFSeedsdata).count(_.contains(true))

          // Each progress() call adds an equal share of 100. For example, 4 stations with 3
          // enabled flags give a step of 100 / 4 / 3 ≈ 8.33.
          val step: Double = 100.0 / stations.length / nbData
          var current: Double = 0.0

          def progress(): Unit = {
            current += step
            // The percentage is logged truncated to an Int. Imports whose fetch fails or returns
            // nothing skip their progress() call, so the bar can stay below 100 until the final
            // log at the end.
            JobLogUtil.log(jobExecutionId, JobState.PROGRESS, current.toInt.toString, "")
          }

          stations.foreach(station => {
            val code = station.code.get
            // The code without its "SAFRAN_" prefix is the coords query value. For example,
            // "SAFRAN_600_2400" is sent as coords=600_2400.
            val coords = station.code.get.replace("SAFRAN_", "")
            // The station's measure points are loaded once. They are reused to choose the start
            // date and to decide whether the min and max temperature points must be created.
            val points = PointPrelDao.getPoints(PLUVIOMETRY, station.id)

            JobLogUtil.log(jobExecutionId, JobState.INFO, s"fetch measures for coords : $coords", code)
            // In ADD_LAST_DATA mode, the request starts at the earliest of the last stored dates
            // over the relevant data types, so no enabled series misses any days. Data type id 1
            // is always included, and ids left at 0 by disabled flags are removed by the filter. A
            // type with no stored data falls back to a date in 1950. In any other mode, no
            // startDate parameter is sent.
            val startDate = (if(filters.importMode.contains(ImportMode.ADD_LAST_DATA)) {
              Seq(1, temperatureDt, etrDt, humidityDt, windDt, soilHumidityDt, radiationDt, drainDt, runoffDt, humiditySpeDt)
                .distinct.filter(_ > 0).flatMap(dt => {
                // Temperature rows are split by point: one date for the plain temperature point,
                // whose typePoint is 1, and fixed points 31 and 32 for min and max. Only the
                // series whose flags are on take part in the minimum.
                if (dt == temperatureDt && (filters.temperatureMin.contains(true) || filters.temperatureMax.contains(true))) {
                  Seq((filters.temperature, points.find(p => p.typeId == temperatureDt && p.typePoint == 1).map(_.point)),
                    (filters.temperatureMin, Some(31)), (filters.temperatureMax, Some(32)))
                    .filter(_._1.contains(true)) // on ne garde ke les cas validés
                    .map {case(_, point) => QuavoTroDao.getLastDateByStation(PLUVIOMETRY, dt, station.id, point).getOrElse(new DateTime().withYear(1950))}
                } else {
                  Seq(QuavoTroDao.getLastDateByStation(PLUVIOMETRY, dt, station.id).getOrElse(new DateTime().withYear(1950)))
                }
              }).minByOption(_.getMillis)
            } else None).map(d => s"&startDate=${d.getMillis}").getOrElse("")
            val url = s"$METEODATA/data/climatic/mf/SAFRAN/measures?coords=$coords$startDate"
            JobLogUtil.log(jobExecutionId, JobState.INFO, s"call url $url", "")
            // getWithAuth yields None on a failed call, which is logged as an error for this
            // station. A successful call decodes a JSON array of MF_SAFRAN_Measure values.
            WSUtil.getWithAuth[Seq[MF_SAFRAN_Measure]](url)(Reads.traversableReads[Seq, MF_SAFRAN_Measure](Seq.iterableFactory, MF_SAFRAN_Measure.measureRead),
                WSClient) match {
              case None => JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error during meteodata call $url", code)
              case Some(measures) =>
                JobLogUtil.log(jobExecutionId, if (measures.nonEmpty) JobState.INFO else JobState.NOTHING_TO_DO,
                  s"${measures.length} measures fetched" + (if (measures.nonEmpty) ". Begin import" else ""), code)
                // Each enabled flag below maps the same fetched measures to GenericData of one
                // data type and imports them with the job's import mode. The number of imported
                // values decides between SUCCESS and NOTHING_TO_DO.
                if (measures.nonEmpty) {
                  if (filters.rain.contains(true)) {
                    // Rain and ETP use the fixed data type ids 1 and 3 and are not resolved
                    // through getDatatype.
                    val dtMeasures = measures.map(m => GenericData(m.date, m.date, Some(m.rain), 1))
                    val res = QuavoTroDao.importPluviometry(station.id.toString, code, user, jobExecutionId, dtMeasures,
                      Some(ImportOptions(None, filters.importMode, None, None, None, None, None)))
                    JobLogUtil.log(jobExecutionId, if (res > 0) JobState.SUCCESS else JobState.NOTHING_TO_DO,
                      s"${res} rain measures imported.", code)
                    progress()
                  }
                  if (filters.etp.contains(true)) {
                    val dtMeasures = measures.map(m => GenericData(m.date, m.date, Some(m.etp), 3))
                    val res = QuavoTroDao.importPluviometry(station.id.toString, code, user, jobExecutionId, dtMeasures,
                      Some(ImportOptions(None, filters.importMode, None, None, None, None, None)))
                    JobLogUtil.log(jobExecutionId, if (res > 0) JobState.SUCCESS else JobState.NOTHING_TO_DO,
                      s"${res} ETP measures imported.", code)
                    progress()
                  }
                  if (filters.temperature.contains(true)) {
                    val dtMeasures = measures.map(m => GenericData(m.date, m.date, Some(m.temperature), temperatureDt))
                    val res = QuavoTroDao.importPluviometry(station.id.toString, code, user, jobExecutionId, dtMeasures,
                      Some(ImportOptions(None, filters.importMode, None, None, None, None, None)))
                    JobLogUtil.log(jobExecutionId, if (res > 0) JobState.SUCCESS else JobState.NOTHING_TO_DO,
                      s"${res} temperature measures imported.", code)
                    progress()
                  }
                  if (filters.etr.contains(true)) {
                    val dtMeasures = measures.map(m => GenericData(m.date, m.date, Some(m.etr), etrDt))
                    val res = QuavoTroDao.importPluviometry(station.id.toString, code, user, jobExecutionId, dtMeasures,
                      Some(ImportOptions(None, filters.importMode, None, None, None, None, None)))
                    JobLogUtil.log(jobExecutionId, if (res > 0) JobState.SUCCESS else JobState.NOTHING_TO_DO,
                      s"${res} ETR measures imported.", code)
                    progress()
                  }
                  if (filters.humidity.contains(true)) {
                    val dtMeasures = measures.map(m => GenericData(m.date, m.date, Some(m.humidity), humidityDt))
                    val res = QuavoTroDao.importPluviometry(station.id.toString, code, user, jobExecutionId, dtMeasures,
                      Some(ImportOptions(None, filters.importMode, None, None, None, None, None)))
                    JobLogUtil.log(jobExecutionId, if (res > 0) JobState.SUCCESS else JobState.NOTHING_TO_DO,
                      s"${res} humidity measures imported.", code)
                    progress()
                  }
                  if (filters.wind.contains(true)) {
                    val dtMeasures = measures.map(m => GenericData(m.date, m.date, Some(m.wind), windDt))
                    val res = QuavoTroDao.importPluviometry(station.id.toString, code, user, jobExecutionId, dtMeasures,
                      Some(ImportOptions(None, filters.importMode, None, None, None, None, None)))
                    JobLogUtil.log(jobExecutionId, if (res > 0) JobState.SUCCESS else JobState.NOTHING_TO_DO,
                      s"${res} wind measures imported.", code)
                    progress()
                  }
                  if (filters.soilHumidity.contains(true)) {
                    val dtMeasures = measures.map(m => GenericData(m.date, m.date, Some(m.soilHumidity), soilHumidityDt))
                    val res = QuavoTroDao.importPluviometry(station.id.toString, code, user, jobExecutionId, dtMeasures,
                      Some(ImportOptions(None, filters.importMode, None, None, None, None, None)))
                    JobLogUtil.log(jobExecutionId, if (res > 0) JobState.SUCCESS else JobState.NOTHING_TO_DO,
                      s"${res} soil humidity measures imported.", code)
                    progress()
                  }
                  if (filters.radiation.contains(true)) {
                    val dtMeasures = measures.map(m => GenericData(m.date, m.date, Some(m.radiation), radiationDt))
                    val res = QuavoTroDao.importPluviometry(station.id.toString, code, user, jobExecutionId, dtMeasures,
                      Some(ImportOptions(None, filters.importMode, None, None, None, None, None)))
                    JobLogUtil.log(jobExecutionId, if (res > 0) JobState.SUCCESS else JobState.NOTHING_TO_DO,
                      s"${res} radiation measures imported.", code)
                    progress()
                  }
                  if (filters.drain.contains(true)) {
                    // Drain, runoff, specific humidity and snow hold optional values. Dates with
                    // no value are dropped before import.
                    val dtMeasures = measures.map(m => GenericData(m.date, m.date, m.drain, drainDt)).filter(_.value.isDefined)
                    val res = QuavoTroDao.importPluviometry(station.id.toString, code, user, jobExecutionId, dtMeasures,
                      Some(ImportOptions(None, filters.importMode, None, None, None, None, None)))
                    JobLogUtil.log(jobExecutionId, if (res > 0) JobState.SUCCESS else JobState.NOTHING_TO_DO,
                      s"${res} drain measures imported.", code)
                    progress()
                  }
                  if (filters.runoff.contains(true)) {
                    val dtMeasures = measures.map(m => GenericData(m.date, m.date, m.runoff, runoffDt)).filter(_.value.isDefined)
                    val res = QuavoTroDao.importPluviometry(station.id.toString, code, user, jobExecutionId, dtMeasures,
                      Some(ImportOptions(None, filters.importMode, None, None, None, None, None)))
                    JobLogUtil.log(jobExecutionId, if (res > 0) JobState.SUCCESS else JobState.NOTHING_TO_DO,
                      s"${res} runoff measures imported.", code)
                    progress()
                  }
                  if (filters.humiditySpe.contains(true)) {
                    val dtMeasures = measures.map(m => GenericData(m.date, m.date, m.humiditySpe, humiditySpeDt)).filter(_.value.isDefined)
                    val res = QuavoTroDao.importPluviometry(station.id.toString, code, user, jobExecutionId, dtMeasures,
                      Some(ImportOptions(None, filters.importMode, None, None, None, None, None)))
                    JobLogUtil.log(jobExecutionId, if (res > 0) JobState.SUCCESS else JobState.NOTHING_TO_DO,
                      s"${res} specific humidity measures imported.", code)
                    progress()
                  }
                  // The points 31 and 32 must exist on the station before the min and max series
                  // are imported into them. Only missing points are added. The full list is
                  // written back only when something is new, and duplicate type and point pairs
                  // are removed.
                  if (filters.temperatureMin.contains(true) || filters.temperatureMax.contains(true)) {
                    val pointMin = if (!points.exists(p => p.typeId == temperatureDt && p.point == 31)) {
                      Seq(PointPrel(station.id, 31, temperatureDt, "31", "Température Min", None, None, None, None,
                        None, None, None, 2, Some(user), Some(new DateTime()), Some(jobExecutionId)))
                    } else Seq()
                    val pointMax = if (!points.exists(p => p.typeId == temperatureDt && p.point == 32)) {
                      Seq(PointPrel(station.id, 32, temperatureDt, "32", "Température Max", None, None, None, None,
                        None, None, None, 2, Some(user), Some(new DateTime()), Some(jobExecutionId)))
                    } else Seq()
                    if (pointMin.nonEmpty || pointMax.nonEmpty) {
                      PointPrelDao.setPoints(PLUVIOMETRY, station.id, (points ++ pointMin ++ pointMax)
                        .distinctBy(p => s"${p.typeId}:${p.point}"), user, Some(jobExecutionId))
                    }
                  }
                  if (filters.temperatureMin.contains(true)) {
                    // Unlike the optional series above, min and max values are not filtered for
                    // presence, so dates without a value are passed to the import as well.
                    val dtMeasures = measures.map(m => GenericData(m.date, m.date, m.temperatureMin, temperatureDt, point = Some(31)))
                    val res = QuavoTroDao.importPluviometry(station.id.toString, code, user, jobExecutionId, dtMeasures,
                      Some(ImportOptions(None, filters.importMode, None, None, None, None, None)))
                    JobLogUtil.log(jobExecutionId, if (res > 0) JobState.SUCCESS else JobState.NOTHING_TO_DO,
                      s"${res} temperature min measures imported.", code)
                    progress()
                  }
                  if (filters.temperatureMax.contains(true)) {
                    val dtMeasures = measures.map(m => GenericData(m.date, m.date, m.temperatureMax, temperatureDt, point = Some(32)))
                    val res = QuavoTroDao.importPluviometry(station.id.toString, code, user, jobExecutionId, dtMeasures,
                      Some(ImportOptions(None, filters.importMode, None, None, None, None, None)))
                    JobLogUtil.log(jobExecutionId, if (res > 0) JobState.SUCCESS else JobState.NOTHING_TO_DO,
                      s"${res} temperature max measures imported.", code)
                    progress()
                  }
                  if (filters.snow.contains(true)) {
                    val dtMeasures = measures.map(m => GenericData(m.date, m.date, m.snow, snowDt)).filter(_.value.isDefined)
                    val res = QuavoTroDao.importPluviometry(station.id.toString, code, user, jobExecutionId, dtMeasures,
                      Some(ImportOptions(None, filters.importMode, None, None, None, None, None)))
                    JobLogUtil.log(jobExecutionId, if (res > 0) JobState.SUCCESS else JobState.NOTHING_TO_DO,
                      s"${res} snow measures imported.", code)
                    progress()
                  }
                }
            }
            // Builds the forecast coords value from the station's WGS84 x and y, rounded to two
            // decimals with trailing zeros dropped. For example, 2.3 becomes "2.3" ("30" loses its
            // zero), 48.0 becomes "48" (".00" is dropped entirely), and 2.35 stays "2.35", giving
            // "2.3_48".
            val wgs84Coords = Seq(station.x.get, station.y.get).map(c => {
              // The match expects exactly two parts around the decimal point, which is how the
              // rounded Double prints in plain notation.
              MathUtil.roundAt2(c).toString.split('.').toList match {
                case List(head, tail) =>
                  val newTail = ("."+(tail+"000").take(2)).reverse.dropWhile(".0".contains(_)).reverse
                  s"$head$newTail"
              }
            }).mkString("_")
            println(s"coords for $coords = $wgs84Coords")
            // Each forecast source is fetched and imported independently. Its progress() call
            // follows the match, so it counts even when the call fails or returns nothing.
            if(filters.addAROMEdata.contains(true)){
              JobLogUtil.log(jobExecutionId, JobState.INFO, s"fetch AROME measures for coords : $wgs84Coords", code)
              val aromeUrl = s"$METEODATA/data/climaticPrevi/mf/arome/measures?coords=$wgs84Coords"
              WSUtil.getWithAuth[Seq[MF_PredMeasure]](aromeUrl)(Reads.traversableReads[Seq, MF_PredMeasure](Seq.iterableFactory, MF_PredMeasure.measureRead),
                  WSClient) match {
                case None =>
                  JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error during meteodata call $aromeUrl", code)
                case Some(measures) =>
                  JobLogUtil.log(jobExecutionId, if (measures.nonEmpty) JobState.INFO else JobState.NOTHING_TO_DO,
                    s"${measures.length} AROME measures fetched" + (if (measures.nonEmpty) ". Begin import" else ""), code)
                  if (measures.nonEmpty) {
                    // The horizon is the number of whole hours from the first measure's simulation
                    // date to the latest forecast date. For example, a run at midnight whose last
                    // date is two days later gives 48. It is stored on every imported row.
                    val sourceHorizon = Hours.hoursBetween(measures.head.simulationDate.toLocalDateTime,
                      measures.maxBy(_.date.getMillis).date.toLocalDateTime).getHours
                    // Forecasts go through PredImportDao rather than the measure import, tagged
                    // with a source label. A missing import mode is passed as an empty string.
                    val res = PredImportDao.importMeasures(station.id, "Météo France Données AROME", PLUVIOMETRY,
                      filters.importMode.getOrElse(""),
                      measures.map(m => m.toPred(station.id, "Météo France Données AROME", jobExecutionId,
                        user, sourceHorizon)))
                    JobLogUtil.log(jobExecutionId, if (res > 0) JobState.SUCCESS else JobState.NOTHING_TO_DO,
                      s"${res} AROME measures imported.", code)
                  }
              }
              progress()
            }
            // ARPEGE follows the same fetch, horizon and import steps as AROME, under its own
            // endpoint and source label.
            if(filters.addARPEGEdata.contains(true)){
              JobLogUtil.log(jobExecutionId, JobState.INFO, s"fetch ARPEGE measures for coords : $wgs84Coords", code)
              val arpegeUrl = s"$METEODATA/data/climaticPrevi/mf/arpege/measures?coords=$wgs84Coords"
              WSUtil.getWithAuth[Seq[MF_PredMeasure]](arpegeUrl)(Reads.traversableReads[Seq, MF_PredMeasure](Seq.iterableFactory, MF_PredMeasure.measureRead),
                  WSClient) match {
                case None =>
                  JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error during meteodata call $arpegeUrl", code)
                case Some(measures) =>
                  JobLogUtil.log(jobExecutionId, if (measures.nonEmpty) JobState.INFO else JobState.NOTHING_TO_DO,
                    s"${measures.length} ARPEGE measures fetched" + (if (measures.nonEmpty) ". Begin import" else ""), code)
                  if (measures.nonEmpty) {
                    val sourceHorizon = Hours.hoursBetween(measures.head.simulationDate.toLocalDateTime,
                      measures.maxBy(_.date.getMillis).date.toLocalDateTime).getHours
                    val res = PredImportDao.importMeasures(station.id, "Météo France Données ARPEGE", PLUVIOMETRY,
                      filters.importMode.getOrElse(""),
                      measures.map(m => m.toPred(station.id, "Météo France Données ARPEGE", jobExecutionId,
                        user, sourceHorizon)))
                    JobLogUtil.log(jobExecutionId, if (res > 0) JobState.SUCCESS else JobState.NOTHING_TO_DO,
                      s"${res} ARPEGE measures imported.", code)
                  }
              }
              progress()
            }
            if(filters.addECMWFdata.contains(true)){
              JobLogUtil.log(jobExecutionId, JobState.INFO, s"fetch ECMWF measures for coords : $wgs84Coords", code)
              val ecmwfUrl = s"$METEODATA/data/climaticPrevi/ecmwf/measures?coords=$wgs84Coords"
              WSUtil.getWithAuth[Seq[MF_PredMeasure]](ecmwfUrl)(Reads.traversableReads[Seq, MF_PredMeasure](Seq.iterableFactory, MF_PredMeasure.measureRead),
                  WSClient) match {
                case None =>
                  JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error during meteodata call $ecmwfUrl", code)
                case Some(measures) =>
                  JobLogUtil.log(jobExecutionId, if (measures.nonEmpty) JobState.INFO else JobState.NOTHING_TO_DO,
                    s"${measures.length} ECMWF measures fetched" + (if (measures.nonEmpty) ". Begin import" else ""), code)
                  if (measures.nonEmpty) {
                    // ECMWF values arrive accumulated within each simulation run, so each run is
                    // sorted by date and turned into step values by subtracting the previous
                    // value. For example, 2, 5 and 9 become 2, 3 and 4. Runs are told apart by
                    // their simulation date formatted to the second.
                    val correctedMeasures = measures.groupBy(m => {
                      m.simulationDate.toString("dd/MM/YYYY HH:mm:ss")
                    }).values.toList.flatMap(list => list.sortBy(_.date.getMillis)
                      .foldLeft((List.empty[MF_PredMeasure], 0.0))((acc, curr) => {
                        (acc._1 :+ curr.copy(value = curr.value - acc._2), curr.value)
                      })._1)
                    // The horizon is taken from the first corrected measure's simulation date.
                    // Because runs are regrouped above, that measure comes from whichever run the
                    // grouping yields first.
                    val sourceHorizon = Hours.hoursBetween(correctedMeasures.head.simulationDate.toLocalDateTime,
                      correctedMeasures.maxBy(_.date.getMillis).date.toLocalDateTime).getHours
                    val res = PredImportDao.importMeasures(station.id, "Données ECMWF", PLUVIOMETRY,
                      filters.importMode.getOrElse(""),
                      correctedMeasures.map(m => m.toPred(station.id, "Données ECMWF", jobExecutionId,
                        user, sourceHorizon)))
                    JobLogUtil.log(jobExecutionId, if (res > 0) JobState.SUCCESS else JobState.NOTHING_TO_DO,
                      s"${res} ECMWF measures imported.", code)
                  }
              }
              progress()
            }
            if(filters.addECMWFSeedsdata.contains(true)){
              JobLogUtil.log(jobExecutionId, JobState.INFO, s"fetch ECMWF Seeds measures for coords : $wgs84Coords", code)
              val ecmwfSeedsUrl = s"$METEODATA/data/climaticPrevi/ecmwfSeeds/measures?coords=$wgs84Coords"
              WSUtil.getWithAuth[Seq[ECMWF_SeedMeasure]](ecmwfSeedsUrl)(Reads.traversableReads[Seq, ECMWF_SeedMeasure](Seq.iterableFactory, ECMWF_SeedMeasure.measureRead),
                  WSClient) match {
                case None =>
                  JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error during meteodata call $ecmwfSeedsUrl", code)
                case Some(measures) =>
                  JobLogUtil.log(jobExecutionId, if (measures.nonEmpty) JobState.INFO else JobState.NOTHING_TO_DO,
                    s"${measures.length} ECMWF Seeds measures fetched" + (if (measures.nonEmpty) ". Begin import" else ""), code)
                  if (measures.nonEmpty) {
                    // Seed forecasts are de-accumulated the same way, but each run is split
                    // further by seed number. Each seed's series is then differenced on its own
                    // rather than mixed with other seeds.
                    val correctedMeasures = measures.groupBy(m => {
                      s"${m.simulationDate.toString("dd/MM/YYYY HH:mm:ss")}--${m.seed.toInt}"
                    }).values.toList.flatMap(list => list.sortBy(_.date.getMillis)
                      .foldLeft((List.empty[ECMWF_SeedMeasure], 0.0))((acc, curr) => {
                        (acc._1 :+ curr.copy(value = curr.value - acc._2), curr.value)
                      })._1)
                    val sourceHorizon = Hours.hoursBetween(correctedMeasures.head.simulationDate.toLocalDateTime,
                      correctedMeasures.maxBy(_.date.getMillis).date.toLocalDateTime).getHours
                    val res = PredImportDao.importMeasures(station.id, "Données ECMWF Seeds", PLUVIOMETRY,
                      filters.importMode.getOrElse(""),
                      correctedMeasures.map(m => m.toPred(station.id, "Données ECMWF Seeds", jobExecutionId,
                        user, sourceHorizon)))
                    JobLogUtil.log(jobExecutionId, if (res > 0) JobState.SUCCESS else JobState.NOTHING_TO_DO,
                      s"${res} ECMWF Seeds measures imported.", code)
                  }
              }
              progress()
            }
          })
          // After all stations, the progress is forced to 100 whatever the sum of the steps
          // reached.
          JobLogUtil.log(jobExecutionId, JobState.PROGRESS, 100.toString, "")
        } catch {
          case e: Throwable =>
            e.printStackTrace()
            logUtil.printError(e)
            JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error during job : ${e.getMessage}", "")
        }
      }
    )
  }

  /**
   * Fetches the principal SAFRAN grid points of a city, making at most three calls. Attempts 1 and
   * 2 wait 10 seconds after a failure and call again with attempt + 1. A failed third attempt logs
   * an error and returns an empty list, so that city adds no stations.
   */
  def getCityStationsCoordinates(cityCode: String, attempt: Int)(implicit jobExecutionId: Long): Seq[ERA5Coordinates] = {
    val url = s"$METEODATA/data/climatic/mf/SAFRAN/stations?code=$cityCode&takePrincipal=true"
    JobLogUtil.log(jobExecutionId, JobState.INFO, s"call url for city : $url", "")
    // Try turns a thrown exception into None, and flatten merges it with a None returned by the
    // call itself. Both count as a failed attempt.
    Try(WSUtil.getWithAuthOneTry[Seq[ERA5Coordinates]](url, 4)(Reads.traversableReads[Seq, ERA5Coordinates](Seq.iterableFactory, ERA5Coordinates.format), WSClient)).toOption.flatten match {
      case None if attempt != 3 =>
        JobLogUtil.log(jobExecutionId, JobState.INFO, s"Attempt $attempt failed, waiting 10s : Error while fetching stations with city code : $cityCode", cityCode)
        Thread.sleep(10000)
        getCityStationsCoordinates(cityCode, attempt + 1)
      case None =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, s"3 attempt failed : Error while fetching stations with city code : $cityCode", cityCode)
        Nil
      case Some(coords) => coords
    }
  }

  /**
   * Builds the station code from the raw grid coordinates, removing ".0" so whole numbers print
   * without decimals. For example, x 600.0 and y 2400.0 give "SAFRAN_600_2400", while 12.5 stays
   * "12.5".
   */
  def getCoordsCode(x: Double, y: Double): String = s"SAFRAN_${x.toString.replace(".0", "")}_${y.toString.replace(".0", "")}"

  /**
   * Returns the id of the pluviometry data type whose name matches, or creates one. Names are
   * compared lower-cased with é and è treated as e, so "Température" matches "temperature".
   */
  def getDatatype(name: String, unit: String, comment: Option[String] = None): Int = {
    val dataTypes = DataTypeDao.getPluvioDataTypes
    dataTypes
      .find(_.name.getOrElse("").toLowerCase.replace("é", "e").replace("è", "e")
      == name.toLowerCase.replace("é", "e").replace("è", "e")) match {
      case Some(d) => d.id.toInt
      case None =>
        // A new type takes the next id after the highest existing one, for example 41 when the
        // highest is 40. Its unit and optional comment are set, and it is flagged for the "SIP"
        // project.
        val newId = dataTypes.maxBy(_.id).id + 1
        val newDt = DataType(newId, Some(name), Some("SIP"), None, Some(true), None, None, Some(unit),
          None, None, None, None, None, None, None, None, None, None, None, None, None, comment)
        // The whole list, with the new type appended, is saved for "SIP" in one call. Each later
        // getDatatype call re-reads the list, so the new type is found from then on.
        DataTypeDao.setDataTypesByProject("SIP", dataTypes :+ newDt)
        newId.toInt
    }
  }

}
