/*
 * Imports a spreadsheet of volume rows, sent as base64 in a job message, into agri_prel_volumes,
 * and separately previews chosen columns as JSON. execute routes the INTEGRATION_PAR key to
 * executePARImport, which validates JobParameters, decodes the file, and then works inside one
 * database transaction. In that transaction it can first clear the survey's earlier volumes, then
 * resolves each row's exploitation and installation codes and updates a matching row or inserts a
 * new one. Progress and warnings go to JobLogUtil under the job execution id. The preview reads
 * its filters straight from the message and never touches the database.
 */
package agri.par

import anorm.SqlParser.scalar
import anorm._
import api.Model
import fr.aquasys.daeau.agri_mobile.links.declaration.volume.{DeclarationVolumes, DeclarationVolumesDao}
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.ErrorUtil.jsonError
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobUtil.getFilters
import fr.aquasys.utils.readFileUtil.ExcelToCSVUtil
import fr.aquasys.utils.JobLogUtil
import javax.inject.Inject
import play.api.db.Database
import play.api.libs.json.{JsError, JsValue, Json}

import scala.collection.immutable.HashMap

/**
 * The constructor parameters LogUtil, JobLogUtil and ExcelToCSVUtil share their names with the
 * imported types, so inside the class those names refer to the injected instances.
 */
class ParController @Inject()(LogUtil: LogUtil,
                              JobLogUtil: JobLogUtil,
                              ExcelToCSVUtil: ExcelToCSVUtil,
                              database: Database,
                              declarationVolumesDao: DeclarationVolumesDao) extends Model {

  /**
   * Only INTEGRATION_PAR starts an import; any other key is logged at info level and the message
   * is dropped.
   */
  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case IntegrationEngineRouting.INTEGRATION_PAR => executePARImport(message, new HashMap[String, Any], "WEB", "JOB_USER")
      case other: String => LogUtil.info("Bad routing key => " + other)
    }
  }

  override def getRoutingKey(): String = IntegrationEngineRouting.INTEGRATION_PAR

  /**
   * Records the exception message as an ERROR state for the given job execution and does not
   * rethrow.
   */
  override def handleError(e : Exception, jobExecutionId : Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  /**
   * On invalid JSON nothing reaches the job log, since no jobExecutionId can be read; the error is
   * only printed and logged.
   */
  def executePARImport(message: JsValue, headers: Map[String, Any], module: String, user: String): Unit = {
    message.validate[JobParameters].fold(
      error => {
        print(error)
        LogUtil.error("Error validate Json :\n" + JsError.toJson(error).toString)
      },
      jobParameters => {
        val jobExecutionId = jobParameters.jobExecutionId
        // The job must carry a user, because calling get on an absent one throws before any file
        // is read.
        val user = jobParameters.user.get
        val filters = getFilters(jobParameters, jobExecutionId, JobLogUtil, new PARFilter())
        // The file is decoded before the transaction opens, so a decoding failure leaves the
        // database untouched.
        val datas = ExcelToCSVUtil.readFileFromBase64(filters.base64data, filters.fileName, filters.params)

        JobLogUtil.log(jobExecutionId, JobState.START_DATA, "Begin integration of file : " + filters.fileName, "")
        // Play's withTransaction commits only if the block ends normally. An exception on any row
        // rolls back every row, including the delete below.
        database.withTransaction { implicit c =>

          // The delete is limited to the filter's survey id, and its rows are removed before any
          // new row is written.
          if(filters.supPreviousIntegration) {
            JobLogUtil.log(jobExecutionId, JobState.INFO, "Suppressing previous volumes", "")
            SQL"delete from agri_prel_volumes where idenquete = ${filters.idSurvey}".executeUpdate()
          }

          var numLine = 0
          // Column positions are 1-based (see LinksColumnPAR), so line(p) reads the cell at index p - 1.
          datas.map(row => (p: Int) => row(p - 1)).map { line =>
            // numLine counts the data rows from 1 and only serves to locate rows in the warnings.
            numLine = numLine + 1
            // singleOpt gives None when no exploitation has this codification, and Anorm makes it
            // fail when more than one does.
            val idExploitation = SQL"select codeexploitation from agri_exploitations where codification = ${line(filters.columnsValues.idUsagerColumn).stringValue}".as(scalar[Long].singleOpt)

            // An unknown exploitation skips only this row and the loop goes on. The logged
            // idExploitation is always None here.
            if (idExploitation.isEmpty) {
              JobLogUtil.log(jobExecutionId, JobState.WARNING, "The exploitation ID doesn't exist (line : "+numLine+") : { idExploitation : " + idExploitation + ", cell : " + line(filters.columnsValues.idUsagerColumn), "")
            }
            else {
              // The same lookup rule applies to installations, matched on identifiant against the
              // withdrawal-point cell.
              val idInstallation = SQL"select codeinstallation from aep_installations where identifiant = ${line(filters.columnsValues.idPointDePrelevementColumn).stringValue}".as(scalar[Long].singleOpt)

              if (idInstallation.isEmpty) {
                JobLogUtil.log(jobExecutionId, JobState.WARNING, "The installation ID doesn't exist (line : "+numLine+") : { idInstallation : " + idInstallation + ", cell : " + line(filters.columnsValues.idPointDePrelevementColumn), "")
              }
              else {
                // The optional columns give None when the filter has no index for them. Volumes
                // and the flow use value, while the two comments use stringValue.
                val askedVolume = filters.columnsValues.volumeDemandeColumn.flatMap(i => line(i).value)
                val attributedVolume = filters.columnsValues.volumeAttribueColumn.flatMap(i => line(i).value)
                val attributionComment = filters.columnsValues.commentaireAttributionColumn.flatMap(i => line(i).stringValue)
                val authorizedVolume = filters.columnsValues.volumeAutoriseColumn.flatMap(i => line(i).value)
                val authorizedComment = filters.columnsValues.commentaireAutorisationColumn.flatMap(i => line(i).stringValue)
                val askedLowWaterVolume = filters.columnsValues.volumeDemandeEtiageColumn.flatMap(i => line(i).value)
                val attributedLowWaterVolume = filters.columnsValues.volumeAttribueEtiageColumn.flatMap(i => line(i).value)
                val authorizedLowWaterVolume = filters.columnsValues.volumeAutoriseEtiageColumn.flatMap(i => line(i).value)
                val authorizedFlow = filters.columnsValues.debitAutorisationColumn.flatMap(i => line(i).value)

                // askYear and idSurvey come from the filters and are the same for every row. The
                // provisional-usage cell is required: if it has no value, get throws and the whole
                // import rolls back.
                val prelVolumes = DeclarationVolumes(idExploitation, idInstallation, Some(filters.askYear), Some(filters.idSurvey.toLong), askedVolume,
                  attributedVolume, attributionComment, filters.loginAttribution, filters.dateAttribution,
                  authorizedVolume, authorizedComment, filters.loginAutorisation, filters.dateAutorisation, authorizedFlow,
                  askedLowWaterVolume, attributedLowWaterVolume, authorizedLowWaterVolume, Some(line(filters.columnsValues.idUsagePreviColumn).value.get.toLong))

                // With supPreviousIntegration set, the count is skipped and every row is inserted.
                // Otherwise the match key is the survey, exploitation, installation and provisional
                // usage.
                val volumesAlreadyExist = !filters.supPreviousIntegration && SQL"select count(*) from agri_prel_volumes where idenquete = ${prelVolumes.idSurvey} and idexploitation = ${prelVolumes.idExploitation} and codeinstallation = ${prelVolumes.idInstallation} and idusageprevi = ${prelVolumes.idProvisionalUsage}".as(scalar[Int].single) > 0
                if (volumesAlreadyExist) {
                  // The update overwrites every volume, comment, login, date and flow column. A
                  // None is bound as null, and a defined date is passed through toDate.
                  SQL"""update agri_prel_volumes set volumedemande=${prelVolumes.askedVolume},
                                                               volumedemandeetiage=${prelVolumes.askedLowWaterVolume},
                                                               volumeattribue=${prelVolumes.attributedVolume},
                                                               volumeattribueetiage=${prelVolumes.attributedLowWaterVolume},
                                                               commentaireattribution=${prelVolumes.attributionComment},
                                                               loginattribution=${prelVolumes.attributionLogin},
                                                               dateattribution=${if (prelVolumes.attributionDate.isDefined) prelVolumes.attributionDate.get.toDate else None},
                                                               volumeautorise=${prelVolumes.authorizedVolume},
                                                               volumeautorisetiage=${prelVolumes.authorizedLowWaterVolume},
                                                               commentaireautorisation=${prelVolumes.authorizedComment},
                                                               loginautorisation=${prelVolumes.authorizedLogin},
                                                               dateautorisation=${if (prelVolumes.authorizedDate.isDefined) prelVolumes.authorizedDate.get.toDate else None},
                                                               debitautorisation=${prelVolumes.authorizedFlow}
                                                           where idenquete = ${prelVolumes.idSurvey} and idexploitation = ${prelVolumes.idExploitation} and codeinstallation = ${prelVolumes.idInstallation} and idusageprevi = ${prelVolumes.idProvisionalUsage}""".executeUpdate()
                } else {
                  // The insert runs for keys not yet present, and for every row when the earlier
                  // volumes were deleted.
                  declarationVolumesDao.insertVolumesWC(prelVolumes)
                }
              }
            }
          }
        }
        // These logs run only after the transaction has committed. If any row throws, neither
        // END_DATA nor SUCCESS is written.
        JobLogUtil.log(jobExecutionId, JobState.END_DATA, "End integration of file : " + filters.fileName, "")
        JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Integration of file : " + filters.fileName + " end with success", "")
      }
    )
  }

  /**
   * The preview validates a PARFilter straight from the message. On failure it returns a JSON
   * error string with status 400 instead of throwing.
   */
  def executePARImportPreview(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[PARFilter].fold(
      error => {
        print(error)
        LogUtil.error("Error validate Json :\n" + JsError.toJson(error).toString)
        jsonError(s"Can't read input params : ${error.toString}", 400)(LogUtil)
      },
      filters => {
        val datas = ExcelToCSVUtil.readFileFromBase64(filters.base64data, filters.fileName, filters.params)

        // Each configured index is used directly, without the p - 1 shift of the import, and the
        // result keeps the order of allColumnsValues.
        val colsOrder = filters.columnsValues.allColumnsValues()
        val transposedDatas = datas.transpose
        // Columns are picked by transposing, indexing and transposing back. For example, rows
        // [[a,b,c],[d,e,f]] with indexes (2,0) become [[c,a],[f,d]]. transpose throws if the rows
        // differ in length.
        val filteredDatas = colsOrder.map(colIdx => transposedDatas(colIdx)).transpose

        // The result is a JSON array of rows, each row an array of the chosen cells.
        Json.toJson(filteredDatas).toString()
      }
    )
  }
}
