// Stand-in for the maker's library (fr.aquasys), which is not served: a sampling (echantillon) of a sample.
package fr.aquasys.daeau.quality.sampling

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.Format

case class Sampling(idSampling: Double,
                    sampleId: Double,
                    qualitometer: Double,
                    date: Option[DateTime] = None,
                    ref: Option[String] = None,
                    comment: Option[String] = None,
                    refLabo: Option[String] = None,
                    arrivalDate: Option[DateTime] = None) {
  def idSample: Double = sampleId
}

object Sampling {
  implicit val format: Format[Sampling] = Jsonx.formatCaseClass[Sampling]
}
