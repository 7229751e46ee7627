/*
 * Holds a set of optional on/off switches, an import mode and a city list, and gives them a JSON
 * Format so the whole set can be read from and written to JSON.
 */
package rendalix.radar
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * Every field is an Option, so an unset switch (None) stays distinct from an explicit Some(false).
 * Built in code with no arguments, only rain, etp, temperature and radiation start as Some(true).
 */
case class MF_RadarFilter(
  importMode: Option[String] = None,
  cities: Option[Seq[String]] = None,
  addAROMEdata: Option[Boolean] = None,
  addARPEGEdata: Option[Boolean] = None,
  addECMWFdata: Option[Boolean] = None,
  addECMWFSeedsdata: Option[Boolean] = None,
  rain: Option[Boolean] = Some(true),
  etp: Option[Boolean] = Some(true),
  etr: Option[Boolean] = None,
  temperature: Option[Boolean] = Some(true),
  wind: Option[Boolean] = None,
  humidity: Option[Boolean] = None,
  soilHumidity: Option[Boolean] = None,
  radiation: Option[Boolean] = Some(true),
  drain: Option[Boolean] = None,
  runoff: Option[Boolean] = None,
  humiditySpe: Option[Boolean] = None,
  temperatureMin: Option[Boolean] = None,
  temperatureMax: Option[Boolean] = None,
  snow: Option[Boolean] = None
)

object MF_RadarFilter {
  /**
   * Jsonx derives this Format from the case class fields, so adding or renaming a field changes
   * the JSON keys read and written.
   */
  implicit val format: Format[MF_RadarFilter] = Jsonx.formatCaseClass[MF_RadarFilter]
}
