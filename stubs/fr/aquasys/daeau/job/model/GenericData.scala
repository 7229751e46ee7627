// Stand-in for the maker's library (fr.aquasys), which is not served: one measure to import.
package fr.aquasys.daeau.job.model

import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Json, Reads}

case class GenericData(date: DateTime,
                       endDate: DateTime,
                       value: Option[Double],
                       dataType: Int,
                       status: Option[Int] = None,
                       qualification: Option[Int] = None,
                       point: Option[Int] = None)

object GenericData {
  implicit val reads: Reads[GenericData] = Json.reads[GenericData]
}
