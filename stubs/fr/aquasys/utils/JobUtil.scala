// Stand-in for the maker's library (fr.aquasys), which is not served: reads a job's filters.
package fr.aquasys.utils

import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import play.api.libs.json.{Format, Json}

import scala.util.Try

object JobUtil {

  /**
   * The first entry of the job's filters is a JSON string read into T; without one, default is returned.
   */
  def getFilters[T](jobParameters: JobParameters, jobExecutionId: Long, jobLogUtil: JobLogUtil, default: T,
                    isExport: Boolean = false)(implicit format: Format[T]): T =
    jobParameters.filters.flatMap(_.headOption) match {
      case None => default
      case Some(filter) =>
        Try(Json.parse(filter).as[T](format)).getOrElse {
          jobLogUtil.log(jobExecutionId, JobState.WARNING, "Can't read the job's filters: " + filter, "")
          default
        }
    }

  def getFilters[T](jobParameters: JobParameters, jobExecutionId: Long)(jobLogUtil: JobLogUtil, default: T,
                                                                        isExport: Boolean, format: Format[T])
                    (implicit d: DummyImplicit): T =
    getFilters(jobParameters, jobExecutionId, jobLogUtil, default, isExport)(format)
}
