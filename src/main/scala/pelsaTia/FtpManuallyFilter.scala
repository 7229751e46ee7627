/*
 * Pairs a directory with file names and gives the pair an implicit Play JSON format.
 */
package pelsaTia

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class FtpManuallyFilter(directory: String = "", fileNames: Seq[String] = Nil)

object FtpManuallyFilter {
  /**
   * Implicit, so Play JSON's reads and writes find it without passing it explicitly.
   */
  implicit val format: Format[FtpManuallyFilter] = Jsonx.formatCaseClass[FtpManuallyFilter]
}
