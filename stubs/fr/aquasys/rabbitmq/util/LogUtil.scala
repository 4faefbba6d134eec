// Stand-in for the maker's messaging library: logs to the console.
package fr.aquasys.rabbitmq.util

class LogUtil {
  def info(message: String): Unit = println(s"INFO $message")
  def error(message: String): Unit = System.err.println(s"ERROR $message")
}
