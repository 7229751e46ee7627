/*
 * String values of the import modes that ImportOptions.importMode carries; the importers compare
 * them with ==.
 */
package constant

object ImportMode {
  val NOTHING = "nothing"
  val REPLACE_HISTO = "replaceHisto"
  val REPLACE_DATA = "replaceData"
  val REPLACE_RECENT_HISTO = "replaceRecentHisto"
  val ADD_LAST_DATA = "addLastData"
}
