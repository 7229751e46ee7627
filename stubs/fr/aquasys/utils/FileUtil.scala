// Stand-in for the maker's library (fr.aquasys), which is not served: file path helpers.
package fr.aquasys.utils

object FileUtil {
  /**
   * Separators become "/", repeated ones collapse, and the path ends with "/" so that a file name can be appended to it.
   */
  def toPath(path: String): String = {
    val p = StringUtil.getPath(path)
    if (p.endsWith("/")) p else p + "/"
  }
}
