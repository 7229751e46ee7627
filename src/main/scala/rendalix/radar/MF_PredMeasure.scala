package rendalix.radar

import fr.aquasys.utils.DateTimeFormatUtil
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}
import quavoTro.model.PredMeasure

/**
 * One forecast value: the run (simulationDate), the forecast date and the value.
 */
case class MF_PredMeasure(simulationDate: DateTime, date: DateTime, value: Double) {
  def toPred(stationId: Int, source: String, jobExecutionId: Long, user: String, horizon: Int): PredMeasure =
    PredMeasure(stationId, source, simulationDate, date, value, horizon, jobExecutionId, user)
}

object MF_PredMeasure {
  /**
   * Each measure is a JSON array [simulationDate, date, value].
   */
  val measureRead: Reads[MF_PredMeasure] = (
    (JsPath \ 0).read[DateTime](DateTimeFormatUtil.datetimeFormat) and
      (JsPath \ 1).read[DateTime](DateTimeFormatUtil.datetimeFormat) and
      (JsPath \ 2).read[Double]
    )(MF_PredMeasure.apply _)
}
