package util

import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil

object ErrorUtil {
  /**
   * Writes the error to the engine's log and to the job's log under the given code.
   */
  def error(message: String, exception: Option[Throwable], code: String)
           (implicit logUtil: LogUtil, jobLogUtil: JobLogUtil, jobExecutionId: Long): Unit = {
    logUtil.error(message)
    exception.foreach(logUtil.printError)
    jobLogUtil.log(jobExecutionId, JobState.ERROR, message + exception.map(e => " : " + e.getMessage).getOrElse(""), code)
  }
}
