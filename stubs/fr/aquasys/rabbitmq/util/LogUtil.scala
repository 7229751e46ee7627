// Stand-in for the maker's library (fr.aquasys), which is not served: the engine's console log.
package fr.aquasys.rabbitmq.util

import javax.inject.Singleton

@Singleton
class LogUtil {
  def info(message: String): Unit = println("[INFO] " + message)

  def error(message: String): Unit = System.err.println("[ERROR] " + message)

  def printError(t: Throwable): Unit = error(t.toString)
}
