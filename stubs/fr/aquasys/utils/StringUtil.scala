// Stand-in for the maker's library (fr.aquasys), which is not served: path strings.
package fr.aquasys.utils

object StringUtil {
  /** Separators become "/" and repeated ones collapse, so "a\\b//c" gives "a/b/c". */
  def getPath(path: String): String = path.replace("\\", "/").replaceAll("/+", "/")
}
