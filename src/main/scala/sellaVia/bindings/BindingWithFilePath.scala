/*
 * Holds one file path and converts it to and from Play JSON.
 */
package sellaVia.bindings

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

case class BindingWithFilePath(filePath: String)
object BindingWithFilePath {
  /**
   * Jsonx derives this from the case class field, so the JSON object has a filePath key.
   */
  implicit val format: Format[BindingWithFilePath] = Jsonx.formatCaseClass[BindingWithFilePath]
}
