// Stand-in for the maker's library (fr.aquasys), which is not served: a file sent to or received from a processing chain.
package fr.aquasys.daeau.iaeau.model

import play.api.libs.json.{Format, Json}

/** bytes: the file's content in base64. */
case class AquasysData(id: Int, name: Option[String] = None, bytes: Option[String] = None)

object AquasysData {
  implicit val format: Format[AquasysData] = Json.format[AquasysData]
}
