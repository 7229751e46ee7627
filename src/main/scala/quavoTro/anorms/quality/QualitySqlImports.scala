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

import scala.concurrent.ExecutionContext.Implicits.global

/**
 * Writes imported quality operations with raw SQL; the DAOs come in as implicits.
 */
class QualitySqlImports @Inject()()(implicit database: Database, LogUtil: LogUtil,
                                  EnvironmentalConditionDao: EnvironmentalConditionDao,
                                  IndicesDao: IndicesDao, QualityDao: QualityDao,
                                  JobLogUtil: JobLogUtil,
                                  OperationSampleDao: OperationSampleDao,
                                  OperationCoverDao: OperationCoverDao,
                                  HydrobioDao: HydrobioDao) {

  /**
   * Inserts or updates one operation for the station, stamping jobExecutionId, the user and the
   * current time. Returns the import with ids filled in. It runs on the caller's connection and
   * does not commit.
   */
  def importOperation(completeOp: CompleteOperationImport, user: String, stationId: Double, existingOp: Option[CompleteOperation])
                     (implicit c: Connection, jobExecutionId: Long): CompleteOperationImport = {
    try {
      val op = completeOp.operation

      // An operation that already exists is updated in place and keeps its own id. datedebut is
      // not in the UPDATE, so an existing operation's date never changes here.
      val id =  if(existingOp.isDefined) {
        // The written values come from merging the imported operation with the stored one, and the
        // WHERE clause uses the merged id.
        val operation = op.merge(existingOp.get.operation)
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
        // New operation ids are numbered per station: the highest existing codeoperation plus one,
        // or 1 when the station has none yet (e.g. existing 1, 2, 5 gives 6). The id is computed
        // inside the INSERT, and RETURNING hands it back.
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
        // Every child record gets the final operation id, whether inserted or updated. Later
        // imports of samples, analyses, environmental measures and indices need this to link to
        // the right operation.
        completeOp.copy(
          operation = completeOp.operation.copy(id = id),
          sample = completeOp.sample.map(_.copy(operationId = Some(id))),
          anaList = completeOp.anaList.map(_.copy(operationId = id)),
          envMeasures = completeOp.envMeasures.map(_.map(_.copy(operationId = Some(id)))),
          indices = completeOp.indices.map(_.map(_.copy(operationId = Some(id))))
        )
    } catch {
      case t: Throwable =>
        // getMessage may be null, hence the Option. A duplicate key on the operation unique index
        // is written to the job log with the operation date, so the job shows which operation
        // failed.
        if(Option(t.getMessage).exists(_.contains("qualitometres_points_operations_uniq_idx"))) {
          JobLogUtil.log(jobExecutionId, JobState.ERROR,
            s"Clé dupliquée sur l'ajout de l'opération du ${DateUtil.getDate(completeOp.operation.date)}",
            "", "")
        }
        // The error is always rethrown, logged or not, so the caller decides what happens to its
        // work on the shared connection.
        throw t
    }
  }
}
