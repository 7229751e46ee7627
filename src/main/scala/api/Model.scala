package api

import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.JsValue

/**
 * A job started by a message from the broker.
 */
trait Model {

  protected val logUtil: LogUtil = new LogUtil

  /**
   * Runs the job for a message received on the given routing key.
   */
  def execute(routingKey: String, message: JsValue): Unit

  /**
   * @return the routing which is associate to the model (a topic pattern)
   */
  def getRoutingKey(): String

  /**
   * Called with an exception thrown by execute and the message's job execution id.
   */
  def handleError(e: Exception, jobExecutionId: Long): Unit
}
