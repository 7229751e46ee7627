// Stand-in for the maker's library (fr.aquasys), which is not served: the parameters of a job message.
package fr.aquasys.daeau.job.model

import play.api.libs.json.{Json, Reads}

/**
 * filters and parameters hold JSON strings, as the jobs' stored parametres show.
 */
case class JobParameters(jobExecutionId: Long,
                         user: Option[String] = None,
                         debugMode: Option[Boolean] = None,
                         dataTypes: Option[Seq[String]] = None,
                         isManualImport: Option[Boolean] = None,
                         filters: Option[Seq[String]] = None,
                         parameters: Option[Seq[String]] = None)

object JobParameters {
  implicit val reads: Reads[JobParameters] = Json.reads[JobParameters]
}
