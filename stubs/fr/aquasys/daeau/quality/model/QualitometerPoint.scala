// Stand-in for the maker's library (fr.aquasys), which is not served: a sampling point of a quality station.
package fr.aquasys.daeau.quality.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class QualitometerPoint(id: Double = 0, code: Option[String] = None, name: Option[String] = None, x: Option[Double] = None,
                             y: Option[Double] = None, xDownstream: Option[Double] = None, yDownstream: Option[Double] = None,
                             support: Option[Double] = None, width_channel: Option[Double] = None)

object QualitometerPoint {
  implicit val format: Format[QualitometerPoint] = Jsonx.formatCaseClass[QualitometerPoint]
}
