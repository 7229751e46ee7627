/*
 * Holds one set of settings: a directory string plus optional flags, integer codes and text
 * fields, with a JSON format in the companion object to read and write it.
 */
package Quality.cemagref

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.{Format => JsonFormat}

/**
 * Every field has a default, so CEMAGREF_Params() gives an empty directory and every option None.
 */
case class CEMAGREF_Params(directory: String = "",
														renameProcessedFiles: Option[Boolean] = None,
														dontProcessFilesInLogs: Option[Boolean] = None,
														importMode: Option[String] = None,
														sampler: Option[Int] = None,
														producer: Option[Int] = None,
														determinator: Option[Int] = None,
														status: Option[Int] = None,
														qualification: Option[Int] = None,
														campaignId: Option[Int] = None,
														seasonality: Option[Int] = None,
														protocol: Option[String] = None,
														analysisMethod: Option[String] = None,
														accreditation: Option[Boolean] = None,
														developpementStatus: Option[Int] = None)

object CEMAGREF_Params {
	/**
	 * Derived by the Jsonx macro, which uses the imported encoder implicit in scope.
	 */
	implicit val format: JsonFormat[CEMAGREF_Params] = Jsonx.formatCaseClass[CEMAGREF_Params]
}
