// Stand-in for the maker's library (fr.aquasys), which is not served: an environmental measure of an operation.
package fr.aquasys.daeau.quality.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.Format

case class EnvironnementalMeasure(operationId: Option[Double] = None, param: Option[String] = None, data: Option[Double] = None,
                                  unit: Option[String] = None, dteMeasure: Option[DateTime] = None, comment: Option[String] = None,
                                  qualification: Option[Int] = None, status: Option[Int] = None, method: Option[Int] = None) {
  def codeOperation: Option[Double] = operationId
}

object EnvironnementalMeasure {
  implicit val format: Format[EnvironnementalMeasure] = Jsonx.formatCaseClass[EnvironnementalMeasure]
}

/** A stored environmental condition (row of qualitometres_points_operations_env). */
case class EnvironmentalCondition(idCondition: Int, parameterCode: Option[String])
