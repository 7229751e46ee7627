// Stand-in for the maker's library (fr.aquasys), which is not served: how a file is read into rows of cells.
package fr.aquasys.utils.readFileUtil

import play.api.libs.json.{Format, Json}

/**
 * upperRange: number of columns read per row (default: the widest row). splitChar: index in
 * ExcelToCSVUtil.separators (default 0, ";"); tabSeparated wins over it. sheetName: default the first sheet.
 */
case class ReadFileParams(upperRange: Option[Int] = None,
                          skipHeaders: Option[Boolean] = None,
                          sheetName: Option[String] = None,
                          splitChar: Option[Int] = None,
                          tabSeparated: Option[Boolean] = None)

object ReadFileParams {
  implicit val format: Format[ReadFileParams] = Json.format[ReadFileParams]
}
