// Stand-in for the maker's library (fr.aquasys), which is not served: error answers of request handlers.
package fr.aquasys.rabbitmq.util

import play.api.libs.json.Json

object ErrorUtil {
  def jsonError(message: String, status: Int)(implicit logUtil: LogUtil): String = {
    logUtil.error(message)
    Json.obj("error" -> message, "status" -> status).toString()
  }
}
