/*
 * Writes one imported water-quality operation and its dependent records into the database with
 * Anorm, on a JDBC connection the caller supplies implicitly. importOperation writes the operation
 * row and copies its number into the sample, analyses, environmental measures and indices.
 * importSample writes the sample and copies its number into the analyses and samplings.
 * importSampling rewrites each analysis's numSampling to a stored sampling number, which
 * importAnaList then uses to match existing analyses. The other methods (networks, environmental
 * measures, indices, and the hydrobiology recoveries, micro samplings and taxons) return counts.
 * Failures in the operation, sample and analysis writes are logged to the job log and then
 * rethrown to the caller.
 */
package quavoTro.anorms.quality

import java.sql.Connection

import javax.inject.Inject
import anorm.SqlParser.scalar
import anorm._
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.quality.QualityDao
import fr.aquasys.daeau.quality.itf.hydrobio.{OperationCoverDao, OperationSampleDao}
import fr.aquasys.daeau.quality.itf.{EnvironmentalConditionDao, HydrobioDao, IndicesDao}
import fr.aquasys.daeau.quality.operation.CompleteOperation
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{DateUtil, JobLogUtil}
import quavoTro.model.CompleteOperationImport
import org.joda.time.DateTime
import play.api.db.Database
import anorm.SqlParser._
import constant.ImportMode
import fr.aquasys.daeau.quality.chronicAnalysis.{AnalysisImport, QualityAnalysis}
import scala.util.Try
import fr.aquasys.daeau.quality.model.{EnvironnementalMeasure, Indice}
import fr.aquasys.daeau.quality.sampling.Sampling
import fr.aquasys.daeau.quality.model.QualitometerOperationList
import fr.aquasys.daeau.quality.model.hydrobio.{OperationCover, OperationSample}

import scala.concurrent.ExecutionContext.Implicits.global

/**
 * The implicit constructor parameters are named like their types, so calls such as JobLogUtil.log
 * or IndicesDao.getOperationIndicesWC go to these injected instances and not to companion objects.
 * The DAOs are only used to read rows that already exist for a station and operation.
 */
class QualitySqlImports @Inject()()(implicit database: Database, LogUtil: LogUtil,
                                  EnvironmentalConditionDao: EnvironmentalConditionDao,
                                  IndicesDao: IndicesDao, QualityDao: QualityDao,
                                  JobLogUtil: JobLogUtil,
                                  OperationSampleDao: OperationSampleDao,
                                  OperationCoverDao: OperationCoverDao,
                                  HydrobioDao: HydrobioDao) {

  /**
   * When existingOp is present, the incoming operation is merged with the stored one and the row
   * is updated in place. Otherwise a new row is inserted whose codeoperation is one more than the
   * station's highest. For example, a station holding operations 1, 2 and 5 gets 6, and a station
   * with none gets 1. The returned copy carries that number into the operation and into every
   * child record that importOperation propagates.
   */
  def importOperation(completeOp: CompleteOperationImport, user: String, stationId: Double, existingOp: Option[CompleteOperation])
                     (implicit c: Connection, jobExecutionId: Long): CompleteOperationImport = {
    try {
      val op = completeOp.operation

      // The WHERE clause and the returned id both come from the merged operation's id. datedebut
      // is not in the SET list, so an update never changes the operation date.
      val id =  if(existingOp.isDefined) {
        val operation = op.merge(existingOp.get.operation)
        // The affected-row count is discarded. If no row matches station and id, nothing is
        // written and no error is raised.
        SQL"""
                 UPDATE qualitometres_points_operations SET
            longeur = ${operation.length},
            largeurmoyenne = ${operation.mediumWidth},
            interpretation = ${operation.interpretation},
            qualification = ${operation.qualification},
            statut = ${operation.status},
            commentaires = ${operation.comment},
            modeconservationprincipal = ${operation.methodOfPrincipalConservation},
            modeconservationsecondaire = ${operation.methodOfSecondConservation},
            superficiemouillee = ${operation.wetArea},
            situationparticuliere = ${operation.particularSituation},
            codepoint = ${operation.point},
            codedeterminateur = ${operation.determinerId.map(_.toDouble)},
            codeproducteur = ${operation.producerId.map(_.toDouble)},
            codepreleveur = ${operation.samplerId.map(_.toDouble)},
            supportbiologique = ${operation.support},
            protocolebiologique = ${operation.methodId},
            vitesse = ${operation.speed},
            ombrag = ${operation.shady},
            continu = ${operation.continu},
            commentaireresultat = ${operation.resultComment},
            microprelevement = ${operation.microSampling},
            saisonnalite = ${operation.seasonality},
            localisation = ${operation.localization},
            contactproducteur = ${operation.producerContact},
            contactpreleveur = ${operation.samplerContact},
            contactdeterminateur = ${operation.determinerContact},
            jobexecutionid = $jobExecutionId,
            methodeanalyse = ${operation.analysisMethod},
            accreditation = ${operation.accreditation},
            bancarisationautorise = ${operation.authorizationBanking},
            codecampagne = ${operation.campaign},
            datemaj = ${new DateTime().toDate},
            loginmaj = $user
            where codequalitometre = $stationId and codeoperation = ${operation.id}
               """.executeUpdate()
        operation.id
      } else {
        // The number is computed inside the INSERT by the COALESCE(MAX)+1 subquery and read back
        // through RETURNING. scalar[Double].single requires exactly one returned row and fails
        // otherwise.
        SQL"""
                INSERT INTO qualitometres_points_operations (
                    codequalitometre,
                    codeoperation,
                    datedebut,
                    longeur,
                    largeurmoyenne,
                    interpretation,
                    qualification,
                    statut,
                    commentaires,
                    modeconservationprincipal,
                    modeconservationsecondaire,
                    superficiemouillee,
                    situationparticuliere,
                    codepoint,
                    codedeterminateur,
                    codeproducteur,
                    codepreleveur,
                    supportbiologique,
                    protocolebiologique,
                    vitesse,
                    ombrag,
                    continu,
                    commentaireresultat,
                    microprelevement,
                    saisonnalite,
                    localisation,
                    contactproducteur,
                    contactpreleveur,
                    contactdeterminateur,
                    jobexecutionid,
                    methodeanalyse,
                    accreditation,
                    bancarisationautorise,
                    codecampagne,
                    datemaj,
                    loginmaj
                ) VALUES (
                    $stationId,
                    (SELECT COALESCE(MAX(codeoperation),0) + 1
                    FROM qualitometres_points_operations
                    WHERE codequalitometre=$stationId),
                    ${op.date.toDate},
                    ${op.length},
                    ${op.mediumWidth},
                    ${op.interpretation},
                    ${op.qualification},
                    ${op.status},
                    ${op.comment},
                    ${op.methodOfPrincipalConservation},
                    ${op.methodOfSecondConservation},
                    ${op.wetArea},
                    ${op.particularSituation},
                    ${op.point},
                    ${op.determinerId.map(_.toDouble)},
                    ${op.producerId.map(_.toDouble)},
                    ${op.samplerId.map(_.toDouble)},
                    ${op.support},
                    ${op.methodId},
                    ${op.speed},
                    ${op.shady},
                    ${op.continu},
                    ${op.resultComment},
                    ${op.microSampling},
                    ${op.seasonality},
                    ${op.localization},
                    ${op.producerContact},
                    ${op.samplerContact},
                    ${op.determinerContact},
                    $jobExecutionId,
                    ${op.analysisMethod},
                    ${op.accreditation},
                    ${op.authorizationBanking},
                    ${op.campaign},
                    ${new DateTime().toDate},
                    $user
                )
                RETURNING codeoperation
            """.as(scalar[Double].single)
      }
        // sample, envMeasures and indices are optional, hence the nested maps. anaList is a plain
        // sequence and receives the id on every element.
        completeOp.copy(
          operation = completeOp.operation.copy(id = id),
          sample = completeOp.sample.map(_.copy(operationId = Some(id))),
          anaList = completeOp.anaList.map(_.copy(operationId = id)),
          envMeasures = completeOp.envMeasures.map(_.map(_.copy(operationId = Some(id)))),
          indices = completeOp.indices.map(_.map(_.copy(operationId = Some(id))))
        )
    } catch {
      // Every Throwable is rethrown. The job log gets an extra entry only when the message names
      // the unique index on operations. Option(...) keeps a null message from throwing inside the
      // handler.
      case t: Throwable =>
        if(Option(t.getMessage).exists(_.contains("qualitometres_points_operations_uniq_idx"))) {
          JobLogUtil.log(jobExecutionId, JobState.ERROR,
            s"Clé dupliquée sur l'ajout de l'opération du ${DateUtil.getDate(completeOp.operation.date)}",
            "", "")
        }
        throw t
    }
  }
  /**
    * Insert or update the sample of an operation
    * @param completeOp Operation to insert
    * @param c Connection to database
    * @return Completed operation
    */
  def importSample(completeOp: CompleteOperationImport, stationId: Double,
                   existingOp: Option[CompleteOperation])(implicit c: Connection, jobExecutionId: Long): CompleteOperationImport = {
    // When the import has no sample, the getOrElse returns completeOp unchanged. An update happens
    // only when the stored operation already has a sample. Otherwise a new sample row is inserted
    // with a number computed per station. In both cases commentaire joins comment and localization
    // with a space, so Some("turbid") and Some("left bank") give "turbid left bank". A fraction
    // that is blank after trimming is written as null.
    completeOp.sample.map { s =>
      val id = if(existingOp.isDefined && existingOp.get.sample.isDefined) {
        val updatedSample = s.merge(existingOp.get.sample.get)
        SQL"""
                 UPDATE prelevements SET
            datedebut = ${updatedSample.date.toDate},
            commentaire = ${Seq(updatedSample.comment, updatedSample.localization).flatten.mkString(" ")},
            interpretationlabo = ${updatedSample.laboInterpretation},
            codeproducteurprincipal = ${updatedSample.producerId},
            referenceproducteurprincipal = ${updatedSample.producerRef},
            numlaboprincipal = ${updatedSample.numLabo},
            codelaboprincipal = ${updatedSample.laboId.map(_.toDouble)},
            referencelaboprincipal = ${updatedSample.refLabo},
            accreditation = ${updatedSample.accreditation},
            codedifficulteprincipal = ${updatedSample.difficulty},
            codefractionprincipal = ${updatedSample.fraction.filter(_.trim.nonEmpty)},
            codemethodefractionprincipal = ${updatedSample.methodOfFraction},
            codesupportprincipal = ${updatedSample.support},
            operateur = ${updatedSample.operator},
            representativite = ${updatedSample.representativeness},
            coderesponsableprincipal = ${updatedSample.managerId},
            codeoperation = ${updatedSample.operation},
            codedemande = ${updatedSample.request}
            where codequalitometre = $stationId and numprelevement = ${updatedSample.id}
               """.executeUpdate()(c)
        // The number handed to the analyses and samplings is the merged sample's own id, not a
        // newly generated one.
        updatedSample.id
      } else {
        // numprelevement is one more than the station's highest sample number. numoperation is
        // only written here, on insert; the update above leaves it alone.
        try {
          SQL"""
                INSERT INTO prelevements (
                    numprelevement,
                    codequalitometre,
                    datedebut,
                    commentaire,
                    interpretationlabo,
                    codeproducteurprincipal,
                    referenceproducteurprincipal,
                    numlaboprincipal,
                    codelaboprincipal,
                    referencelaboprincipal,
                    accreditation,
                    codedifficulteprincipal,
                    codefractionprincipal,
                    codemethodefractionprincipal,
                    codesupportprincipal,
                    operateur,
                    representativite,
                    coderesponsableprincipal,
                    codeoperation,
                    codedemande,
                    numoperation
                ) VALUES (
                    (SELECT COALESCE(MAX(numprelevement),0) + 1
                    FROM prelevements
                    WHERE codequalitometre=$stationId),
                    $stationId,
                    ${s.date.toDate},
                    ${Seq(s.comment, s.localization).flatten.mkString(" ")},
                    ${s.laboInterpretation},
                    ${s.producerId},
                    ${s.producerRef},
                    ${s.numLabo},
                    ${s.laboId.map(_.toDouble)},
                    ${s.refLabo},
                    ${s.accreditation},
                    ${s.difficulty},
                    ${s.fraction.filter(_.trim.nonEmpty)},
                    ${s.methodOfFraction},
                    ${s.support},
                    ${s.operator},
                    ${s.representativeness},
                    ${s.managerId},
                    ${s.operation},
                    ${s.request},
                    ${s.numoperation}
                )
                RETURNING numprelevement
            """.as(scalar[Double].single)(c)
        } catch {
          // Logs the operation date and the fraction method and numoperation used, then rethrows
          // so the whole sample import fails.
          case e: Exception =>
            JobLogUtil.log(jobExecutionId, JobState.ERROR,
              "Error during sample insert " + DateUtil.getDate(completeOp.operation.date), "", "")
            LogUtil.error("method used : \n" + s.methodOfFraction)
            LogUtil.error("method used : \n" + s.methodOfFraction)
            LogUtil.error("numoperation used : \n" + s.numoperation)
            LogUtil.printError(e)
            throw e
        }
      }
      // Both branches end here. The sample gets its id, and every analysis and every sampling gets
      // the same sampleId, so later writes link to this sample.
      completeOp.copy(
        sample = Some(s.copy(id = id)),
        anaList = completeOp.anaList.map { a => a.copy(sampleId = id) },
        sampling = completeOp.sampling.map { ss => ss.map { x => x.copy(sampleId = id) } }
      )
    }.getOrElse(completeOp)
  }


  /**
   * Returns (inserted, updated) counts for chroniques_analyses. The analyses are deduplicated and
   * their parameters validated first. Each remaining analysis is then matched against the
   * operation's stored analyses on laboratory, localization, unit, fraction, parameter and
   * sampling number. Unmatched analyses are inserted. Matched ones are updated only when the mode
   * is REPLACE_DATA and are otherwise left as they are.
   */
  def importAnaList(completeOp : CompleteOperationImport, user : String,
                    stationId : Double, stationCode : String, fileName : String,
                    existingOperationAnas : Seq[QualityAnalysis], importMode: String)
                   (implicit c: Connection, jobExecutionId: Long) : (Int, Int) = {

    // Two analyses are duplicates when all six keys are equal, including both being None. The
    // first occurrence is kept and each later one is logged as a warning and dropped. Because kept
    // items are prepended, distinct inputs A, B, C come out as C, B, A.
    val listAnalyseFiltre: Seq[AnalysisImport] = completeOp.anaList.foldLeft(Seq[AnalysisImport]())({ (acc: Seq[AnalysisImport], elem: AnalysisImport) =>
      acc.find((item: AnalysisImport) =>
        item.laboId == elem.laboId &&
          item.localization == elem.localization &&
          item.unit == elem.unit &&
          item.fraction == elem.fraction &&
          item.parameter == elem.parameter &&
          item.numSampling == elem.numSampling) match {
        case Some(item) =>
          JobLogUtil.log(jobExecutionId, JobState.WARNING, "Duplicated analysis found at import : operation " + DateUtil.getDate(completeOp.operation.date) +
            " parameter " + elem.parameter.getOrElse("null") + ", unit : " + elem.unit.getOrElse("null") +
            ", labo : " + elem.laboId.getOrElse("null") + ", fraction : " + elem.fraction.getOrElse("null") +
            ", localization : " + elem.localization.getOrElse("null") +  ", numSampling : " + elem.numSampling.getOrElse("null"), stationCode, fileName)
          acc
        case None => List(elem) ++ acc
      }
    })

    // Rejects an analysis whose parameter is missing or blank, or does not parse as an Int. "1340"
    // passes, while "13a" and " 1340" fail, because toInt does not trim. The getOrElse default is
    // only reached when the parameter is defined, since the first test already catches None.
    val foundBadParameter = listAnalyseFiltre.find(a => a.parameter.filter(_.trim.nonEmpty).isEmpty || Try(a.parameter.getOrElse("1").toInt).toOption.isEmpty)
    if (foundBadParameter.isDefined)
      // Nothing has been written by this method yet, so a bad parameter aborts the analysis import
      // before any insert or update.
      throw new Exception("Bad parameter found on analysis : "  + foundBadParameter.get.parameter.getOrElse("null") + ", on operation " + DateUtil.getDate(completeOp.operation.date))
    // Needed before the destructuring below: transposing an empty sequence gives an empty Seq,
    // which would not match Seq(inserted, updated) and would throw a MatchError.
    if(listAnalyseFiltre.isEmpty) return (0,0)
    // Each analysis yields Seq(insertedCount, updatedCount). The transpose and sum then total each
    // column. For example, Seq(1,0), Seq(0,1), Seq(0,0) transpose to Seq(Seq(1,0,0), Seq(0,1,0))
    // and sum to (1,1).
    val Seq(inserted, updated) = listAnalyseFiltre.zipWithIndex.map({ case (ana, ind) =>
      {
        // Stored analyses use labo where imported ones use laboId. The comparison is on whole
        // Options, so two absent values count as equal.
        val existingAna = existingOperationAnas.find((ana2: QualityAnalysis) =>
          ana2.labo == ana.laboId &&
            ana2.localization == ana.localization &&
            ana2.unit == ana.unit &&
            ana2.fraction == ana.fraction &&
            ana2.parameter == ana.parameter &&
            ana2.numSampling == ana.numSampling)
        if (existingAna.isDefined) {
          // Outside REPLACE_DATA mode a matched analysis is counted as neither inserted nor
          // updated.
          if(importMode != ImportMode.REPLACE_DATA) {
            Seq(0, 0)
          }
          else {
            // The statement is built as text. Blank text values become SQL null, and other text
            // values are wrapped in single quotes. Numbers are written raw, or as null.
            // Apostrophes are removed from both comments and replaced by spaces in resultRef. When
            // there is no result, any remark is written as '0': remark Some("1") with result None
            // gives coderemarque = '0'. The WHERE clause targets the stored analysis by its
            // number, sample and operation.
            val req = "\n                         UPDATE chroniques_analyses SET\n                    dateanalyse = " + ana.analysisDate.map(DateUtil.getPostgreDate).getOrElse("null") + ",\n                    codeparametre = " + ana.parameter.filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") + ",\n                    codeunite = " + ana.unit.filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") + ",\n                    resultat = " + ana.result.getOrElse("null") + ",\n                    coderemarque = " + ana.remark.map(r => if (ana.result.isEmpty) "0" else r).filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") + ",\n                    codelieu = " + ana.localization.filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") + ",\n                    limitequantification = " + ana.lq.getOrElse("null") + ",\n                    limitedetection = " + ana.ld.getOrElse("null") + ",\n                    seuilsaturation = " + ana.saturationThreshold.getOrElse("null") + ",\n                    codequalification = " + ana.qualification.filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") + ",\n                    statutmesure = " + ana.status.filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") + ",\n                    codefraction = " + ana.fraction.filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") + ",\n                    codemethode = " + ana.methodId.map("'" + _ + "'").getOrElse("null") + ",\n                    codelabo = " + ana.laboId.getOrElse("null") + ",\n                    referencelabo = " + ana.refLabo.filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") + ",\n                    numechantillon = " + ana.numSampling.getOrElse("null") + ",\n                    accreditation = " + ana.accreditation.filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") + ",\n                    codedifficulte = " + ana.difficulty.filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") + ",\n                    commentaireanalyse = " + ana.analysisComment.filter(_.trim.nonEmpty).map("'" + _.replace("\'", "") + "'").getOrElse("null") + ",\n                    commentaireresultat = " + ana.resultComment.filter(_.trim.nonEmpty).map("'" + _.replace("\'", "") + "'").getOrElse("null") + ",\n                    incertitudeanalytique = " + ana.analysisDoubt.getOrElse("null") + ",\n                    codesolvant = " + ana.solvent.filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") + ",\n                    methodeextraction = " + ana.extractionMethod.filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") + ",\n                    rendementextraction = " + ana.extractionEfficiency.getOrElse("null") + ",\n                    volumefiltre = " + ana.filterVolume.getOrElse("null") + ",\n                    coderesponsable = " + ana.managerId.getOrElse("null") + ",\n                    resultatref = " + ana.resultRef.map("'" + _.replace("\'", " ") + "'").getOrElse("null") + ",\n                    jobexecutionid = " + jobExecutionId + ",\n                    datemaj = " + DateUtil.getPostgreDate(new DateTime()) + ",\n                    loginmaj = '" + user + "'\n                    where codequalitometre = " + stationId + " and numanalyse = " + existingAna.get.id + " and numprelevement = " + existingAna.get.sample + " and codeoperation = " + existingAna.get.operation + "\n                       "

            try {
              // The #$ interpolation splices req verbatim with no bind parameters, so all quoting
              // has to be done above. The update count goes into the "updated" column.
              Seq(0, SQL"#$req".executeUpdate())
            }
            catch {
              case e: Exception =>
                JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during analysis update : operation " + DateUtil.getDate(completeOp.operation.date), stationCode, fileName)
                LogUtil.error("request used : \n" + req)
                LogUtil.printError(e)
                throw e
            }
          }
        }
        else {
          // One parenthesised VALUES tuple whose order must follow the column list in the INSERT
          // below. numanalyse comes from the seq_chron_ana sequence instead of a MAX+1 subquery.
          // Both datecreation and datemaj are set to the current time.
          val values = "(\n                   " + stationId + ",\n                  (select nextval('seq_chron_ana') )," +
            "\n                   " + ana.sample +
            ",\n                   " + ana.operation +
            ",\n                   " + ana.analysisDate.map(DateUtil.getPostgreDate).getOrElse(if(ana.localization.contains("1") && ana.analysisDate.isEmpty){
              // When there is no analysis date and the localization is exactly Some("1"), the
              // operation date is used. In every other case without a date, dateanalyse is null.
              DateUtil.getPostgreDate(completeOp.operation.date)
            } else "null") +
            ",\n                   " + ana.parameter.filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") +
            ",\n                   " + ana.unit.filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") +
            ",\n                   " + ana.result.getOrElse("null") +
            ",\n                   " + ana.remark.map(r => if(ana.result.isEmpty) "0" else r).filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") +
            ",\n                   " + ana.localization.filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") +
            ",\n                   " + ana.lq.getOrElse("null") +
            ",\n                   " + ana.ld.getOrElse("null") +
            ",\n                   " + ana.saturationThreshold.getOrElse("null") +
            ",\n                   " + ana.qualification.filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") +
            ",\n                   " + ana.status.filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") +
            ",\n                   " + ana.fraction.filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") +
            ",\n                   " + ana.methodId.map("'" + _ + "'").getOrElse("null") +
            ",\n                   " + ana.laboId.getOrElse("null") +
            ",\n                   " + ana.refLabo.filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") +
            ",\n                   " + ana.numSampling.getOrElse("null") +
            ",\n                   " + ana.accreditation.filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") +
            ",\n                   " + ana.difficulty.filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") +
            ",\n                   " + ana.analysisComment.filter(_.trim.nonEmpty).map("'" + _.replace("\'", "") + "'").getOrElse("null") +
            ",\n                   " + ana.resultComment.filter(_.trim.nonEmpty).map("'" + _.replace("\'", "") + "'").getOrElse("null") +
            ",\n                   " + ana.analysisDoubt.getOrElse("null") +
            ",\n                   " + ana.solvent.filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") +
            ",\n                   " + ana.extractionMethod.filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") +
            ",\n                   " + ana.extractionEfficiency.getOrElse("null") +
            ",\n                   " + ana.filterVolume.getOrElse("null") +
            ",\n                   " + ana.managerId.getOrElse("null") +
            ",\n                   " + ana.resultRef.map("'" + _.replace("\'", " ") + "'").getOrElse("null") +
            ",\n                   " + jobExecutionId +
            ",\n                   " + DateUtil.getPostgreDate(new DateTime()) +
            ",\n                   " + DateUtil.getPostgreDate(new DateTime()) +
            ",\n                   '" + user + "'\n                )"

          // The columns are listed in the same order as the tuple built above; adding a field
          // means changing both in step.
          val req = "\n                      INSERT INTO chroniques_analyses (\n                                    codequalitometre,\n                                    numanalyse,\n                                    numprelevement,\n                                    codeoperation,\n                                    dateanalyse,\n                                    codeparametre,\n                                    codeunite,\n                                    resultat,\n                                    coderemarque,\n                                    codelieu,\n                                    limitequantification,\n                                    limitedetection,\n                                    seuilsaturation,\n                                    codequalification,\n                                    statutmesure,\n                                    codefraction,\n                                    codemethode,\n                                    codelabo,\n                                    referencelabo,\n                                    numechantillon,\n                                    accreditation,\n                                    codedifficulte,\n                                    commentaireanalyse,\n                                    commentaireresultat,\n                                    incertitudeanalytique,\n                                    codesolvant,\n                                    methodeextraction,\n                                    rendementextraction,\n                                    volumefiltre,\n                                    coderesponsable,\n                                    resultatref,\n                                    jobexecutionid,\n                                    datecreation,\n                                    datemaj,\n                                    loginmaj\n                                ) VALUES " + values + "\n                      "
          try {
            // The insert count goes into the "inserted" column.
            Seq(SQL"#$req".executeUpdate(), 0)
          }
          catch {
            case e: Exception =>
              JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during analysis insert : operation " + DateUtil.getDate(completeOp.operation.date), stationCode, fileName)
              LogUtil.error("request used : \n" + req)
              LogUtil.printError(e)
              throw e
          }
        }
      }
    }).transpose.map(_.sum)
    (inserted, updated)
  }

  /**
   * Returns (inserted, updated) counts. Each measure updates the stored condition with the same
   * parameter code, or is inserted as a new condition. maxCond is read over the whole table, not
   * per station, and a new measure takes maxCond plus its position in envMeasures, counting the
   * positions of updated measures too. With a stored maximum of 7, new measures at positions 0 and
   * 2 around an update at position 1 get codes 8 and 10.
   */
  def importEnvMeasures(envMeasures: Seq[EnvironnementalMeasure], stationId: Double,
                        existingOp: Option[CompleteOperation])(implicit c: Connection, jobExecutionId: Long): (Int, Int) = {

    // next free condition code, new measures are numbered from here
    val maxCond: Int = SQL"select coalesce(max(codecondition::INT), 0) from qualitometres_points_operations_env".as(scalar[Int].single) + 1

    // Existing conditions are only loaded when there is a stored operation and at least one
    // measure to import.
    val existingConds = if(existingOp.isDefined && envMeasures.nonEmpty)
      EnvironmentalConditionDao.getAllWC(stationId, existingOp.get.operation.id)
    else
      Nil

    // Returning early keeps the later Seq(inserted, updated) pattern from meeting an empty
    // transpose.
    if(envMeasures.isEmpty)
      (0, 0)
    else {
      envMeasures.zipWithIndex.map { case (env, idx) =>
        // Parameter codes are compared as Ints inside Options, so a stored condition without a
        // parameter matches an imported measure without one.
        existingConds.find(cond => cond.parameterCode.map(_.toInt) == env.param.map(_.toInt)) match {
          case None =>
            // The operation number comes from env.codeOperation, not from the operationId set by
            // importOperation.
            SQL"""
             insert into qualitometres_points_operations_env (
             codequalitometre, codeoperation, codecondition, datemesure, commentaires, qualification,
             statut, methode, parametre, unite, mesure
             ) values (
             $stationId, ${env.codeOperation}, ${maxCond + idx}, ${env.dteMeasure.map(_.toDate)}, ${env.comment},
             ${env.qualification}, ${env.status}, ${env.method}, ${env.param}, ${env.unit}, ${env.data}
             )
            """.executeUpdate()
            (1, 0)
          // The row is found by the stored condition's idCondition. parametre is not in the SET
          // list, so the parameter never changes.
          case Some(thisEnv) =>
            SQL"""
              UPDATE qualitometres_points_operations_env
              SET
              datemesure=${env.dteMeasure.map(_.toDate)},
              commentaires=${env.comment},
              qualification=${env.qualification},
              statut=${env.status},
              methode=${env.method},
              unite=${env.unit},
              mesure=${env.data}
              WHERE
             codequalitometre = $stationId AND codeoperation = ${env.codeOperation} AND codecondition = ${thisEnv.idCondition}
            """.executeUpdate()
            (0, 1)
        }

      }.map(t => Seq(t._1, t._2)).transpose.map(_.sum) match {
        // Column totals of the per-measure (1,0) and (0,1) pairs.
        case Seq(inserted, updated) =>
          (inserted, updated)
      }
    }
  }

  /**
   * Links each network code on the import to the station and to the operation. Every code must be
   * a key of networkIdMap, otherwise Map.apply throws NoSuchElementException before anything is
   * written for that code. The station link is inserted with the mapped network id only when no
   * link joined through reseaux.codesandre exists. The operation link stores the code itself. Only
   * new operation links are counted in the result.
   */
  def importOperationNetworks(completeOp: CompleteOperationImport, stationId: Double,
                              networkIdMap: Map[String, Int], existingOperationId: Option[Int])
                             (implicit c: Connection, jobExecutionId: Long): Int = {
    val opNetworks: Seq[String] = completeOp.networks.getOrElse(Nil)

    if(opNetworks.isEmpty)
      0
    else {
      // A stored operation's number takes precedence over the id carried by the import.
      val opId = existingOperationId.getOrElse(completeOp.operation.id.toInt)

      opNetworks.map { n =>
        val nId = networkIdMap(n)

        // The station check joins on the network code, while the insert below uses the mapped
        // numeric id; both must refer to the same reseaux row.
        val existsOnStation = SQL"select count(lqr.codereseau) from lien_qualito_reseaux lqr left join reseaux on reseaux.codereseau = lqr.codereseau where codequalitometre = $stationId and reseaux.codesandre = $n limit 1"
          .as(scalar[Int].single) > 0
        if (!existsOnStation)
          SQL"insert into lien_qualito_reseaux (codequalitometre, codereseau) values ($stationId, $nId)".executeUpdate()

        // Skipping an existing operation link makes repeated imports add nothing and count 0.
        val existsOnOperation: Boolean = SQL"select count(*) from qualitometres_points_operations_reseaux where codequalitometre = $stationId and codeoperation = $opId and codesandrereseau = $n limit 1"
          .as(scalar[Int].single) > 0
        if (existsOnOperation)
          0
        else {
          SQL"""
insert into qualitometres_points_operations_reseaux (codequalitometre, codeoperation, codesandrereseau)
values ($stationId, $opId, $n)
""".executeUpdate()
          1
        }
      }.sum
    }
  }

  /**
   * Returns the import with analysis sampling numbers rewritten to stored numbers, plus the count
   * of samplings inserted. The working list is the import's own samplings, followed by the
   * sample's stored samplings, followed by one new Sampling per analysis whose sampling is not yet
   * in that list.
   */
  def importSampling(completeOp: CompleteOperationImport, stationId: Double,
                     existingNumSample: Option[Int])
                    (implicit c: Connection): (CompleteOperationImport, Int) = {
    // Stored samplings are read only when a sample number is known.
    val existingSamplings: Seq[Sampling] = existingNumSample.map(num => QualityDao.getSamplingsWC(stationId, num)).getOrElse(Nil)

    val operationSamplings = completeOp.sampling.getOrElse(Nil) ++
      completeOp.anaList.foldLeft(existingSamplings)((currentSamplings, ana) => {
        // An analysis without a sampling number adds nothing.
        if(ana.numSampling.isEmpty) {
          currentSamplings
        } else if (currentSamplings.exists(s => List(ana.refSamplingLabo, ana.refSamplingProducer).flatten.mkString(",") == List(s.refLabo, s.ref).flatten.mkString(","))) {
          currentSamplings
        } else if (currentSamplings.exists(s => s.idSampling.toInt == ana.numSampling.get)) {
          currentSamplings
        }
        else {
          // The new Sampling takes the analysis's numSampling as its id, so a positive number is
          // kept as is below and nothing is inserted for it.
          currentSamplings :+ Sampling(ana.numSampling.get, ana.sample, completeOp.operation.qualitometer,
            ana.dateSampling, ana.refSamplingProducer, ana.commentSampling, ana.refSamplingLabo, ana.dateSamplingArrival
          )
        }
      })

    // With no samplings at all, the import comes back unchanged.
    if(operationSamplings.isEmpty) {
      (completeOp, 0)
    } else {
      // Incremented only inside the insert branch, so it counts database inserts and not samplings
      // reused by number.
      var insertedSampling: Int = 0

      // sampling ids keyed by their lab and producer references
      val newIds = operationSamplings.map {s => {
        // A positive id is an existing number and is mapped without a write. Otherwise a row is
        // inserted with numechantillon one more than the highest for this station and sample. In
        // toMap, a later sampling with the same reference key overwrites an earlier one.
        if(s.idSampling.toInt > 0)
          (List(s.refLabo, s.ref).flatten.mkString(","), s.idSampling.toInt)
        else {
          val samplingId = SQL"""
           INSERT INTO prelevements_echantillons
           (numechantillon, numprelevement, codequalitometre, datedebut, reference, commentaire, referencelabo, datearriveelabo)
           VALUES
           ((SELECT COALESCE(MAX(numechantillon),0) + 1 FROM prelevements_echantillons
           where codequalitometre = $stationId and numprelevement = ${s.idSample}),
           ${s.idSample}, $stationId, ${s.date.map(_.toDate)}, ${s.ref}, ${s.comment},
           ${s.refLabo}, ${s.arrivalDate.map(_.toDate)}
           )
           RETURNING numechantillon
          """.as(scalar[Double].single)
          insertedSampling = insertedSampling + 1
          (List(s.refLabo, s.ref).flatten.mkString(","), samplingId.toInt)
        }
      }}.toMap

      // Each analysis with a sampling number takes the id mapped to its own reference key. The
      // lookup needs some sampling with the same key in the list; otherwise Map.apply throws
      // NoSuchElementException.
      val anaList = completeOp.anaList.map(ana => {
        if(ana.numSampling.isEmpty)
          ana
        else {
          val k = List(ana.refSamplingLabo, ana.refSamplingProducer).flatten.mkString(",")
          ana.copy(numSampling = Some(newIds(k)))
        }
      })

      (completeOp.copy(anaList = anaList), insertedSampling)
    }
  }

  /**
   * Returns (inserted, updated) counts for operation indices, matched on parameter code compared
   * as Ints.
   */
  def importIndices(indices: Seq[Indice], stationId: Double,
                    existingOp: Option[CompleteOperation])
                   (implicit c: Connection): (Int, Int) = {
    // Stored indices are only loaded for a stored operation with something to import.
    val existingIndices = if(existingOp.isDefined && indices.nonEmpty)
      IndicesDao.getOperationIndicesWC(stationId, existingOp.get.operation.id)
    else
      Nil

    // Early return keeps the final Seq(inserted, updated) pattern from meeting an empty transpose.
    if(indices.isEmpty)
      (0, 0)
    else {
      indices.map { ind => {
        existingIndices.find(ind2 => ind.parameter.map(_.toInt) == ind2.parameter.map(_.toInt)) match {
          case None =>
            // id is one more than the highest in the whole table, queried again for every insert,
            // so inserts in one call get consecutive ids.
            val newId = SQL"select coalesce(max(id), 0) + 1 from qualitometres_operations_resultats".as(scalar[Long].single)
            SQL"""
             INSERT INTO qualitometres_operations_resultats
              (id, codequalitometre, codeoperation, indice, codeparametre, codeunite, resultat,
              codeaccreditation, coderemarque, codeagrement, commentaire, codequalification)
              VALUES($newId, $stationId, ${ind.operationId}, ${ind.indice}, ${ind.parameter}, ${ind.unit}, ${ind.result},
              ${ind.accreditation}, ${ind.remarkCode}, ${ind.approvalCode}, ${ind.comment}, ${ind.codequalification})
            """.executeUpdate()
            (1, 0)
          // The row is found by the stored index's operation and parameter. codeparametre is not
          // in the SET list, so it stays unchanged.
          case Some(ind2) =>
            SQL"""
            UPDATE qualitometres_operations_resultats
            SET indice=${ind.indice}, codeunite=${ind.unit}, resultat=${ind.result},
            codeaccreditation=${ind.accreditation}, coderemarque=${ind.remarkCode}, codeagrement=${ind.approvalCode},
            commentaire=${ind.comment}, codequalification=${ind.codequalification}
            WHERE codequalitometre=$stationId AND codeoperation = ${ind2.operationId} AND codeparametre = ${ind2.parameter}
            """.executeUpdate()
            (0, 1)
        }
      }}.map(t => Seq(t._1, t._2)).transpose.map(_.sum) match {
        // Column totals of the per-index (1,0) and (0,1) pairs.
        case Seq(inserted, updated) =>
          (inserted, updated)
      }
    }
  }


  /**
   * Writes recoveries only when isHydrobio is Some(true). With replaceData and a stored operation,
   * all of the operation's recoveries are deleted first. The existing list is then left empty, so
   * every recovery is inserted. Otherwise a recovery whose substrate matches a stored one updates
   * that row, and the others are inserted with an increasing indice.
   */
  def importRecoveries(op : CompleteOperationImport, stationId : Double,
                       existingOp : Option[CompleteOperation], replaceData : Boolean = false)
                      (implicit c : java.sql.Connection) : (Int, Int) = {
    // is hydrobio => recoveries
    if(!op.isHydrobio.contains(true))
      // None and Some(false) both skip the whole method.
      return (0,0)

    // Delete if replaceData
    if(replaceData && existingOp.isDefined)
      // The delete runs before the maximum is read, so after a replace the numbering restarts at
      // 1.
      SQL"""delete from qualitometres_operations_rec where codequalitometre = $stationId and codeoperation = ${op.operation.id}""".executeUpdate()

    // Get max id
    var maxId = SQL"""select coalesce(max(indice::INT), 0) from qualitometres_operations_rec where codequalitometre = $stationId and codeoperation = ${op.operation.id}""".as(scalar[Int].single) + 1

    // Reads from existingOp's operation id, while the delete, the maximum and the writes use
    // op.operation.id.
    val existingRecoveries: Seq[OperationCover] =
      if(existingOp.isDefined && op.recoveries.getOrElse(Seq()).nonEmpty && !replaceData)
        OperationCoverDao.getAllOperation(stationId, existingOp.get.operation.id)
      else
        Seq()

    // Checked after the delete, so replaceData with an empty list still clears the stored
    // recoveries.
    if(op.recoveries.getOrElse(Seq()).isEmpty)
      return (0, 0)

    // one Seq(inserted, updated) per recovery, summed column by column
    val Seq(inserted, updated) =
      // Each recovery yields Seq(1,0) or Seq(0,1); transpose and sum give the two totals.
      op.recoveries.getOrElse(Seq()).map(r =>
        existingRecoveries.find(_.substrateCode.contains(r.substrate)) match {
          case None =>
          SQL"""
                        insert into qualitometres_operations_rec (
                            codequalitometre,
                            codeoperation,
                            indice,
                            recouvrement,
                            type,
                            codesubstrat,
                            recouvrementberge,
                            recouvrementintermediaire,
                            recouvrementchenal
                        ) values (
                            $stationId,
                            ${op.operation.id},
                            $maxId,
                            ${r.recovery},
                            ${r.typeRecovery},
                            ${r.substrate},
                            ${r.recoveryShore},
                            ${r.recoveryMiddle},
                            ${r.recoveryChannel}
                        )
                   """.executeUpdate()
            // Advanced only after an insert, so new rows get consecutive indice values starting at
            // the current maximum plus one.
            maxId = maxId + 1
            Seq(1,0)
          // The update is keyed by substrate code, and type is overwritten along with the four
          // cover values.
          case Some(x) =>
            SQL"""
                         UPDATE qualitometres_operations_rec SET
                    recouvrement = ${r.recovery},
                    recouvrementberge = ${r.recoveryShore},
                    recouvrementintermediaire = ${r.recoveryMiddle},
                    recouvrementchenal = ${r.recoveryChannel},
                    type = ${r.typeRecovery}
                    where codequalitometre = $stationId and codeoperation = ${op.operation.id} and codesubstrat = ${r.substrate}
                       """.executeUpdate()
            // Counts one update per matched substrate.
            Seq(0,1)
        }).transpose.map(_.sum)

    (inserted, updated)
  }

  /**
   * Same flow as importRecoveries, applied to micro samplings: hydrobiology only, an optional
   * delete under replaceData, and indice numbering per station and operation. An imported micro
   * sampling matches a stored one by sampleCode.
   */
  def importMicroSamplings(op : CompleteOperationImport, stationId : Double,
                           existingOp : Option[CompleteOperation], replaceData : Boolean = false)
                          (implicit c : java.sql.Connection) : (Int, Int) = {
    // is hydrobio => micro sampling
    if(!op.isHydrobio.contains(true))
      // None and Some(false) both skip the method.
      return (0,0)

    // Delete if replaceData
    if(replaceData && existingOp.isDefined)
      // Runs before the maximum is read, so numbering restarts at 1 after a replace.
      SQL"""delete from qualitometres_operations_prelevements where codequalitometre = $stationId and codeoperation = ${op.operation.id}""".executeUpdate()

    // Get max id
    var maxId = SQL"""select coalesce(max(indice::INT), 0) from qualitometres_operations_prelevements where codequalitometre = $stationId and codeoperation = ${op.operation.id}""".as(scalar[Int].single) + 1

    // Left empty under replaceData, so every micro sampling is inserted.
    val existingSamplings : Seq[OperationSample] =
      if(existingOp.isDefined && op.microSamplings.getOrElse(Seq()).nonEmpty && !replaceData)
        OperationSampleDao.getAllOperation(stationId, existingOp.get.operation.id)
      else
        Seq()

    // Checked after the delete, so an empty list with replaceData still clears the stored micro
    // samplings.
    if(op.microSamplings.getOrElse(Seq()).isEmpty)
      return (0, 0)

    // Totals of the per-row Seq(1,0) and Seq(0,1) pairs.
    val Seq(inserted, updated) =
      op.microSamplings.getOrElse(Seq()).map(s =>
        existingSamplings.find(_.sampleCode.contains(s.sampleCode)) match {
          case None =>
            SQL"""
                        insert into qualitometres_operations_prelevements (
                            codequalitometre,
                            codeoperation,
                            indice,
                            codeprelevement,
                            phase,
                            codesubstrat,
                            codesubstratsecondaire,
                            classevitesse,
                            hauteureau,
                            distanceberge,
                            colmatage,
                            vegetation,
                            commentaires,
                            ombrage,
                            typecolmatage,
                            stabilite,
                            materiel
                        ) values (
                            $stationId,
                            ${op.operation.id},
                            $maxId,
                            ${s.sampleCode},
                            ${s.phase},
                            ${s.substrateCode},
                            ${s.secondSubstrateCode},
                            ${s.speedClass},
                            ${s.waterHeight},
                            ${s.distanceShore},
                            ${s.sealing},
                            ${s.vegetation},
                            ${s.comment},
                            ${s.ombrage},
                            ${s.sealingType},
                            ${s.stability},
                            ${s.materiel}
                        )
                   """.executeUpdate()
            // Advanced only after an insert.
            maxId = maxId + 1
            Seq(1,0)
          // Matched rows are updated by codeprelevement. The sample code itself is never changed.
          case Some(x) =>
            SQL"""
                         UPDATE qualitometres_operations_prelevements SET
                        phase = ${s.phase},
                        codesubstrat = ${s.substrateCode},
                        codesubstratsecondaire = ${s.secondSubstrateCode},
                        classevitesse = ${s.speedClass},
                        hauteureau = ${s.waterHeight},
                        distanceberge = ${s.distanceShore},
                        colmatage = ${s.sealing},
                        vegetation = ${s.vegetation},
                        commentaires = ${s.comment},
                        ombrage = ${s.ombrage},
                        typecolmatage = ${s.sealingType},
                        stabilite = ${s.stability},
                        materiel = ${s.materiel}
                    where codequalitometre = $stationId and codeoperation = ${op.operation.id} and codeprelevement = ${s.sampleCode}
                       """.executeUpdate()
            // One update counted per matched sample code.
            Seq(0,1)
        }).transpose.map(_.sum)

    (inserted, updated)
  }


  /**
   * Same flow as importRecoveries, applied to taxon lists, but codeliste is numbered over the
   * whole table rather than per operation, and each inserted row has indice 1. An imported taxon
   * matches a stored one by taxon code.
   */
  def importTaxons(op : CompleteOperationImport, stationId : Double,
                  existingOp : Option[CompleteOperation], replaceData : Boolean = false)
                  (implicit c : java.sql.Connection) : (Int, Int) = {

    // is hydrobio => taxons
    if(!op.isHydrobio.contains(true))
      // None and Some(false) both skip the method.
      return (0, 0)

    // Delete if replaceData
    if(replaceData && existingOp.isDefined)
      // Deleting the operation's lists does not reset codeliste numbering, because the maximum is
      // taken over the whole table.
      SQL"""delete from qualitometres_listes where codequalitometre = $stationId and codeoperation = ${op.operation.id}""".executeUpdate()

    // Get max id
    var maxId = SQL"""select coalesce(max(codeliste::INT), 0) from qualitometres_listes""".as(scalar[Int].single) + 1

    // The station and operation ids are converted to Int for this DAO call.
    val existingTaxons : Seq[QualitometerOperationList] =
      if(existingOp.isDefined && op.taxons.getOrElse(Seq()).nonEmpty && !replaceData)
        HydrobioDao.getOperationList(stationId.toInt, existingOp.get.operation.id.toInt)
      else
        Seq()

    // Checked after the delete, so replaceData with no taxons still clears the stored lists.
    if(op.taxons.getOrElse(Seq()).isEmpty)
      return (0, 0)

    // When stored taxons exist, every imported taxon must have a taxon code, because t.taxon.get
    // throws on None. With no stored taxons the find never evaluates it.
    val Seq(inserted, updated) =
      op.taxons.getOrElse(Seq()).map(t =>
        existingTaxons.find(_.taxon.contains(t.taxon.get)) match {
          case None =>
            SQL"""
                        insert into qualitometres_listes (
                            codequalitometre,
                            codeoperation,
                            codeliste,
                            indice,
                            codetaxon,
                            denombrementa,
                            denombrementb,
                            denombrementc,
                            denombrementc2,
                            coderemarque,
                            codedeveloppement
                        ) values (
                            $stationId,
                            ${op.operation.id},
                            $maxId,
                            1,
                            ${t.taxon},
                            ${t.enumerationA},
                            ${t.enumerationB},
                            ${t.enumerationC},
                            ${t.enumerationC2},
                            ${t.remark},
                            ${t.develop}
                        )
                   """.executeUpdate()
            // Advanced per insert, so each new row gets its own codeliste.
            maxId = maxId + 1
            Seq(1,0)
          // Updated by taxon code; the stored codeliste and indice stay unchanged.
          case Some(x) =>
            SQL"""
                         UPDATE qualitometres_listes SET
                        denombrementa = ${t.enumerationA},
                        denombrementb = ${t.enumerationB},
                        denombrementc = ${t.enumerationC},
                        denombrementc2 = ${t.enumerationC2},
                        coderemarque = ${t.remark},
                        codedeveloppement = ${t.develop}
                    where codequalitometre = $stationId and codeoperation = ${op.operation.id} and codetaxon = ${t.taxon}
                       """.executeUpdate()
            // One update counted per matched taxon.
            Seq(0,1)
        }).transpose.map(_.sum)

    (inserted, updated)
  }

}
