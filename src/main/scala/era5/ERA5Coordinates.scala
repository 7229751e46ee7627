package era5

import play.api.libs.json.{Format, Json}

/**
 * A grid point of a weather model (SAFRAN: Lambert II étendu, in hectometres) and its name.
 */
case class ERA5Coordinates(x: Double, y: Double, name: String)

object ERA5Coordinates {
  implicit val format: Format[ERA5Coordinates] = Json.format[ERA5Coordinates]
}
