package quavoTro.anorms.quality

import anorm.SqlParser._
import anorm.SqlStringInterpolation
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.quality.operation.CompleteOperation
import fr.aquasys.utils.DateUtil
import quavoTro.model.CompleteOperationImport

import java.sql.Connection

class QualitySqlImports {
  /**
    * Insert or update the sample of an operation
    * @param completeOp Operation to insert
    * @param c Connection to database
    * @return Completed operation
    */
  def importSample(completeOp: CompleteOperationImport, stationId: Double,
                   existingOp: Option[CompleteOperation])(implicit c: Connection, jobExecutionId: Long): CompleteOperationImport = {
    // Without a sample, nothing is written and the operation is returned unchanged.
    completeOp.sample.map { s =>
      // An update happens only when the existing operation already carries a sample. Otherwise a
      // new row is inserted, even for an existing operation.
      val id = if(existingOp.isDefined && existingOp.get.sample.isDefined) {
        val updatedSample = s.merge(existingOp.get.sample.get)
        // The WHERE clause matches on the merged sample's id, so the merge must keep the stored
        // row's number. Comment and localization are joined with a space, and an absent part is
        // dropped. A blank fraction is written as NULL.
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
        updatedSample.id
      } else {
        try {
          // The sample number is the station's current maximum plus one, so numbering restarts per
          // station and a station's first sample gets 1. RETURNING hands that generated number
          // back as the new id.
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
          // The error is logged to the job with the operation date and then rethrown, so the
          // caller still sees the insert fail.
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
      // The resolved id is copied onto every analysis and sampling entry so that they point at the
      // stored sample row.
      completeOp.copy(
        sample = Some(s.copy(id = id)),
        anaList = completeOp.anaList.map { a => a.copy(sampleId = id) },
        sampling = completeOp.sampling.map { ss => ss.map { x => x.copy(sampleId = id) } }
      )
    }.getOrElse(completeOp)
  }

}
