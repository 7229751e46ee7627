/*
 * Turns a positional JSON array into a typed measurement record, using the array index of each
 * value to choose its field. Index 0 is parsed as a date with the shared date-time format, indexes
 * 1 to 8 are required numbers, and indexes 9 to 14 become options.
 */
package rendalix.radar

import fr.aquasys.utils.DateTimeFormatUtil
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}

import scala.language.postfixOps

/**
 * The field order must match the array indexes, because the reader passes its tuple to apply by
 * position.
 */
case class MF_SAFRAN_Measure(
    date:DateTime,
    rain:Double,
    etp:Double,
    etr:Double,
    temperature:Double,
    wind:Double,
    humidity:Double,
    soilHumidity:Double,
    radiation:Double,
    drain:Option[Double],
    runoff:Option[Double],
    humiditySpe:Option[Double],
    temperatureMin:Option[Double],
    temperatureMax:Option[Double],
    snow:Option[Double]
)

object MF_SAFRAN_Measure{
  /**
   * For example, a nine-element array gives None for all six optional fields, while a non-numeric
   * value at index 3 fails the whole read.
   */
  implicit val measureRead : Reads[MF_SAFRAN_Measure] = (
    (JsPath \ 0).read[DateTime](DateTimeFormatUtil.datetimeFormat) and
      (JsPath \ 1).read[Double] and
      (JsPath \ 2).read[Double] and
      (JsPath \ 3).read[Double] and
      (JsPath \ 4).read[Double] and
      (JsPath \ 5).read[Double] and
      (JsPath \ 6).read[Double] and
      (JsPath \ 7).read[Double] and
      (JsPath \ 8).read[Double] and
      (JsPath \ 9).readNullable[Double] and
      (JsPath \ 10).readNullable[Double] and
      (JsPath \ 11).readNullable[Double] and
      (JsPath \ 12).readNullable[Double] and
      (JsPath \ 13).readNullable[Double] and
      (JsPath \ 14).readNullable[Double]
    ).tupled.map(MF_SAFRAN_Measure.apply _ tupled)
}
