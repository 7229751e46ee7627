/*
 * One hourly Météo France reading, converted into GenericData rows for each of its measured
 * quantities.
 */
package rendalix.obs

import fr.aquasys.daeau.job.model.GenericData
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Json, Reads}

/**
 * One hour of the Météo France API (CLIMATO or OBS): each value may be missing.
 */
case class MFMeasureFull(date: DateTime,
                         rain: Option[Double] = None,
                         temperature: Option[Double] = None,
                         radiation: Option[Double] = None) {

  /**
   * Gives None when the hour has no rain value, so missing hours produce no row.
   */
  def toGenericDataRain(dataType: Int, status: Int): Option[GenericData] = toGenericData(rain, dataType, status)

  def toGenericDataTemperature(dataType: Int, status: Int): Option[GenericData] = toGenericData(temperature, dataType, status)

  def toGenericDataRadiation(dataType: Int, status: Int): Option[GenericData] = toGenericData(radiation, dataType, status)

  private def toGenericData(value: Option[Double], dataType: Int, status: Int): Option[GenericData] =
    // The reading's date serves as both start and end, and the status is always set.
    value.map(v => GenericData(date, date, Some(v), dataType, Some(status)))
}

/**
 * Fields absent from the JSON are read as None.
 */
object MFMeasureFull {
  implicit val reads: Reads[MFMeasureFull] = Json.reads[MFMeasureFull]
}
