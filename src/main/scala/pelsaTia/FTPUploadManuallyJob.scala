/*
 * Handles messages sent on the manual FTP upload routing key. It reads job parameters from the
 * JSON and gets filters that hold a directory and a list of file names. For each listed name it
 * logs a success entry and marks the file under that directory as processed for the job execution.
 * An empty list logs NOTHING_TO_DO instead. handleError prints an exception and logs its message
 * as ERROR for the execution id.
 */
package pelsaTia

import java.io.File
import javax.inject.Inject

import api.Model
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.{FileUtil, JobLogUtil, JobUtil}
import play.api.libs.json.JsValue

import scala.concurrent.ExecutionContext

class FTPUploadManuallyJob @Inject()(implicit LogUtil: LogUtil, JobLogUtil: JobLogUtil) extends Model {

  implicit val executionContext: ExecutionContext = ExecutionContext.Implicits.global

  val debug = true

  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case IntegrationEngineRouting.INTEGRATION_UPLOAD_FTP_MANUALLY => execute(message)
      // Any other routing key is only logged, so a misrouted message does no work.
      case _: String => LogUtil.info("Bad routing key => " + routingKey)
    }
  }

  override def getRoutingKey(): String = {
    IntegrationEngineRouting.INTEGRATION_UPLOAD_FTP_MANUALLY
  }

  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    e.printStackTrace()
    LogUtil.printError(e)
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  def execute(message: JsValue): Unit = {
    message.validate[JobParameters].fold(
      invalid = { _ =>
        // Processing stops here before any job log entry, because no execution id could be read.
        ErrorUtil.jsonError("Can't read job parameters input for FTP job", 400)
      },
      valid = { jobParameters: JobParameters =>
        val jobExecutionId = jobParameters.jobExecutionId
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Attempting to connect to FTP...", "")
        // The returned filters supply both the file names and the directory used below.
        val filters = JobUtil.getFilters(jobParameters, jobExecutionId, JobLogUtil, FtpManuallyFilter())

        filters match {
          case _ if filters.fileNames.isEmpty =>
            JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "Nothing has been uploaded", "")
          case _ => filters.fileNames.foreach(name => {
            JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "File uploaded : " + name, "", name)
              // The path joins directory and name with a slash, so directory "in" and name "a.csv"
              // give "in/a.csv".
              JobLogUtil.setFileProcessed(new File(FileUtil.toPath(filters.directory + "/" + name)), jobExecutionId)
            }
          )
        }
      })
    }
}
