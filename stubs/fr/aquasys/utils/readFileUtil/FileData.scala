// Stand-in for the maker's library (fr.aquasys), which is not served: one cell of a read file.
package fr.aquasys.utils.readFileUtil

import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Json, Writes}

case class FileData(value: Option[Double] = None, stringValue: Option[String] = None, dateValue: Option[DateTime] = None)

object FileData {
  implicit val writes: Writes[FileData] = Json.writes[FileData]
}
