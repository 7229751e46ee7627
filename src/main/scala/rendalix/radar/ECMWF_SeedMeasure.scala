package rendalix.radar

import fr.aquasys.utils.DateTimeFormatUtil
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}
import quavoTro.model.PredMeasure

/**
 * One forecast value of one seed (ensemble member) of an ECMWF run.
 */
case class ECMWF_SeedMeasure(simulationDate: DateTime, date: DateTime, value: Double, seed: Double) {
  def toPred(stationId: Int, source: String, jobExecutionId: Long, user: String, horizon: Int): PredMeasure =
    PredMeasure(stationId, source, simulationDate, date, value, horizon, jobExecutionId, user, Some(seed.toInt))
}

object ECMWF_SeedMeasure {
  /**
   * Each measure is a JSON array [simulationDate, date, value, seed].
   */
  val measureRead: Reads[ECMWF_SeedMeasure] = (
    (JsPath \ 0).read[DateTime](DateTimeFormatUtil.datetimeFormat) and
      (JsPath \ 1).read[DateTime](DateTimeFormatUtil.datetimeFormat) and
      (JsPath \ 2).read[Double] and
      (JsPath \ 3).read[Double]
    )(ECMWF_SeedMeasure.apply _)
}
