// Stand-in for the maker's library (fr.aquasys), which is not served: headers of calls to the back-office (aqua6BO).
package fr.aquasys.utils

object WSUtil {
  /** The APPLICATION_TOKEN environment variable authorizes the calls. */
  def getAqua6BoHeaders: Seq[(String, String)] =
    Seq("Authorization" -> sys.env.getOrElse("APPLICATION_TOKEN", ""), "Content-Type" -> "application/json")
}
