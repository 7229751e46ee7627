package quavoTro.anorms.quality

import java.sql.Connection

import anorm._
import constant.ImportMode
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.quality.chronicAnalysis.QualityAnalysis
import fr.aquasys.utils.DateUtil
import quavoTro.model.CompleteOperationImport
import org.joda.time.DateTime

import scala.util.Try

class QualitySqlImports {

  import fr.aquasys.daeau.quality.chronicAnalysis.AnalysisImport

  def importAnaList(completeOp : CompleteOperationImport, user : String,
                    stationId : Double, stationCode : String, fileName : String,
                    existingOperationAnas : Seq[QualityAnalysis], importMode: String)
                   (implicit c: Connection, jobExecutionId: Long) : (Int, Int) = {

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

    val foundBadParameter = listAnalyseFiltre.find(a => a.parameter.filter(_.trim.nonEmpty).isEmpty || Try(a.parameter.getOrElse("1").toInt).toOption.isEmpty)
    if (foundBadParameter.isDefined)
      throw new Exception("Bad parameter found on analysis : "  + foundBadParameter.get.parameter.getOrElse("null") + ", on operation " + DateUtil.getDate(completeOp.operation.date))
    if(listAnalyseFiltre.isEmpty) return (0,0)
    val Seq(inserted, updated) = listAnalyseFiltre.zipWithIndex.map({ case (ana, ind) =>
      {
        val existingAna = existingOperationAnas.find((ana2: QualityAnalysis) =>
          ana2.labo == ana.laboId &&
            ana2.localization == ana.localization &&
            ana2.unit == ana.unit &&
            ana2.fraction == ana.fraction &&
            ana2.parameter == ana.parameter &&
            ana2.numSampling == ana.numSampling)
        if (existingAna.isDefined) {
          if(importMode != ImportMode.REPLACE_DATA) {
            Seq(0, 0)
          }
          else {
            val req = "\n                         UPDATE chroniques_analyses SET\n                    dateanalyse = " + ana.analysisDate.map(DateUtil.getPostgreDate).getOrElse("null") + ",\n                    codeparametre = " + ana.parameter.filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") + ",\n                    codeunite = " + ana.unit.filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") + ",\n                    resultat = " + ana.result.getOrElse("null") + ",\n                    coderemarque = " + ana.remark.map(r => if (ana.result.isEmpty) "0" else r).filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") + ",\n                    codelieu = " + ana.localization.filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") + ",\n                    limitequantification = " + ana.lq.getOrElse("null") + ",\n                    limitedetection = " + ana.ld.getOrElse("null") + ",\n                    seuilsaturation = " + ana.saturationThreshold.getOrElse("null") + ",\n                    codequalification = " + ana.qualification.filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") + ",\n                    statutmesure = " + ana.status.filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") + ",\n                    codefraction = " + ana.fraction.filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") + ",\n                    codemethode = " + ana.methodId.map("'" + _ + "'").getOrElse("null") + ",\n                    codelabo = " + ana.laboId.getOrElse("null") + ",\n                    referencelabo = " + ana.refLabo.filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") + ",\n                    numechantillon = " + ana.numSampling.getOrElse("null") + ",\n                    accreditation = " + ana.accreditation.filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") + ",\n                    codedifficulte = " + ana.difficulty.filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") + ",\n                    commentaireanalyse = " + ana.analysisComment.filter(_.trim.nonEmpty).map("'" + _.replace("\'", "") + "'").getOrElse("null") + ",\n                    commentaireresultat = " + ana.resultComment.filter(_.trim.nonEmpty).map("'" + _.replace("\'", "") + "'").getOrElse("null") + ",\n                    incertitudeanalytique = " + ana.analysisDoubt.getOrElse("null") + ",\n                    codesolvant = " + ana.solvent.filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") + ",\n                    methodeextraction = " + ana.extractionMethod.filter(_.trim.nonEmpty).map("'" + _ + "'").getOrElse("null") + ",\n                    rendementextraction = " + ana.extractionEfficiency.getOrElse("null") + ",\n                    volumefiltre = " + ana.filterVolume.getOrElse("null") + ",\n                    coderesponsable = " + ana.managerId.getOrElse("null") + ",\n                    resultatref = " + ana.resultRef.map("'" + _.replace("\'", " ") + "'").getOrElse("null") + ",\n                    jobexecutionid = " + jobExecutionId + ",\n                    datemaj = " + DateUtil.getPostgreDate(new DateTime()) + ",\n                    loginmaj = '" + user + "'\n                    where codequalitometre = " + stationId + " and numanalyse = " + existingAna.get.id + " and numprelevement = " + existingAna.get.sample + " and codeoperation = " + existingAna.get.operation + "\n                       "

            try {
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
          val values = "(\n                   " + stationId + ",\n                  (select nextval('seq_chron_ana') )," +
            "\n                   " + ana.sample +
            ",\n                   " + ana.operation +
            ",\n                   " + ana.analysisDate.map(DateUtil.getPostgreDate).getOrElse(if(ana.localization.contains("1") && ana.analysisDate.isEmpty){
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

          val req = "\n                      INSERT INTO chroniques_analyses (\n                                    codequalitometre,\n                                    numanalyse,\n                                    numprelevement,\n                                    codeoperation,\n                                    dateanalyse,\n                                    codeparametre,\n                                    codeunite,\n                                    resultat,\n                                    coderemarque,\n                                    codelieu,\n                                    limitequantification,\n                                    limitedetection,\n                                    seuilsaturation,\n                                    codequalification,\n                                    statutmesure,\n                                    codefraction,\n                                    codemethode,\n                                    codelabo,\n                                    referencelabo,\n                                    numechantillon,\n                                    accreditation,\n                                    codedifficulte,\n                                    commentaireanalyse,\n                                    commentaireresultat,\n                                    incertitudeanalytique,\n                                    codesolvant,\n                                    methodeextraction,\n                                    rendementextraction,\n                                    volumefiltre,\n                                    coderesponsable,\n                                    resultatref,\n                                    jobexecutionid,\n                                    datecreation,\n                                    datemaj,\n                                    loginmaj\n                                ) VALUES " + values + "\n                      "
          try {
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
}
