/*
 * Carries a base64-encoded file with its name, read settings and column links, plus survey,
 * attribution and authorisation fields, with a Play JSON format.
 */
package agri.par

import fr.aquasys.utils.readFileUtil.ReadFileParams
import fr.aquasys.utils.DateTimeFormatUtil._
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import org.joda.time.DateTime
import play.api.libs.json.Format

case class PARFilter(base64data: String = "", fileName: String = "",
                     params: ReadFileParams = ReadFileParams(), columnsValues: LinksColumnPAR = LinksColumnPAR(),
                     askYear: Int = 0, idSurvey: Int = -1, loginAttribution: Option[String] = None,
                     dateAttribution: Option[DateTime] = None, loginAutorisation: Option[String] = None,
                     dateAutorisation: Option[DateTime] = None, supPreviousIntegration: Boolean = false)

object PARFilter {
  /**
   * The format is derived from all eleven fields, so each field type, including the DateTime
   * options, needs an implicit format in scope.
   */
  implicit val format: Format[PARFilter] = Jsonx.formatCaseClass[PARFilter]
}
