/*
 * Holds one quality recovery record and provides an implicit Play JSON format, so it can be read
 * from and written to JSON.
 */
package quavoTro.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * Every field has a default, so QualityRecovery() gives zeros, an empty substrate and None for
 * each optional recovery value.
 */
case class QualityRecovery(qualitometer : Double = 0d, operation : Double = 0d, id : Double =0d, recovery : Option[Double] = None, typeRecovery : Option[String] = None, substrate : String = "", recoveryShore : Option[Double] = None, recoveryMiddle : Option[Double] = None, recoveryChannel : Option[Double] = None)

object QualityRecovery {
  /**
   * The Jsonx macro builds this at compile time from the case class fields, so adding or renaming
   * a field changes the JSON shape.
   */
  implicit val format: Format[QualityRecovery] = Jsonx.formatCaseClass[QualityRecovery]
}
