// Stand-in for the maker's library (fr.aquasys), which is not served: dates written in messages and in SQL text.
package fr.aquasys.utils

import org.joda.time.DateTime

object DateUtil {
  /** The day, as shown in job logs. */
  def getDate(date: DateTime): String = date.toString("dd/MM/yyyy")

  /** A quoted timestamp literal for SQL built as text. */
  def getPostgreDate(date: DateTime): String = "'" + date.toString("yyyy-MM-dd HH:mm:ss") + "'"
}
