/*
 * Holds one micro-sampling record as a case class, with an implicit Play JSON Format so it can be
 * read from and written to JSON.
 */
package quavoTro.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * Every field has a default (0, empty string or None), so MicroSampling() builds a blank record.
 */
case class MicroSampling(
    qualitometer: Double = 0,
    operation: Double = 0,
    id: Double = 0,
    sampleCode: String = "",
    phase: Double = 0,
    substrateCode: String = "",
    secondSubstrateCode: Option[String] = None,
    speedClass: Double = 0,
    waterHeight: Option[Double] = None,
    distanceShore: Option[Double] = None,
    sealing: Option[Double] = None,
    vegetation: Option[String] = None,
    comment: Option[String] = None,
    ombrage: Option[Double] = None,
    sealingType: Option[Double] = None,
    stability: Option[Int] = None,
    materiel: Option[String] = None
)

object MicroSampling {
  /**
   * Derived by play-json-extensions; the imported encoder sets how field names become JSON keys.
   */
  implicit val format: Format[MicroSampling] = Jsonx.formatCaseClass[MicroSampling]

}
