package quavoTro.anorms.quality

import anorm.SqlParser._
import anorm._
import fr.aquasys.daeau.quality.model.QualitometerOperationList
import fr.aquasys.daeau.quality.model.hydrobio.{OperationCover, OperationSample}
import fr.aquasys.daeau.quality.operation.CompleteOperation
import quavoTro.model.CompleteOperationImport

class QualitySqlImports {

  /**
   * Returns (inserted, updated). Each recovery is either inserted under a new index or updates the
   * stored row with the same substrate.
   */
  def importRecoveries(op : CompleteOperationImport, stationId : Double,
                       existingOp : Option[CompleteOperation], replaceData : Boolean = false)
                      (implicit c : java.sql.Connection) : (Int, Int) = {
    // is hydrobio => recoveries
    if(!op.isHydrobio.contains(true))
      // Both None and Some(false) skip hydrobio data and report nothing done.
      return (0,0)

    // Delete if replaceData
    if(replaceData && existingOp.isDefined)
      // Only an existing operation has its rows cleared. The index query below then finds no rows
      // and restarts at 1.
      SQL"""delete from qualitometres_operations_rec where codequalitometre = $stationId and codeoperation = ${op.operation.id}""".executeUpdate()

    // Get max id
    var maxId = SQL"""select coalesce(max(indice::INT), 0) from qualitometres_operations_rec where codequalitometre = $stationId and codeoperation = ${op.operation.id}""".as(scalar[Int].single) + 1

    val existingRecoveries: Seq[OperationCover] =
      // Existing rows are read once, before the loop, so only rows stored before this import can
      // be matched. After a replace delete nothing is loaded, and every recovery is inserted.
      if(existingOp.isDefined && op.recoveries.getOrElse(Seq()).nonEmpty && !replaceData)
        OperationCoverDao.getAllOperation(stationId, existingOp.get.operation.id)
      else
        Seq()

    // This check must stay before the fold below. With no recoveries, transpose returns an empty
    // Seq and the Seq(inserted, updated) pattern throws a MatchError.
    if(op.recoveries.getOrElse(Seq()).isEmpty)
      return (0, 0)

    // one Seq(inserted, updated) per recovery, summed column by column
    val Seq(inserted, updated) =
      // Each recovery yields Seq(inserted, updated), and transpose turns these into two columns
      // that are summed separately. For example, Seq(1,0), Seq(1,0), Seq(0,1) gives Seq(2,1).
      // Counts are one per input item, not the rows reported by executeUpdate.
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
            // The index only advances on insert. With stored indices 1 to 3, the first new row
            // gets 4 and the next gets 5. With no rows, coalesce yields 0 and numbering starts at
            // 1.
            maxId = maxId + 1
            Seq(1,0)
          // Matched on substrate code, and the update uses the same key. Every stored row of this
          // station and operation with that substrate is rewritten.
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
            Seq(0,1)
        }).transpose.map(_.sum)

    (inserted, updated)
  }

  def importMicroSamplings(op : CompleteOperationImport, stationId : Double,
                           existingOp : Option[CompleteOperation], replaceData : Boolean = false)
                          (implicit c : java.sql.Connection) : (Int, Int) = {
    // is hydrobio => micro sampling
    if(!op.isHydrobio.contains(true))
      return (0,0)

    // Delete if replaceData
    if(replaceData && existingOp.isDefined)
      SQL"""delete from qualitometres_operations_prelevements where codequalitometre = $stationId and codeoperation = ${op.operation.id}""".executeUpdate()

    // Get max id
    var maxId = SQL"""select coalesce(max(indice::INT), 0) from qualitometres_operations_prelevements where codequalitometre = $stationId and codeoperation = ${op.operation.id}""".as(scalar[Int].single) + 1

    val existingSamplings : Seq[OperationSample] =
      if(existingOp.isDefined && op.microSamplings.getOrElse(Seq()).nonEmpty && !replaceData)
        OperationSampleDao.getAllOperation(stationId, existingOp.get.operation.id)
      else
        Seq()

    // An empty list would break the two-value pattern after transpose, so this return must come
    // first.
    if(op.microSamplings.getOrElse(Seq()).isEmpty)
      return (0, 0)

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
            // The index is scoped to this station and operation and grows only for inserted
            // samplings.
            maxId = maxId + 1
            Seq(1,0)
          // Matched on sampleCode. The update is keyed on the same code, so the stored sample
          // keeps its index.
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
            Seq(0,1)
        }).transpose.map(_.sum)

    (inserted, updated)
  }


  def importTaxons(op : CompleteOperationImport, stationId : Double,
                  existingOp : Option[CompleteOperation], replaceData : Boolean = false)
                  (implicit c : java.sql.Connection) : (Int, Int) = {

    // is hydrobio => taxons
    if(!op.isHydrobio.contains(true))
      return (0, 0)

    // Delete if replaceData
    if(replaceData && existingOp.isDefined)
      SQL"""delete from qualitometres_listes where codequalitometre = $stationId and codeoperation = ${op.operation.id}""".executeUpdate()

    // Get max id
    var maxId = SQL"""select coalesce(max(codeliste::INT), 0) from qualitometres_listes""".as(scalar[Int].single) + 1

    // Station and operation ids are truncated to Int for this lookup.
    val existingTaxons : Seq[QualitometerOperationList] =
      if(existingOp.isDefined && op.taxons.getOrElse(Seq()).nonEmpty && !replaceData)
        HydrobioDao.getOperationList(stationId.toInt, existingOp.get.operation.id.toInt)
      else
        Seq()

    if(op.taxons.getOrElse(Seq()).isEmpty)
      return (0, 0)

    val Seq(inserted, updated) =
      op.taxons.getOrElse(Seq()).map(t =>
        existingTaxons.find(_.taxon.contains(t.taxon.get)) match {
          case None =>
            // codeliste comes from the maximum over the whole table, not just this station and
            // operation. Each inserted taxon takes its own new codeliste, with indice fixed at 1.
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
            maxId = maxId + 1
            Seq(1,0)
          // Matched on taxon code. The update changes counts, remark and development only, and
          // keeps codeliste.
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
            Seq(0,1)
        }).transpose.map(_.sum)

    (inserted, updated)
  }

}
