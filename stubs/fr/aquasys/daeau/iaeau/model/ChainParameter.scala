// Stand-in for the maker's library (fr.aquasys), which is not served: a parameter given to a processing chain run.
package fr.aquasys.daeau.iaeau.model

import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Json, Writes}

case class ChainParameter(id: Int, name: String, value: String, updateDate: DateTime, updateLogin: String)

object ChainParameter {
  implicit val writes: Writes[ChainParameter] = Json.writes[ChainParameter]
}
