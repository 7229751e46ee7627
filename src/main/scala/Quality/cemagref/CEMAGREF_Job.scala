/*
 * Imports hydrobiology field data from spreadsheet workbooks and tab-separated taxon result files
 * found in a folder under the upload directory. execute hands the job message to executeCEMAGREF,
 * which runs processXls on each sheet and processTxt on each text file. processXls and its helpers
 * find values by header label with searchIdx, scanning the sheet's cell grid, which is passed
 * implicitly together with the job id and the user/sheet pair. After all files are parsed,
 * networks, cities and taxons are created, then each station is inserted or updated and its
 * operations go to QuavoTroDao.importQuality, with text-file taxon results taking the place of the
 * sheet's own table when station and date match. filesToSetProcessed collects each file's outcome
 * while parsing, and only after the import are the successful files marked processed and
 * optionally renamed.
 */
package Quality.cemagref

import java.io.File
import javax.inject.Inject

import api.Model
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.daeau.quality.domain.{QualitometerLinks, QualitometerWithLinks}
import fr.aquasys.daeau.quality.itf.QualitometerDao
import fr.aquasys.daeau.quality.model.{Qualitometer, QualitometerOperationList, QualitometerPoint}
import fr.aquasys.daeau.quality.operation.OperationImport
import fr.aquasys.daeau.referentials.network.dao.NetworkDao
import fr.aquasys.daeau.referentials.network.model.Network
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.city.model.City
import fr.aquasys.daeau.referentials.taxon.itf.TaxonDao
import fr.aquasys.daeau.referentials.taxon.model.Taxon
import fr.aquasys.daeau.station.links.network.StationNetwork
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import fr.aquasys.utils.StringUtil.getPath
import fr.aquasys.utils.readFileUtil.{ExcelToCSVUtil, FileData, ReadFileParams}
import quavoTro.itf.QuavoTroDao
import quavoTro.model.{CompleteOperationImport, ImportOptions, MicroSampling, QualityRecovery}
import org.joda.time.DateTime
import play.api.libs.json.{JsError, JsValue}

import scala.collection.mutable

class CEMAGREF_Job @Inject()(implicit LogUtil: LogUtil, JobLogUtil: JobLogUtil, sandreCodeDao: SandreCodeDao,
                             qualitometerDao: QualitometerDao, NetworkDao: NetworkDao, CityDao: CityDao,
                             TaxonDao: TaxonDao, QuavoTroDao: QuavoTroDao, ExcelToCSVUtil: ExcelToCSVUtil) extends Model {

  /**
   * Definition labels, short or long, mapped to codes "1" to "4"; getDef turns é into e, removes
   * spaces and uppercases before the lookup, so "Marginal représentatif" becomes
   * "MARGINALREPRESENTATIF" and gives "2".
   */
  val typeDef = Seq("D" -> "1", "M" -> "2" , "MNR" -> "3", "P" -> "4",
    "DOMINANT" -> "1", "MARGINALREPRESENTATIF" -> "2",
    "MARGINALNONREPRESENTATIF" -> "3", "PRESENT"  -> "4").toMap
  /**
   * Phase labels with or without the "Ph" prefix give the same number; getMicroSamplings looks
   * them up exactly, with no trimming or case folding, so "PhC'" and "C'" both give 4.0.
   */
  val codePhase: Map[String, Double] = Seq("PhA" -> 1d, "PhB" -> 2d, "PhC" -> 3d, "PhC'" -> 4d,
    "A" -> 1d, "B" -> 2d, "C" -> 3d, "C'" -> 4d).toMap
  /**
   * Keys are lowercase because getMicroSamplings lowercases the cell first, so "Surber" gives "8".
   */
  val codeMateriel = List("surber" -> "8", "drague" -> "20", "substrat artificiel" -> "14").toMap
  /**
   * Used only when the water-height cell holds text and the key must match exactly; numeric cells
   * go through traductWaterHeigth, which never returns 0, so 0 can only come from the text
   * "Inconnue".
   */
  val codeWaterHeight = List("Inconnue" -> 0d, "M6" -> 1d, "M4" -> 2d, "M7" -> 3d, "M8" -> 4d, "M9" -> 5d, "M10" -> 6d).toMap

  /**
   * Only the integration routing key starts a run; any other key is just logged and no job state
   * is written.
   */
  override def execute(routingKey: String, message: JsValue) : Unit =
    routingKey match  {
      case IntegrationEngineRouting.INTEGRATION_CEMAGREF => executeCEMAGREF(message, Map(), "WEB", "JOB_USER")
      case key: String  => LogUtil.info("Bad routing key => " + key)
    }

  override def getRoutingKey(): String = IntegrationEngineRouting.INTEGRATION_CEMAGREF

  /**
   * Writes the exception message as an ERROR entry on the job execution's log.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  /**
   * Bounds are tested from the highest down and each lower bound is inclusive, so 5 stops at the
   * >= 4 branch and gives 4, 16 gives 6, and anything below 1, negatives included, gives 1.
   */
  def traductWaterHeigth(v: Double) : Double = {
    if(v >= 16)//M10
      6
    else if(v >= 8)//M9
      5
    else if(v >= 4)//M8
      4
    else if(v >= 2)//M7
      3
    else if(v >= 1)//M4
      2
    else //M6
      1
  }

  /**
   * If the message does not parse as JobParameters, the errors are logged and nothing else runs;
   * the "" in that branch is discarded.
   */
  def executeCEMAGREF(message: JsValue, headers: Map[String, Any], module : String, user: String): Unit = {
    message.validate[JobParameters].fold(
      errors => {
        LogUtil.error("Error validate Json to execute integration :\n" + JsError.toJson(errors).toString())
        ""
      },
      jobParameters => {implicit val jobExecutionId = jobParameters.jobExecutionId
        // Pairs of absolute path and final state, added once per parsed file in both loops; only
        // pairs with SUCCESS are acted on at the end.
        val filesToSetProcessed = mutable.HashSet[(String, String)]()

        val params = JobUtil.getFilters(jobParameters, jobExecutionId, JobLogUtil, new CEMAGREF_Params(), false)
        try {
          JobLogUtil.log(jobExecutionId, JobState.INFO, "Starting CEMAGREF job", "")
          // The job must carry a user, since .get throws otherwise; the exception is caught below
          // and logged as a job error.
          implicit val user = jobParameters.user.get
          val baseDir = getPath(sys.env.getOrElse("UPLOAD_DIRECTORY", ""))
          val directory = getPath(baseDir + "/" + params.directory)
          // Both paths are made canonical, which resolves ".." and symbolic links, and
          // Path.startsWith compares whole name elements; a directory parameter such as "../x"
          // therefore ends up outside the base and the job stops before any file is read.
          val baseFolder = new File(baseDir + "/").getCanonicalFile.toPath
          if (!new File(directory).getCanonicalFile.toPath.startsWith(baseFolder)) {
            throw new Exception("Directory " + params.directory + " is not inside the upload directory")
          }

          // Both referential lists are read once and passed to every processXls call: the first
          // for the national type lookup, the second for micro-sampling stability.
          val frTypes = sandreCodeDao.getSandreList("QUALITOMETRES.TYPE_FR.RIVIERE")
          val listStability = sandreCodeDao.getSandreList("PRELEVEMENTS.STABILITE")

          // Names already logged as processed are skipped only when dontProcessFilesInLogs holds
          // true, and the check compares file names, not paths.
          val processedFiles = JobLogUtil.getProcessedFileNames(jobExecutionId)
          val allFiles = new File(directory).listFiles().toSeq
          val filesToProcess = if (params.dontProcessFilesInLogs.contains(true)) allFiles.filter(f => !processedFiles.contains(f.getName)) else allFiles

          // The extension test is case-insensitive, so ".XLSX" is also read.
          val xlsFiles = filesToProcess.filter(f => f.getName.toLowerCase().endsWith(".xls") ||
            f.getName.toLowerCase().endsWith(".xlsx"))
          JobLogUtil.log(jobExecutionId, JobState.INFO, xlsFiles.length + " excel files found.", "")
          // The try wraps the whole workbook, so one failing sheet discards the results of the
          // sheets already read from that file and marks the file ERROR.
          val allStationOperationData = xlsFiles.flatMap(f => {
            // Kept as a var so the error message can name the sheet being read when the exception
            // was thrown.
            var currentSheet = ""
            try {
              // Sheets whose name contains "à imprimer" are never read.
              val sheetList = ExcelToCSVUtil.getExcelSheetList(Some(f), None).filter(n => !n.contains("à imprimer"))
              val res = sheetList.flatMap(sheetName => {
                currentSheet = sheetName
                // skipHeaders is false so the label rows stay in the grid, because searchIdx finds
                // every value by scanning for its header text.
                val data = ExcelToCSVUtil.readFile(f.getAbsolutePath, new ReadFileParams(upperRange = Some(30), skipHeaders = Some(false), sheetName = Some(sheetName)),
                  "", Some(jobExecutionId))
                // The second element of userAndFile is "file:sheet" so each log line names the
                // sheet; a sheet without a station code yields None and flatMap drops it.
                processXls(params, frTypes, listStability)((user, f.getName + ":" + sheetName), jobExecutionId, data)
              })
              filesToSetProcessed += ((f.getAbsolutePath, JobState.SUCCESS))
              res
            } catch {
              case e: Throwable => e.printStackTrace()
                JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during .xlsx file processing : " + e.getMessage + ", sheet : " + currentSheet, "", f.getName)
                LogUtil.printError(e)
                filesToSetProcessed += ((f.getAbsolutePath, JobState.ERROR))
                Nil
            }
          })
          // Keeps only the station and the built operation from each sheet's tuple.
          val allStationsWithOperations: Seq[(Qualitometer, CompleteOperationImport)] = allStationOperationData.map(s => (s._1, s._5))
          val txtFiles = filesToProcess.filter(f => f.getName.toLowerCase().endsWith(".txt"))
          JobLogUtil.log(jobExecutionId, JobState.INFO, txtFiles.length + " .txt files found.", "")
          // Each text file yields its results grouped by station and date plus its taxon
          // referentials; a file that throws yields None and is marked ERROR.
          val allTaxonData = txtFiles.flatMap(f => {
            try {
              val res = Some(processTxt(f, allStationsWithOperations, params)(user, jobExecutionId))
              filesToSetProcessed += ((f.getAbsolutePath, JobState.SUCCESS))
              res
            } catch {
              case e: Throwable => e.printStackTrace()
                JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during .txt file processing : " + e.getMessage, "", f.getName)
                LogUtil.printError(e)
                filesToSetProcessed += ((f.getAbsolutePath, JobState.ERROR))
                None
            }
          })

          val allTaxonsReferentials = allTaxonData.flatMap(_._2)
          val allTaxonsResultsFromTxt = allTaxonData.flatMap(_._1)

          // Sheets are grouped by the exact station code, so a station spread over several sheets
          // is written once and gets all their operations; its descriptive fields, city and
          // network come from the group's first sheet.
          val allByStation = allStationOperationData.groupBy(_._1.code).values.toSeq
          // The key is "station:date" built from the text file's own columns; it has to equal the
          // key formed from the operation date at the lookup below.
          val allTaxonByStationAndDate = allTaxonsResultsFromTxt.groupBy(s => s._1 + ":" + s._2)

          // Each distinct network code gets a placeholder name "<code>"; networkMap is then read
          // by that code when stations are linked.
          val allNetworks = allByStation.flatMap(s => s.head._3).distinct.map(n => Network(0, Some("<" + n + ">"), sandreCode = Some(n)))
          val networkMap = NetworkDao.createNetworks(allNetworks, Some(user))
          // Cities are deduplicated by id before creation, the first occurrence winning.
          CityDao.createCities(allByStation.flatMap(s => s.head._2).distinctBy(_.id))
          // Taxons from sheets and text files are deduplicated by code and created before any
          // operation is imported.
          TaxonDao.createTaxons((allStationOperationData.flatMap(s => s._4) ++ allTaxonsReferentials).distinctBy(_.code))
          // Plain station codes and old or new BSS codes together, so a station can be matched by
          // either.
          val allCodes = qualitometerDao.getAllCodes() ++ qualitometerDao.getAllOldOrNewBssCodes

          // The map result is discarded, as the loop runs for its database writes; a station that
          // throws stops the remaining stations, because the only catch is the outer one.
          allByStation.map(stationData => {
            val station: Qualitometer = stationData.head._1
            val code = station.code
            // The code is first matched case-insensitively against allCodes and the station read
            // by id; failing that, it is read by the exact code, and if both miss the station is
            // new.
            val idStation = allCodes.find(c => c.code.toUpperCase() == code.toUpperCase()).map(c => qualitometerDao.getWithLinks(c.id.toInt).get)
              .orElse(qualitometerDao.getWithLinks(code)) match {
              // A new station gets a network link only when its first sheet gave a network code;
              // if insert returns None the match fails with a MatchError, which the outer catch
              // logs.
              case None => val links = if(stationData.head._3.nonEmpty)
                Some(List(StationNetwork(0, Some(networkMap(stationData.head._3.get)), None, None)))
              else None
                qualitometerDao.insert(new QualitometerWithLinks(station, QualitometerLinks(0, link_networks = links))) match {
                  case Some((_, id)) => JobLogUtil.log(jobExecutionId, JobState.INFO, "Station " + code + " created with success", code); id
                }
              // The new network link is added to the existing ones and deduplicated by network id,
              // so reimporting the same network adds nothing; the descriptive fields are
              // overwritten from the sheet and the stored id is kept.
              case Some(qualito) =>
                val baseLinks = qualito.link_networks
                val links = if(stationData.head._3.nonEmpty)
                  Some((baseLinks.getOrElse(Nil) ++ List(StationNetwork(0, Some(networkMap(stationData.head._3.get)), None, None))).distinctBy(_.idNetwork))
                else baseLinks
                val newQualito = qualito.copy(name = station.name, townCode = station.townCode, x = station.x, y = station.y,
                  altitude = station.altitude, frType = station.frType, river = station.river, updateLogin = station.updateLogin,
                  jobExecutionId = station.jobExecutionId, link_networks = links)
                qualitometerDao.update(newQualito)
                JobLogUtil.log(jobExecutionId, JobState.INFO, "Station " + code + " updated with success", code)
                qualito.id.get
            }

            // Each operation takes the text-file results for its station and date when present,
            // otherwise keeps the sheet's table, and a warning is logged only when it has neither.
            val ops = stationData.map(s => {
              val op = s._5
              val fileName = s._6
              allTaxonByStationAndDate.get(code + ":" + op.operation.date.toString("dd/MM/YYYY")) match {
                case Some(t) => op.copy(taxons = Some(t.head._3))
                case None =>
                  if(op.taxons.isEmpty)
                    JobLogUtil.log(jobExecutionId, JobState.WARNING, "Operation " + op.operation.comment.getOrElse("<unknown code>") + " will be imported without taxons (associated .txt file not found)", code, fileName)
                  op
              }
            })

            // The station id is turned into an integer string, and import mode and campaign come
            // from the job parameters.
            QuavoTroDao.importQuality (idStation.toInt.toString, code, jobExecutionId, ops, user, Some(ImportOptions(importMode = params.importMode, campaignId = params.campaignId)))
          })

        } catch {
          // Anything thrown after getFilters ends here, and execution continues to the marking
          // below, so files parsed without error are still marked processed even when the import
          // itself failed.
          case e: Throwable => e.printStackTrace()
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during CEMAGREF job : " + e.getMessage, "")
            LogUtil.printError(e)
        }
        // Files that failed to parse are never marked, so a later run with dontProcessFilesInLogs
        // picks them up again.
        filesToSetProcessed.filter(s=> s._2 == JobState.SUCCESS).foreach(filePath => {
          val f = new File(filePath._1)
          JobLogUtil.setFileProcessed(f, jobExecutionId)
          // The rename appends a timestamp and ".DONE", so "a.xlsx" becomes
          // "a.xlsx.<yyyyMMddHHmmss>.DONE"; the new name no longer ends in .xls, .xlsx or .txt, so
          // later runs skip it even without the log check.
          if (params.renameProcessedFiles.contains(true)) {
            val now = new DateTime()
            if (! f.renameTo(new File(f.getAbsolutePath+"." + now.toString("yyyyMMddHHmmss") + ".DONE")))
            {
              LogUtil.error("Error to rename file " + f.getName)
              JobLogUtil.log(jobExecutionId, JobState.WARNING, "Error to rename file " + f.getName, " ")
            }
          }
          JobLogUtil.setFileProcessed(f, jobExecutionId)
        })
      }
    )
  }
  /**
   * Single-label form of searchValueSeq; only the found cell is returned, not its position.
   */
  def searchValue(labelToSearch: String, isOption: Boolean = false, searchUnder: Boolean = false)
                                 (implicit data: Seq[Seq[FileData]], jobExecutionId: Long, userAndFile: (String, String)): FileData = {
    searchValueSeq(List(labelToSearch), isOption, searchUnder)
  }

  /**
   * Accepts several alternative labels and returns the cell found under the first row that matches
   * any of them.
   */
  def searchValueSeq(labelToSearch: Seq[String], isOption: Boolean = false, searchUnder: Boolean = false)
                                 (implicit data: Seq[Seq[FileData]], jobExecutionId: Long, userAndFile: (String, String)): FileData = {
    searchIdx(labelToSearch, isOption, searchUnder)._1
  }

  /**
   * A numeric cell is returned as is; otherwise non-blank text is parsed, so "12.5" gives 12.5,
   * blank gives None, and non-numeric text throws NumberFormatException.
   */
  def getValue(data: FileData): Option[Double] = {
    data.value.orElse(data.stringValue.filter(_.trim.nonEmpty).map(v => v.toDouble))
  }
  
  /**
   * Returns the value cell with its row and column; the value sits directly below its label, and
   * (empty cell, -1, -1) means an optional label was not found.
   */
  def searchIdx(labelToSearch: Seq[String], isOption: Boolean = false, searchUnder: Boolean = false)
               (implicit data: Seq[Seq[FileData]], jobExecutionId: Long, userAndFile: (String, String)): (FileData, Int, Int) = {
    // Set as a side effect inside exists, which stops at the first matching cell, so it holds the
    // column of the matched label once find succeeds.
    var idxCol = 0
    // Labels are only searched after the first 20 rows, or 38 for REMARQUES, so header text higher
    // up is never matched.
    val nbLinesToDrop = if(labelToSearch.contains("REMARQUES")) 38 else 20
    // For these labels the first column is skipped, and the test is exact membership in the label
    // list, so searchValueSeq(List("CODEPHASE", "PHASE")) triggers it.
    val nbColTopDrop = if(List("DATE", "LARGEURMOYENNE", "CODETAXON", "TAXONSANDRE", "PHASE", "CODEPHASE").exists(l => labelToSearch.contains(l))) 1 else 0
    val lineFound = data.zipWithIndex.drop(nbLinesToDrop).find(line => line._1.zipWithIndex.drop(nbColTopDrop)
      .exists(colCell => {
        // The cell text loses spaces, apostrophes, underscores and hyphens and must then start
        // with the label, case-sensitively, so "CODE_STATION" and "CODE STATION" both match
        // "CODESTATION", and the first matching row wins.
        val found = labelToSearch.exists(label =>
          colCell._1.stringValue.exists(v => {
            v.replace(" ", "").replace("'", "").replace("_", "").replace("-", "").startsWith(label)
          }))
        if(found) idxCol = colCell._2
        found
      }))
    // A missing mandatory label logs and throws, which fails the whole workbook in
    // executeCEMAGREF.
    if(lineFound.isEmpty && ! isOption) {
      JobLogUtil.log(jobExecutionId, JobState.ERROR, labelToSearch.head + " not found in Excel", userAndFile._2)
      throw new Exception(labelToSearch.head + " not found in Excel")
    }
    else if(lineFound.isEmpty && isOption){
      (new FileData(), -1, -1)
    }
    else {
      val lineIdx = lineFound.get._2
      // Requires a row below the label row with a cell at that column, else the indexing throws.
      val valueData = data(lineIdx + 1)(idxCol)
      // With searchUnder, an empty cell below the label (no number, text or date) is skipped: a
      // label in row 30, column 5 over an empty row 31 returns (data(32)(5), 32, 5).
      if(searchUnder && valueData.value.isEmpty && valueData.stringValue.isEmpty && valueData.dateValue.isEmpty) (data(lineIdx + 2)(idxCol), lineIdx + 2, idxCol) else (valueData, lineIdx + 1, idxCol)
    }
  }
  /**
   * Reads one sheet; the result is None only when no station code is found, and its tuple holds
   * the station, city, network code, taxon referentials, operation and "file:sheet" name.
   */
  def processXls(params: CEMAGREF_Params, frTypes: Seq[SandreCode], listStability: Seq[SandreCode])(implicit userAndFile: (String, String), jobExecutionId: Long, data: Seq[Seq[FileData]])
  :Option[(Qualitometer, Option[City], Option[String], Seq[Taxon], CompleteOperationImport, String)] = {
    val (user, fileName) = userAndFile
    val codeOpt = searchValue("CODESTATION", isOption = true)
    // A numeric code is written as an integer, so a cell holding 6123.0 gives "6123".
    val code = codeOpt.stringValue.orElse(codeOpt.value.map(s=> s.toInt.toString))
    if(code.isEmpty) {
      JobLogUtil.log(jobExecutionId, JobState.WARNING, "Can't read CODESTATION on file/sheet " + fileName, "", fileName)
      None
    } else {
      JobLogUtil.log(jobExecutionId, JobState.INFO, "Reading " + fileName, code.get, fileName)
      // A city is built only when both the INSEE code and the commune name are text cells.
      val city = {
        (searchValue("CODEINSEE", isOption = true), searchValue("COMMUNE", isOption = true)) match {
          case (code, name) if name.stringValue.nonEmpty && code.stringValue.nonEmpty =>
              Some(City(code.stringValue.orElse(code.value.map(s=> s.toInt.toString))
                .getOrElse(throw new Exception("City Code not found in F23")), name.stringValue))
          case _=> None
        }
      }

      // RESEAU is mandatory, but a value containing a space gives no network code.
      val network = searchValue("RESEAU")
        .stringValue.filter(networkCode => !networkCode.contains(" "))

      // STATION or LBSTATION, LONGITUDEX, LATITUDEY, ALTITUDE and COURSDEAU are mandatory labels,
      // though their values may be empty; the national type takes the code of the first
      // referential whose name contains the cell text, case-insensitively, and None if none
      // matches.
      val qualito = Qualitometer(0, code.get,
        searchValueSeq(List("STATION", "LBSTATION")).stringValue,
        x = searchValue("LONGITUDEX", searchUnder = true).value,
        y = searchValue("LATITUDEY", searchUnder = true).value,
        projection = Some(26),
        altitude = searchValue("ALTITUDE").value,
        frType = searchValue("TYPONATIONALE", isOption = true).stringValue.flatMap(frType => frTypes.find(_.name.toUpperCase.contains(frType.toUpperCase)).map(_.code)),
        river = searchValue("COURSDEAU").stringValue,
        townCode = city.map(_.id),
        updateLogin = Some(user), updateDate = Some(new DateTime()), jobExecutionId = Some(jobExecutionId.toInt)
      )
      // The same code feeds determinerCode and samplerCode; when it is absent, determiner and
      // sampler come from the job parameters instead.
      val determiner = searchValue("CODEPRELEVDETERM", isOption = true)

      // A three-character point code gives its first two characters as a number, so "105" gives
      // 10.0; any other length or no code gives 13, and non-numeric leading characters throw.
      val support: Double = searchValue("CODEPOINT", isOption = true).stringValue
        .map(cp => if(cp.length == 3) cp.take(2).toDouble else 13d).getOrElse(13d)

      // DATE must hold a date value, and LONGUEUR and LARGEURMOYENNE are mandatory labels; the
      // producer comes from the parameters only when the sheet has no producer code.
      val operation: OperationImport = OperationImport(
        0,
        0,
        searchValue("DATE").dateValue.getOrElse(throw new Exception("La date de l'opération est introuvable (cellule D26)")),
        searchValue("LONGUEUR").value,
        searchValue("LARGEURMOYENNE").value,
        comment = searchValue("CODEOPERATION", isOption = true).stringValue,
        determiner = if(determiner.stringValue.isEmpty) params.determinator else None,
        determinerCode = determiner.stringValue,
        determinerName = searchValue("NOMPRELEVDETERM", isOption = true).stringValue,
        producer = if(searchValue("CODEPRODUCTEUR", isOption = true).stringValue.isEmpty) params.producer else None,
        producerCode = searchValue("CODEPRODUCTEUR", isOption = true).stringValue,
        producerName = searchValue("NOMPRODUCTEUR", isOption = true).stringValue,
        sampler = if(determiner.stringValue.isEmpty) params.sampler else None,
        samplerCode = determiner.stringValue,
        samplerName = searchValue("NOMPRELEVDETERM", isOption = true).stringValue,
        remarks = searchValue("REMARQUES", isOption = true).stringValue,
        developpementStatus=params.status,
        qualification= params.qualification,
        support=Some(support),
        loadDate=Some(new DateTime()),
        user=Some(user),
        campaignCode = None,
        seasonality = params.seasonality,
        protocol = params.protocol.map(p => p.toInt),
        analysisMethod = params.analysisMethod.map(m => m.toInt),
        accreditation = if(params.accreditation.contains(true)) Some("1") else None
      )
      // All point coordinates are optional and use searchUnder, and the point carries the same
      // support as the operation.
      val point = QualitometerPoint(
        id = 0,
        x = searchValue("COORDXOP", isOption = true, searchUnder = true).value,
        y = searchValue("COORDYOP", isOption = true, searchUnder = true).value,
        code = searchValue("CODEPOINT", isOption = true).stringValue,
        xDownstream = searchValue("COORDXOPAVAL", isOption = true, searchUnder = true).value,
        yDownstream = searchValue("COORDYOPAVAL", isOption = true, searchUnder = true).value,
        support = Some(support),
        width_channel =searchValue("LARGEURPLEINBORD", isOption = true).value,
        name = Some("Macroinvertébrés benthiques")
      )
      // Not optional in effect only for the check below: when no SANDRE header exists the recovery
      // table is skipped; otherwise _2 is its first data row and _3 the substrate code column.
      val sandreLineFound = searchIdx(List("SANDRE"), true)
      val recs = if(sandreLineFound._2 == -1) // Quand pas de colonne SANDRE pas de recouvrements
        None
      else {
        val rec = QualityRecovery()
        val recoveriesHeaderLine = (sandreLineFound._2 - 1)
        val substratSandreCol = sandreLineFound._3

        // The recovery table is taken as exactly 12 rows starting at the first data row.
        val linesRecouvrement = Range.inclusive(sandreLineFound._2, sandreLineFound._2 + 11).toList

        // Each recovery column is found by an exact match on the header row after the same
        // character stripping as searchIdx; a missing column leaves that field None on every row.
        val recoveryCol=data(recoveriesHeaderLine).indexWhere(x => x.stringValue.getOrElse("").replace(" ", "").replace("'", "").replace("_", "").replace("-", "") == "RECOUVREMENT") match {case -1 => None case i => Some(i)}
        val recoveryShoreCol=data(recoveriesHeaderLine).indexWhere(x => x.stringValue.getOrElse("").replace(" ", "").replace("'", "").replace("_", "").replace("-", "") == "RECOUVREMENTZONEDEBERGE") match {case -1 => None case i => Some(i)}
        val recoveryMiddleCol=data(recoveriesHeaderLine).indexWhere(x => x.stringValue.getOrElse("").replace(" ", "").replace("'", "").replace("_", "").replace("-", "") == "RECOUVREMENTZONEINTERMEDIAIRE") match {case -1 => None case i => Some(i)}
        val recoveryChannelCol=data(recoveriesHeaderLine).indexWhere(x => x.stringValue.getOrElse("").replace(" ", "").replace("'", "").replace("_", "").replace("-", "") == "RECOUVREMENTZONEPROFONDE") match {case -1 => None case i => Some(i)}
        val defCol=data(recoveriesHeaderLine).indexWhere(x => x.stringValue.getOrElse("").replace(" ", "").replace("'", "").replace("_", "").replace("-", "") == "DEFINITION") match {case -1 => None case i => Some(i)}

        // Counts the rows of the 12 whose cell in the column is "x" or "X", trimmed.
        def getNbX(col: Int) = linesRecouvrement.count(l => data(l)(col).stringValue.map(_.toUpperCase.trim).contains("X"))

        val nbXRec = recoveryCol.map(col => getNbX(col)).getOrElse(0)
        val nbXShore = recoveryShoreCol.map(col => getNbX(col)).getOrElse(0)
        val nbXChannel = recoveryChannelCol.map(col => getNbX(col)).getOrElse(0)
        val nbXMiddle = recoveryMiddleCol.map(col => getNbX(col)).getOrElse(0)

        def getSubstrate(line: Int) =
        {
          data(line)(substratSandreCol).stringValue.getOrElse("")
        }

        // Non-numeric text other than X gives None; an X gives an equal share, so with 4 marked
        // rows each gets 25.0; otherwise the numeric value is used, and nbX is at least 1 whenever
        // this row is marked.
        def getRecovery(line: Int, col: Int, nbX: Int) = {
          if(data(line)(col).value.isEmpty && data(line)(col).stringValue.isDefined
            && data(line)(col).stringValue.get.toUpperCase.trim != "X"){
            None
          }
          else {
            if(data(line)(col).stringValue.map(_.toUpperCase.trim).contains("X"))
              Some(1d / nbX * 100)
            else data(line)(col).value
          }
        }
        // An empty cell gives None, while unknown text throws with the 1-based row number.
        def getDef(line: Int, col: Int) = data(line)(col).stringValue
          .map(v => typeDef.getOrElse(v.replace("é", "e").replace(" ", "").toUpperCase, throw new Exception("Définition inconnue, ligne " + (line + 1))))

        // One recovery per table row, with an empty substrate string when the SANDRE cell is
        // blank.
        val recs = linesRecouvrement.map(line =>
            rec.copy(
                substrate=getSubstrate(line),
                recovery=recoveryCol.flatMap(col => getRecovery(line, col, nbXRec)),
                recoveryShore=recoveryShoreCol.flatMap(col => getRecovery(line, col, nbXShore)),
                recoveryChannel=recoveryChannelCol.flatMap(col => getRecovery(line, col, nbXChannel)),
                recoveryMiddle=recoveryMiddleCol.flatMap(col => getRecovery(line, col, nbXMiddle)),
                typeRecovery=defCol.flatMap(col => getDef(line, col))
              )
          )
        // A table whose rows have no recovery value in any of the four columns is dropped, even if
        // substrates or definitions were filled.
        if(recs.forall(r => r.recovery.isEmpty && r.recoveryShore.isEmpty && r.recoveryChannel.isEmpty && r.recoveryMiddle.isEmpty))
          None
        else
          Some(recs)
      }

      // CODEPRELELEM or MICROPRELEVEMENT is mandatory here, so a sheet without it fails its
      // workbook; subtracting 1 gives the header row of the micro-sampling table.
      val microSamplingLine = searchIdx(List("CODEPRELELEM", "MICROPRELEVEMENT"))._2 - 1
      val microSamplings = {
        // Micro-samplings are read only when a first phase value exists under the phase header.
        val firstPhaseValue = searchValueSeq(List("CODEPHASE", "PHASE"), true)
        if(microSamplingLine < 0 || (firstPhaseValue.stringValue.isEmpty && firstPhaseValue.value.isEmpty)) None
        else {
          // Twelve empty micro-samplings are filled column by column from column index 2, whose
          // spreadsheet letter "C" is used in error messages.
          Some(getMicroSamplings(data, List.fill(12)(MicroSampling()), microSamplingLine, 2, "C", listStability))
        }
      }

      // The taxon table is optional; when the header row above its first data row contains "C'"
      // the layout with an extra C' column is read.
      val (taxonsResults, taxons) = {
        val taxonsLine = searchIdx(List("TAXONSANDRE", "CODETAXON"), isOption = true)
        if(taxonsLine._2 == -1) {
          (Nil, Nil)
        } else if(data(taxonsLine._2 - 1).exists(line => line.stringValue.getOrElse("").contains("C'"))) {
          readTaxonTableV2(data, (Nil, Nil), taxonsLine._2)
        } else {
          readTaxonTableV1(data, (Nil, Nil), taxonsLine._2)
        }
      }

      // When the sheet table is empty the operation gets taxons None, which lets executeCEMAGREF
      // warn if no text file supplies them.
      val resultsMapped = taxonsResults.nonEmpty

      // Taxon results get params.developpementStatus, while the operation itself carries
      // params.status.
      def adjustStatus(t: QualitometerOperationList) = {
        t.copy(developpementStatus = params.developpementStatus)
      }

      // The operation carries no sample and no analyses, and is flagged as hydrobiology.
      val completeOp = CompleteOperationImport (
        operation = operation, sample = None, anaList = Nil,
        point = Some(point),
        isHydrobio = Some(true),
        recoveries = recs,
        microSamplings = microSamplings,
        taxons = if (resultsMapped) Some(taxonsResults.map(adjustStatus)) else None
      )
      Some((qualito, city, network, taxons, completeOp, fileName))
    }
  }

  /**
   * Columns are read by fixed position with the header row skipped: 1 station, 4 date, 16 phase,
   * 18 taxon, 19 name, 20 result, 21 abundance class; any missing required cell throws and fails
   * the file.
   */
  def processTxt(file: File, allStations: Seq[(Qualitometer, CompleteOperationImport)], params: CEMAGREF_Params)(implicit user: String, jobExecutionId: Long)
  : (Seq[(String, String, Seq[QualitometerOperationList])], Seq[Taxon]) = {
    val absolutePath = file.getAbsolutePath
    val data = ExcelToCSVUtil.readFile(absolutePath, new ReadFileParams(skipHeaders = Some(true), splitChar = Some(1), tabSeparated = Some(true)), "", Some(jobExecutionId))
    JobLogUtil.log(jobExecutionId, JobState.INFO, "Reading file " + file.getName, "", file.getName)
    // Rows sharing station, date and taxon merge into one entry, each filling only the count of
    // its own phase.
    val taxonMap = new mutable.HashMap[(String, String, String), QualitometerOperationList]()

    val taxons = data.zipWithIndex.map{
      case (d, i) =>
        val station = d(1).stringValue.getOrElse(throw new Exception("Bad column CODE_STATION, line 0"))
        val date = d(4).stringValue.getOrElse(throw new Exception("Bad column DATE, line 0"))
        // The reported line is i + 2, counting the skipped header and starting at 1.
        val taxon = d(18).stringValue.getOrElse(throw new Exception("Bad column CODE_TAXON, line " + (i + 2)))
        val phase = d(16).stringValue.getOrElse(throw new Exception("Bad column CODE_PHASE, line " + (i + 2)))
        // The abundance class comes from the first row seen for that station, date and taxon.
        val base = taxonMap.getOrElse((station, date, taxon), QualitometerOperationList(0, 0, 0, taxon = Some(taxon), abundanceClass = d(21).value))
        // Phases other than A, B, C and C' change nothing, and a later row for the same phase
        // overwrites the earlier count.
        val newElem = base.copy(
          enumerationA = if(phase == "A") Some(d(20).value.getOrElse(throw new Exception("Bad column RESULTAT, line " + (i + 2)))) else base.enumerationA,
          enumerationB = if(phase == "B") Some(d(20).value.getOrElse(throw new Exception("Bad column RESULTAT, line " + (i + 2)))) else base.enumerationB,
          enumerationC = if(phase == "C") Some(d(20).value.getOrElse(throw new Exception("Bad column RESULTAT, line " + (i + 2)))) else base.enumerationC,
          enumerationC2 = if(phase == "C'") Some(d(20).value.getOrElse(throw new Exception("Bad column RESULTAT, line " + (i + 2)))) else base.enumerationC2
        )
        taxonMap.put((station, date, taxon), newElem)
        // One taxon per row, named from column 19, or "<code>" when it is blank; duplicates are
        // removed on return.
        Taxon(taxon, Some(d(19).stringValue.getOrElse("<" + taxon + ">")), latinName = Some(d(19).stringValue.getOrElse("<" + taxon + ">")))
    }

    // Entries are regrouped by station and date, one list per operation, with the job's
    // development status applied; the order follows the hash map, not the file.
    val groupedTaxonsKeys = taxonMap.map(e => (e._1._1, e._1._2, e._2)).toList.groupBy(e => (e._1, e._2)).map(e =>
      (e._1._1, e._1._2, e._2.map(t => t._3.copy(developpementStatus = params.developpementStatus)))
    ).toSeq

    groupedTaxonsKeys.foreach(l =>
      JobLogUtil.log(jobExecutionId, JobState.INFO,
        l._3.length + " taxons from operation at date " + l._2 + " read.", l._1, file.getName)
    )
    (groupedTaxonsKeys, taxons.distinctBy(_.code))
  }

  // Each header cell of the line tells which field of the micro-samplings is read in the cells below it
  @scala.annotation.tailrec
  private def getMicroSamplings(data: Seq[Seq[FileData]], microSamplings: Seq[MicroSampling], line: Int, col: Int, colStr: String, listStability: Seq[SandreCode]): Seq[MicroSampling] = {
    // Stops at the first header cell without non-blank text; each recognised header fills one
    // field for the 12 rows below it, and unknown headers leave the list unchanged.
    if(data(line)(col).stringValue.filter(l=> l.trim.nonEmpty).isEmpty)
      microSamplings
    else {
      // The header loses spaces, underscores and apostrophes but not hyphens, and must then equal
      // a case exactly.
      val built = data(line)(col).stringValue.get.replace(" ", "").replace("_", "").replace("'", "") match {
        case "CODEPRELELEM" | "MICROPRELEVEMENT" => microSamplings.zipWithIndex.map { case (m, idx) =>
          // line + idx + 2 turns the zero-based data row into the 1-based row of the message.
          m.copy(sampleCode = data(line + idx + 1)(col).stringValue
            .getOrElse(throw new Exception("Erreur de cellule CODE_PREL_ELEM en " + colStr + (line + idx + 2))))
        }
        case "SUBSTRAT" => microSamplings.zipWithIndex.map { case (m, idx) =>
          m.copy(substrateCode = data(line + idx + 1)(col).stringValue
            .getOrElse(throw new Exception("Erreur de cellule SUBSTRAT en " + colStr + (line + idx + 2))))
        }
        // Only N1, N3, N5 and N6 are accepted, so "N5" gives 5.0; blank or other text throws.
        case "CLASSEVITESSE" => microSamplings.zipWithIndex.map { case (m, idx) =>
          m.copy(speedClass = data(line + idx + 1)(col).stringValue
            .filter(v => List("N1", "N3", "N5", "N6").contains(v))
            .map(v => v.replace("N", "").toDouble)
            .getOrElse(throw new Exception("Erreur de cellule CLASSE VITESSE en " + colStr + (line + idx + 2))))
        }
        // Exact codePhase lookup, so "PhC'" gives 4.0; blank or unknown text throws.
        case "PHASE" | "CODEPHASE" => microSamplings.zipWithIndex.map { case (m, idx) =>
          m.copy(phase = data(line + idx + 1)(col).stringValue
            .flatMap(v => codePhase.get(v))
            .getOrElse(throw new Exception("Erreur de cellule CODE_PHASE en " + colStr + (line + idx + 2))))
        }
        // A blank cell gives None, known text is lowercased and mapped, and unknown text throws.
        case "TECHNIQUEPRELEVEMENT" => microSamplings.zipWithIndex.map { case (m, idx) =>
          m.copy(materiel = data(line + idx + 1)(col).stringValue
            .flatMap(v => Some(codeMateriel.getOrElse(v.toLowerCase,
              throw new Exception("Erreur de cellule TECHNIQUE PRELEVEMENT en " + colStr + (line + idx + 2))))))
        }
        // A number is converted by traductWaterHeigth, so 3 gives 3.0; otherwise text must be an
        // exact codeWaterHeight key, and a blank cell gives None.
        case "CLASSEHAUTEURDEAU" | "HAUTEURDEAU" => microSamplings.zipWithIndex.map { case (m, idx) =>
          m.copy(waterHeight = data(line + idx + 1)(col).value.map(v => traductWaterHeigth(v))
            .orElse(data(line + idx + 1)(col).stringValue.map(v => codeWaterHeight.getOrElse(v,
              throw new Exception("Erreur de cellule CLASSE HAUTEUR D'EAU en " + colStr + (line + idx + 2))))))
        }
        // Only numeric cells are kept, so text gives None.
        case "COLMATAGE" | "INTENSITEDUCOLMATAGE" => microSamplings.zipWithIndex.map { case (m, idx) =>
          m.copy(sealing = data(line + idx + 1)(col).value)
        }
        // Matches the referential's mnemonic case-insensitively and stores its code; a blank cell
        // gives None, unmatched text throws.
        case "STABILITE" => microSamplings.zipWithIndex.map { case (m, idx) =>
          m.copy(stability = data(line + idx + 1)(col).stringValue
            .map(v => listStability.find(s => s.mnemonique.get.toLowerCase == v.toLowerCase)
              .getOrElse(throw new Exception("Erreur de cellule STABILITE en " + colStr + (line + idx + 2))).code))
        }
        case "NATUREVEGETATION" => microSamplings.zipWithIndex.map { case (m, idx) =>
          m.copy(vegetation = data(line + idx + 1)(col).stringValue)
        }
        case _ => microSamplings
      }
      // Advances the letter used in messages, so "C" becomes "D".
      val colStrNext = (colStr.head + 1).toChar.toString
      getMicroSamplings(data, built, line, col + 1, colStrNext, listStability)
    }
  }

  /**
   * Reads taxon rows from line until column D is blank; columns 4 to 18 hold A, B, C then P1 to
   * P12. Each result is prepended, so the returned lists are in reverse sheet order.
   */
  @scala.annotation.tailrec
  private def readTaxonTableV1(data: Seq[Seq[FileData]], built: (Seq[QualitometerOperationList], Seq[Taxon]), line: Int): (Seq[QualitometerOperationList], Seq[Taxon]) = {
    if(data(line)(3).stringValue.orElse(data(line)(3).value.map(_.toString)).filter(_.trim.nonEmpty).isDefined) {
      // A numeric or numeric-text code becomes an integer string, so 502.0 gives "502".
      val taxonCode = data(line)(3).value.getOrElse(data(line)(3).stringValue.map(_.toDouble)
        .getOrElse(throw new Exception ("Erreur de cellule CODE_TAXON en D" + (line + 1)))).toInt.toString
      val taxon = Taxon(taxonCode, latinName = data(line)(2).stringValue)
      var isP = false
      // A cell holding exactly "P" counts as 1 and sets abundance class 8 for the whole row; isP
      // is reset for every row.
      def getV(col: Int) = Some(data(line)(col)).filterNot(_.stringValue.contains("P")).flatMap(getValue).orElse(if(data(line)(col).stringValue.contains("P")) {
        isP = true
        Some(1d)
      } else None)
      val values = (4 to 18).map(getV)
      val result = QualitometerOperationList(0, 0, 0, taxon = Some(taxonCode),
        enumerationA = values(0), enumerationB = values(1), enumerationC = values(2),
        abundanceClass = if(isP) Some(8d) else None,
        enumerationP1 = values(3), enumerationP2 = values(4), enumerationP3 = values(5), enumerationP4 = values(6),
        enumerationP5 = values(7), enumerationP6 = values(8), enumerationP7 = values(9), enumerationP8 = values(10),
        enumerationP9 = values(11), enumerationP10 = values(12), enumerationP11 = values(13), enumerationP12 = values(14))
      readTaxonTableV1(data, (result +: built._1, taxon +: built._2), line + 1)
    } else built
  }

  // Table layout with an additional C' phase column
  @scala.annotation.tailrec
  private def readTaxonTableV2(data: Seq[Seq[FileData]], built: (Seq[QualitometerOperationList], Seq[Taxon]), line: Int): (Seq[QualitometerOperationList], Seq[Taxon]) = {
    // Same reading as readTaxonTableV1, but over columns 4 to 19: the C' count sits in column 7
    // and P1 to P12 move one column right.
    if(data(line)(3).stringValue.orElse(data(line)(3).value.map(_.toString)).filter(_.trim.nonEmpty).isDefined) {
      val taxonCode = data(line)(3).value.getOrElse(data(line)(3).stringValue.map(_.toDouble)
        .getOrElse(throw new Exception ("Erreur de cellule CODE_TAXON en D" + (line + 1)))).toInt.toString
      val taxon = Taxon(taxonCode, latinName = data(line)(2).stringValue)
      var isP = false
      def getV(col: Int) = Some(data(line)(col)).filterNot(_.stringValue.contains("P")).flatMap(getValue).orElse(if(data(line)(col).stringValue.contains("P")) {
        isP = true
        Some(1d)
      } else None)
      val values = (4 to 19).map(getV)
      val result = QualitometerOperationList(0, 0, 0, taxon = Some(taxonCode),
        enumerationA = values(0), enumerationB = values(1), enumerationC = values(2),
        abundanceClass = if(isP) Some(8d) else None,
        enumerationC2 = values(3),
        enumerationP1 = values(4), enumerationP2 = values(5), enumerationP3 = values(6), enumerationP4 = values(7),
        enumerationP5 = values(8), enumerationP6 = values(9), enumerationP7 = values(10), enumerationP8 = values(11),
        enumerationP9 = values(12), enumerationP10 = values(13), enumerationP11 = values(14), enumerationP12 = values(15))
      readTaxonTableV2(data, (result +: built._1, taxon +: built._2), line + 1)
    } else built
  }
}
