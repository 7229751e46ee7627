// Stand-in for the maker's library (fr.aquasys), which is not served: an index result of an operation.
package fr.aquasys.daeau.quality.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class Indice(operationId: Option[Double] = None, parameter: Option[String] = None, indice: Option[Double] = None,
                  result: Option[Double] = None, unit: Option[String] = None, accreditation: Option[String] = None,
                  remarkCode: Option[String] = None, approvalCode: Option[String] = None, comment: Option[String] = None,
                  codequalification: Option[Int] = None)

object Indice {
  implicit val format: Format[Indice] = Jsonx.formatCaseClass[Indice]
}
