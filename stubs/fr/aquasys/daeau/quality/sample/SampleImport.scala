// Stand-in for the maker's library (fr.aquasys), which is not served: the sample of an operation to import.
package fr.aquasys.daeau.quality.sample

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.Format

case class SampleImport(id: Double,
                        date: DateTime,
                        comment: Option[String] = None,
                        localization: Option[String] = None,
                        laboInterpretation: Option[String] = None,
                        producerId: Option[Int] = None,
                        producerRef: Option[String] = None,
                        numLabo: Option[String] = None,
                        laboId: Option[Int] = None,
                        refLabo: Option[String] = None,
                        accreditation: Option[String] = None,
                        difficulty: Option[String] = None,
                        fraction: Option[String] = None,
                        methodOfFraction: Option[String] = None,
                        support: Option[String] = None,
                        operator: Option[String] = None,
                        representativeness: Option[String] = None,
                        managerId: Option[Int] = None,
                        operationId: Option[Double] = None,
                        request: Option[String] = None,
                        numoperation: Option[Int] = None) {
  def operation: Option[Double] = operationId

  /** The stored sample keeps its number; each imported value replaces the stored one, an absent one keeps it. */
  def merge(stored: SampleImport): SampleImport = copy(id = stored.id, comment = comment.orElse(stored.comment),
    localization = localization.orElse(stored.localization), laboInterpretation = laboInterpretation.orElse(stored.laboInterpretation),
    producerId = producerId.orElse(stored.producerId), producerRef = producerRef.orElse(stored.producerRef),
    numLabo = numLabo.orElse(stored.numLabo), laboId = laboId.orElse(stored.laboId), refLabo = refLabo.orElse(stored.refLabo),
    accreditation = accreditation.orElse(stored.accreditation), difficulty = difficulty.orElse(stored.difficulty),
    fraction = fraction.orElse(stored.fraction), methodOfFraction = methodOfFraction.orElse(stored.methodOfFraction),
    support = support.orElse(stored.support), operator = operator.orElse(stored.operator),
    representativeness = representativeness.orElse(stored.representativeness), managerId = managerId.orElse(stored.managerId),
    operationId = operationId.orElse(stored.operationId), request = request.orElse(stored.request),
    numoperation = numoperation.orElse(stored.numoperation))
}

object SampleImport {
  implicit val format: Format[SampleImport] = Jsonx.formatCaseClass[SampleImport]
}
