package quavoTro.anorms.quality

import java.sql.Connection

import anorm.SqlParser._
import anorm._
import fr.aquasys.daeau.quality.model.{EnvironnementalMeasure, Indice}
import fr.aquasys.daeau.quality.operation.CompleteOperation
import fr.aquasys.daeau.quality.sampling.Sampling
import quavoTro.model.CompleteOperationImport

class QualitySqlImports {

  def importEnvMeasures(envMeasures: Seq[EnvironnementalMeasure], stationId: Double,
                        existingOp: Option[CompleteOperation])(implicit c: Connection, jobExecutionId: Long): (Int, Int) = {

    // next free condition code, new measures are numbered from here
    val maxCond: Int = SQL"select coalesce(max(codecondition::INT), 0) from qualitometres_points_operations_env".as(scalar[Int].single) + 1

    val existingConds = if(existingOp.isDefined && envMeasures.nonEmpty)
      EnvironmentalConditionDao.getAllWC(stationId, existingOp.get.operation.id)
    else
      Nil

    // Early return is required: with no measures the transpose below is empty and would not match
    // Seq(inserted, updated).
    if(envMeasures.isEmpty)
      (0, 0)
    else {
      // Codes are maxCond + index over all measures, updated ones included, so inserted codes can
      // skip numbers but never repeat within one call.
      envMeasures.zipWithIndex.map { case (env, idx) =>
        // Existing and new measures match on parameter code as Int; two measures without a
        // parameter also match each other.
        existingConds.find(cond => cond.parameterCode.map(_.toInt) == env.param.map(_.toInt)) match {
          case None =>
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

      }.transpose.map(_.sum) match {
        // Each element is (1, 0) for an insert or (0, 1) for an update, so the sums give
        // (inserted, updated).
        case Seq(inserted, updated) =>
          (inserted, updated)
      }
    }
  }

  def importOperationNetworks(completeOp: CompleteOperationImport, stationId: Double,
                              networkIdMap: Map[String, Int], existingOperationId: Option[Int])
                             (implicit c: Connection, jobExecutionId: Long): Int = {
    val opNetworks: Seq[String] = completeOp.networks.getOrElse(Nil)

    if(opNetworks.isEmpty)
      0
    else {
      // Without an existing operation, the imported operation's own id is used.
      val opId = existingOperationId.getOrElse(completeOp.operation.id.toInt)

      opNetworks.map { n =>
        // Throws if a network code of the operation is missing from networkIdMap.
        val nId = networkIdMap(n)

        // The station link is found by SANDRE code through reseaux but inserted with the mapped
        // network id.
        val existsOnStation = SQL"select count(lqr.codereseau) from lien_qualito_reseaux lqr left join reseaux on reseaux.codereseau = lqr.codereseau where codequalitometre = $stationId and reseaux.codesandre = $n limit 1"
          .as(scalar[Int].single) > 0
        if (!existsOnStation)
          SQL"insert into lien_qualito_reseaux (codequalitometre, codereseau) values ($stationId, $nId)".executeUpdate()

        val existsOnOperation: Boolean = SQL"select count(*) from qualitometres_points_operations_reseaux where codequalitometre = $stationId and codeoperation = $opId and codesandrereseau = $n limit 1"
          .as(scalar[Int].single) > 0
        if (existsOnOperation)
          0
        else {
          SQL"""
insert into qualitometres_points_operations_reseaux (codequalitometre, codeoperation, codesandrereseau)
values ($stationId, $opId, $n)
""".executeUpdate()
          // Only new operation-network links are counted; station links are not.
          1
        }
      }.sum
    }
  }

  def importSampling(completeOp: CompleteOperationImport, stationId: Double,
                     existingNumSample: Option[Int])
                    (implicit c: Connection): (CompleteOperationImport, Int) = {
    val existingSamplings: Seq[Sampling] = existingNumSample.map(num => QualityDao.getSamplingsWC(stationId, num)).getOrElse(Nil)

    // The fold starts from the existing samplings, so they are part of the result and kept with
    // their own ids.
    val operationSamplings = completeOp.sampling.getOrElse(Nil) ++
      completeOp.anaList.foldLeft(existingSamplings)((currentSamplings, ana) => {
        if(ana.numSampling.isEmpty) {
          currentSamplings
        } else if (currentSamplings.exists(s => List(ana.refSamplingLabo, ana.refSamplingProducer).flatten.mkString(",") == List(s.refLabo, s.ref).flatten.mkString(","))) {
          currentSamplings
        } else if (currentSamplings.exists(s => s.idSampling.toInt == ana.numSampling.get)) {
          currentSamplings
        }
        else {
          currentSamplings :+ Sampling(ana.numSampling.get, ana.sample, completeOp.operation.qualitometer,
            ana.dateSampling, ana.refSamplingProducer, ana.commentSampling, ana.refSamplingLabo, ana.dateSamplingArrival
          )
        }
      })

    if(operationSamplings.isEmpty) {
      (completeOp, 0)
    } else {
      var insertedSampling: Int = 0

      // sampling ids keyed by their lab and producer references
      val newIds = operationSamplings.map {s => {
        // Only samplings with a non-positive id are inserted; the others keep their id.
        if(s.idSampling.toInt > 0)
          (List(s.refLabo, s.ref).flatten.mkString(","), s.idSampling.toInt)
        else {
          // numechantillon is the next number for this station and numprelevement, computed inside
          // the insert.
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

      // Analyses without a sampling number are left unchanged.
      val anaList = completeOp.anaList.map(ana => {
        if(ana.numSampling.isEmpty)
          ana
        else {
          val k = List(ana.refSamplingLabo, ana.refSamplingProducer).flatten.mkString(",")
          // Throws if no sampling has the same references as this analysis.
          ana.copy(numSampling = Some(newIds(k)))
        }
      })

      (completeOp.copy(anaList = anaList), insertedSampling)
    }
  }

  def importIndices(indices: Seq[Indice], stationId: Double,
                    existingOp: Option[CompleteOperation])
                   (implicit c: Connection): (Int, Int) = {
    val existingIndices = if(existingOp.isDefined && indices.nonEmpty)
      IndicesDao.getOperationIndicesWC(stationId, existingOp.get.operation.id)
    else
      Nil

    // Same guard as for measures: an empty list would not match the two-sum pattern.
    if(indices.isEmpty)
      (0, 0)
    else {
      indices.map { ind => {
        existingIndices.find(ind2 => ind.parameter.map(_.toInt) == ind2.parameter.map(_.toInt)) match {
          case None =>
            // The id is read again before each insert, so inserts in one call get increasing ids.
            val newId = SQL"select coalesce(max(id), 0) + 1 from qualitometres_operations_resultats".as(scalar[Long].single)
            SQL"""
             INSERT INTO qualitometres_operations_resultats
              (id, codequalitometre, codeoperation, indice, codeparametre, codeunite, resultat,
              codeaccreditation, coderemarque, codeagrement, commentaire, codequalification)
              VALUES($newId, $stationId, ${ind.operationId}, ${ind.indice}, ${ind.parameter}, ${ind.unit}, ${ind.result},
              ${ind.accreditation}, ${ind.remarkCode}, ${ind.approvalCode}, ${ind.comment}, ${ind.codequalification})
            """.executeUpdate()
            (1, 0)
          case Some(ind2) =>
            // Rows are updated by the station, the existing index's operation and its parameter
            // code.
            SQL"""
            UPDATE qualitometres_operations_resultats
            SET indice=${ind.indice}, codeunite=${ind.unit}, resultat=${ind.result},
            codeaccreditation=${ind.accreditation}, coderemarque=${ind.remarkCode}, codeagrement=${ind.approvalCode},
            commentaire=${ind.comment}, codequalification=${ind.codequalification}
            WHERE codequalitometre=$stationId AND codeoperation = ${ind2.operationId} AND codeparametre = ${ind2.parameter}
            """.executeUpdate()
            (0, 1)
        }
      }}.transpose.map(_.sum) match {
        case Seq(inserted, updated) =>
          (inserted, updated)
      }
    }
  }

}
