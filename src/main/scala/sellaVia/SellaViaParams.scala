/*
 * Holds the settings for one file-processing run and lets them be read from and written to JSON
 * through the Format in the companion object.
 */
package sellaVia

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * Input and output both default to the same directory, and None in either flag stays distinct from
 * an explicit false.
 */
case class SellaViaParams(
                                   chainCode: String = "UNKNOWN",
                                   inputDir: String = "DATA",
                                   outputDir: String = "DATA",
                                   filter: String = "*.xlsx",
                                   dontProcessFilesInLogs: Option[Boolean] = None,
                                   renameProcessedFiles: Option[Boolean] = None
                                 )

object SellaViaParams {
  /**
   * The Format is derived from the case class fields at compile time, so renaming a field changes
   * the JSON key it expects.
   */
  implicit val format: Format[SellaViaParams] = Jsonx.formatCaseClass[SellaViaParams]
}
