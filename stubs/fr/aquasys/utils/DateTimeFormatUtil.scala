// Stand-in for the maker's library (fr.aquasys), which is not served: JSON format of dates.
package fr.aquasys.utils

import org.joda.time.DateTime
import play.api.libs.json._

import scala.util.Try

object DateTimeFormatUtil {
  private val patterns = Seq("yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd")

  /**
   * Reads epoch milliseconds or an ISO-8601 / "yyyy-MM-dd HH:mm:ss" / "yyyy-MM-dd" string; writes epoch milliseconds.
   */
  implicit val datetimeFormat: Format[DateTime] = Format(
    {
      case JsNumber(n) => JsSuccess(new DateTime(n.toLong))
      case JsString(s) =>
        (Try(DateTime.parse(s)).toOption +: patterns.map(p => Try(org.joda.time.format.DateTimeFormat.forPattern(p).parseDateTime(s)).toOption))
          .collectFirst { case Some(d) => JsSuccess(d) }.getOrElse(JsError("error.expected.date: " + s))
      case _ => JsError("error.expected.date")
    },
    (d: DateTime) => JsNumber(d.getMillis)
  )
}
