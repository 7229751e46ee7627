/*
 * Writes imported data to PostgreSQL through Anorm. Piezometry, hydrometry and pluviometry
 * measures all go through importMeasures. It picks the station type's table and handles each data
 * type and point group by the import mode, in one transaction. importQuality processes every
 * operation in a single transaction. For each one it finds the stored operation of the same date,
 * resolves points and contributors, then calls QualitySqlImports in a fixed order. Only after the
 * commit does it write one success line per operation to the job log.
 */
package quavoTro.anorms

import javax.inject.Inject

import anorm.JodaParameterMetaData._
import anorm._
import constant.ImportMode
import fr.aquasys.daeau.job.model.GenericData
import fr.aquasys.utils.StationTypeUtil._
import org.joda.time.DateTime
import play.api.db.Database
import quavoTro.itf.QuavoTroDao
import quavoTro.model.{CompleteOperationImport, ImportOptions}
import quavoTro.anorms.quality.QualitySqlImports
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.quality.chronicAnalysis.QualityAnalysis
import fr.aquasys.daeau.quality.model.QualitometerPoint
import fr.aquasys.daeau.referentials.contributor.itf.ContributorDao
import fr.aquasys.daeau.quality.operation.{CompleteOperation, OperationImport}
import fr.aquasys.daeau.quality.sample.SampleImport
import fr.aquasys.utils.{DateUtil, JobLogUtil}

class AnormQuavoTroDao @Inject()(database: Database, qualitySqlImports: QualitySqlImports, jobLogUtil: JobLogUtil,
                                 contributorDao: ContributorDao) extends QuavoTroDao {

  override def importPiezometry(stationId: String, stationCode: String, user: String, jobExecutionId: Long,
                                measures: Seq[GenericData], options: Option[ImportOptions]): Int = 
    // stationId must parse as an Int; a non-numeric id throws before any transaction opens.
    importMeasures(PIEZOMETRY, stationId.toInt, user, jobExecutionId, measures, options)

  override def importHydrometry(stationId: String, stationCode: String, user: String, jobExecutionId: Long,
                                measures: Seq[GenericData], options: Option[ImportOptions]): Int = 
    importMeasures(HYDROMETRY, stationId.toInt, user, jobExecutionId, measures, options)

  override def importPluviometry(stationId: String, stationCode: String, user: String, jobExecutionId: Long,
                                 measures: Seq[GenericData], options: Option[ImportOptions]): Int = 
    importMeasures(PLUVIOMETRY, stationId.toInt, user, jobExecutionId, measures, options)

  override def getLastDateByStation(stationType: StationType, typeId: Int, stationId: Int, point: Option[Int] = None): Option[DateTime] =
    // Runs on its own connection, outside any import transaction.
    database.withConnection { implicit c => lastDate(stationType, typeId, stationId, point) }

  /** Measure table and station column of each station type. */
  private def measureTable(stationType: StationType): (String, String) = stationType match {
    // Any station type other than these three throws a MatchError.
    case PIEZOMETRY => ("chroniques_piezo", "codepiezometre")
    case HYDROMETRY => ("chroniques_hydro", "codehydrometre")
    case PLUVIOMETRY => ("chroniques_pluvio", "codepluviometre")
  }

  /** A measure without point is stored with a null point, matched as -1. */
  private def lastDate(stationType: StationType, typeId: Int, stationId: Int, point: Option[Int])(implicit c: java.sql.Connection): Option[DateTime] = {
    val (table, column) = measureTable(stationType)
    // #$ splices the table and column names into the SQL text, while $ values are bound. max over
    // no rows yields null, read as None. A missing point is bound as -1 so that it matches rows
    // whose point is null.
    SQL"""SELECT max(datemesure) FROM #$table WHERE #$column = $stationId AND typeid = $typeId
          AND coalesce(point, -1) = ${point.getOrElse(-1): Int}""".as(SqlParser.scalar[Option[DateTime]].single)
  }

  /**
   * Writes the measures of each type and point as the import mode says and returns how many were written:
   * ADD_LAST_DATA (the default) keeps those after the last stored date, REPLACE_DATA replaces the stored window
   * they cover, REPLACE_HISTO the whole history and REPLACE_RECENT_HISTO everything from their first date on.
   */
  private def importMeasures(stationType: StationType, stationId: Int, user: String, jobExecutionId: Long,
                             measures: Seq[GenericData], options: Option[ImportOptions]): Int = database.withTransaction { implicit c =>
    val (table, column) = measureTable(stationType)
    // NOTHING and any unknown mode also fall to the None branch below, behaving like
    // ADD_LAST_DATA.
    val mode = options.flatMap(_.importMode).getOrElse(ImportMode.ADD_LAST_DATA)
    // Each (data type, point) group is deleted, filtered and counted on its own, and the group
    // counts are summed. Empty measures give 0 and write nothing.
    measures.groupBy(m => (m.dataType, m.point)).map { case ((typeId, point), typeMeasures) =>
      // Duplicate timestamps keep the first measure seen. The group is never empty, so head and
      // last exist.
      val sorted = typeMeasures.distinctBy(_.date.getMillis).sortBy(_.date.getMillis)
      val (first, last) = (sorted.head.date, sorted.last.date)
      // For example, with REPLACE_DATA and measures dated 01-01 to 01-05, stored rows of that type
      // and point from 01-01 through 01-05 inclusive are deleted, then all five are inserted.
      val toDelete = mode match {
        case ImportMode.REPLACE_DATA => Some((first, last))
        // These two dates bound the whole stored history for this type and point.
        case ImportMode.REPLACE_HISTO => Some((new DateTime(1000, 1, 1, 0, 0), new DateTime(9999, 12, 31, 0, 0)))
        case ImportMode.REPLACE_RECENT_HISTO => Some((first, new DateTime(9999, 12, 31, 0, 0)))
        case _ => None
      }
      val toWrite = toDelete match {
        case Some((from, to)) =>
          SQL"""DELETE FROM #$table WHERE #$column = $stationId AND typeid = $typeId AND coalesce(point, -1) = ${point.getOrElse(-1): Int}
                AND datemesure >= $from AND datemesure <= $to""".executeUpdate()
          sorted
        case None =>
          val lastStored = lastDate(stationType, typeId, stationId, point)
          // With no stored date every measure is kept. With a last stored date of 01-03 and
          // imports from 01-01 to 01-05, only 01-04 and 01-05 are written; a measure at exactly
          // 01-03 is not after it and is dropped.
          sorted.filter(m => lastStored.forall(m.date.isAfter))
      }
      toWrite.foreach { m =>
        SQL"""INSERT INTO #$table (#$column, typeid, datemesure, datefin, valeur, statutmesure, qualification, point, jobexecutionid, loginmaj)
              VALUES ($stationId, $typeId, ${m.date}, ${m.endDate}, ${m.value}, ${m.status}, ${m.qualification}, ${m.point},
              $jobExecutionId, $user)""".executeUpdate()
      }
      // Counts inserted rows only; deleted rows are not counted.
      toWrite.size
    }.sum
  }

  override def importQuality(stationId: String, stationCode: String, jobExecutionId: Long, operations: Seq[CompleteOperationImport],
                             user: String, options: Option[ImportOptions]): Unit = {
    // Puts the job execution id in implicit scope for calls below that take an implicit Long.
    implicit val jobId: Long = jobExecutionId
    // The quality queries bind the station code as a Double.
    val station = stationId.toDouble
    val importMode = options.flatMap(_.importMode).getOrElse(ImportMode.ADD_LAST_DATA)
    // Only recoveries, micro-samplings and taxons receive this replace flag; analyses get the raw
    // mode instead.
    val replaceData = importMode == ImportMode.REPLACE_DATA
    // An absent file name becomes "", which is passed to the analyses import and to the job log.
    val fileName = options.flatMap(_.fileName).getOrElse("")

    // Stored operations and samples are read back as QualitySqlImports wrote them.
    def storedOperation(r: Row): OperationImport = {
      // Short readers for nullable columns, each returning an Option.
      def d(n: String) = r[Option[Double]](n); def i(n: String) = r[Option[Int]](n)
      def s(n: String) = r[Option[String]](n); def b(n: String) = r[Option[Boolean]](n)
      OperationImport(r[Double]("codeoperation"), r[Double]("codequalitometre"), r[DateTime]("datedebut"), d("longeur"),
        d("largeurmoyenne"), interpretation = s("interpretation"), qualification = i("qualification"), developpementStatus = i("statut"),
        comment = s("commentaires"), methodOfPrincipalConservation = i("modeconservationprincipal"),
        methodOfSecondConservation = i("modeconservationsecondaire"), wetArea = d("superficiemouillee"),
        particularSituation = s("situationparticuliere"), point = i("codepoint"), determiner = i("codedeterminateur"),
        producer = i("codeproducteur"), sampler = i("codepreleveur"), support = d("supportbiologique"), protocol = i("protocolebiologique"),
        speed = d("vitesse"), shady = d("ombrag"), continu = b("continu"), remarks = s("commentaireresultat"),
        microSampling = b("microprelevement"), seasonality = i("saisonnalite"), localization = s("localisation"),
        producerContact = i("contactproducteur"), samplerContact = i("contactpreleveur"), determinerContact = i("contactdeterminateur"),
        analysisMethod = i("methodeanalyse"), accreditation = s("accreditation"), authorizationBanking = b("bancarisationautorise"),
        campaignCode = i("codecampagne"))
    }
    def storedSample(r: Row): SampleImport = {
      def i(n: String) = r[Option[Int]](n); def s(n: String) = r[Option[String]](n)
      SampleImport(r[Double]("numprelevement"), r[DateTime]("datedebut"), comment = s("commentaire"),
        laboInterpretation = s("interpretationlabo"), producerId = i("codeproducteurprincipal"),
        producerRef = s("referenceproducteurprincipal"), numLabo = s("numlaboprincipal"), laboId = i("codelaboprincipal"),
        refLabo = s("referencelaboprincipal"), accreditation = s("accreditation"), difficulty = s("codedifficulteprincipal"),
        fraction = s("codefractionprincipal"), methodOfFraction = s("codemethodefractionprincipal"), support = s("codesupportprincipal"),
        operator = s("operateur"), representativeness = s("representativite"), managerId = i("coderesponsableprincipal"),
        operationId = r[Option[Double]]("codeoperation"), request = s("codedemande"), numoperation = i("numoperation"))
    }

    // The station's point of that code, else a new one numbered after the station's highest.
    def pointId(p: QualitometerPoint, code: String)(implicit c: java.sql.Connection): Int =
      // Reuses the station's point with this code. Otherwise it inserts one numbered max+1 (1 for
      // a station with no points, 5 when 1, 2 and 4 exist) and returns that number.
      SQL"SELECT codepoint FROM qualitometres_points WHERE codequalitometre = $station AND code = $code LIMIT 1"
        .as(SqlParser.scalar[Int].singleOpt).getOrElse(
        SQL"""INSERT INTO qualitometres_points (codequalitometre, codepoint, code, nom, x, y, xaval, yaval, supportbiologique, largeurpleinbord)
              VALUES ($station, (SELECT coalesce(max(codepoint), 0) + 1 FROM qualitometres_points WHERE codequalitometre = $station), $code,
              ${p.name}, ${p.x}, ${p.y}, ${p.xDownstream}, ${p.yDownstream}, ${p.support}, ${p.width_channel}) RETURNING codepoint"""
          .as(SqlParser.scalar[Int].single))
    // A contributor given by code is found or created with the sheet's name; without a code, the given id stays.
    def contributor(code: Option[String], name: Option[String], id: Option[Int])(implicit c: java.sql.Connection): Option[Int] =
      // For example, a producer code that is not stored is inserted with the given name and its
      // new id is used. With no code, the id already on the operation is kept.
      code.map(cd => contributorDao.getByCode(cd).getOrElse(contributorDao.insert(cd, name))).orElse(id)

    // The counts are logged once the station's operations are committed.
    val messages = database.withTransaction { implicit c =>
      // Maps each network's code to its network id; it is read once for the whole import.
      val networkIds = SQL"SELECT codesandre, codereseau FROM reseaux WHERE codesandre IS NOT NULL"
        .as((SqlParser.str("codesandre") ~ SqlParser.int("codereseau")).map(SqlParser.flatten).*).toMap
      // Everything below runs in the one transaction. An exception rolls back every operation of
      // the station, and no message is logged.
      operations.map { imported =>
        // An operation stored for the station at the same date is the existing one.
        val existingOp = SQL"""SELECT * FROM qualitometres_points_operations WHERE codequalitometre = $station
                               AND datedebut = ${imported.operation.date.toDate}""".as(RowParser(r => Success(storedOperation(r))).singleOpt)
          .map(o => CompleteOperation(o, SQL"""SELECT * FROM prelevements WHERE codequalitometre = $station AND codeoperation = ${o.id}
                                             ORDER BY numprelevement LIMIT 1""".as(RowParser(r => Success(storedSample(r))).singleOpt)))
        val o = imported.operation
        // The campaign comes from the operation, else from the options. The point is resolved by
        // code only when the imported point has one, else the operation's own point stays.
        val withReferences = imported.copy(operation = o.copy(
          campaignCode = o.campaignCode.orElse(options.flatMap(_.campaignId)),
          point = imported.point.flatMap(p => p.code.map(pointId(p, _))).orElse(o.point),
          producer = contributor(o.producerCode, o.producerName, o.producer),
          determiner = contributor(o.determinerCode, o.determinerName, o.determiner),
          sampler = contributor(o.samplerCode, o.samplerName, o.sampler)))
        // Each step depends on the one before: the operation gives the id used by the sample, and
        // the sample's id is passed on to the samplings.
        val op = qualitySqlImports.importOperation(withReferences, user, station, existingOp)
        val withSample = qualitySqlImports.importSample(op, station, existingOp)
        val (withSamplings, samplings) = qualitySqlImports.importSampling(withSample, station, withSample.sample.map(_.id.toInt))
        // The column names are listed in the order of QualityAnalysis's constructor parameters.
        // Stored analyses are read after the samplings so that the analysis import can match
        // against them.
        val storedAnalyses = SQL"""SELECT * FROM chroniques_analyses WHERE codequalitometre = $station AND codeoperation = ${op.operation.id}"""
          .as(Macro.parser[QualityAnalysis]("numanalyse", "numprelevement", "codeoperation", "codelabo", "codelieu", "codeunite",
            "codefraction", "codeparametre", "numechantillon").*)
        val analyses = qualitySqlImports.importAnaList(withSamplings, user, station, stationCode, fileName, storedAnalyses, importMode)
        val envMeasures = qualitySqlImports.importEnvMeasures(op.envMeasures.getOrElse(Nil), station, existingOp)
        val indices = qualitySqlImports.importIndices(op.indices.getOrElse(Nil), station, existingOp)
        val networks = qualitySqlImports.importOperationNetworks(op, station, networkIds, existingOp.map(_.operation.id.toInt))
        val recoveries = qualitySqlImports.importRecoveries(op, station, existingOp, replaceData)
        val microSamplings = qualitySqlImports.importMicroSamplings(op, station, existingOp, replaceData)
        val taxons = qualitySqlImports.importTaxons(op, station, existingOp, replaceData)
        // One summary per operation, saying whether it was updated or inserted and giving every
        // step's counts.
        s"Operation ${DateUtil.getDate(op.operation.date)} ${if (existingOp.isDefined) "updated" else "inserted"} : " +
          s"$samplings samplings inserted, (inserted, updated) analyses $analyses, environmental measures $envMeasures, " +
          s"indices $indices, $networks networks added, recoveries $recoveries, micro-samplings $microSamplings, taxons $taxons"
      }
    }
    // Runs after commit: one SUCCESS entry per operation, under the station code and file name.
    messages.foreach(message => jobLogUtil.log(jobExecutionId, JobState.SUCCESS, message, stationCode, fileName))
  }
}
