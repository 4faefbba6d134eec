/*
 * Sends email through a courier SMTP mailer built from MAIL_HOST and MAIL_PORT, logging success or
 * failure once delivery finishes.
 */
package utils

import courier._
import fr.aquasys.rabbitmq.util.LogUtil

import scala.concurrent.ExecutionContext.Implicits.global
import scala.util.Properties

object Mail {

  def send(to: String, from: String, subject: String, content: String)(implicit logUtil: LogUtil): Unit = {
    send(to, from, subject, Text(content))
  }

  def send(to: String, from: String, subject: String, content: Content)(implicit logUtil: LogUtil): Unit = {

    // MAIL_PORT falls back to 25; a non-numeric value makes toInt throw before anything is sent.
    val mailer = Mailer(Properties.envOrElse("MAIL_HOST", ""), Properties.envOrElse("MAIL_PORT", "25").toInt)
      .apply()

    // Delivery runs as a Future, so send returns before the outcome is known and never reports it
    // to the caller.
    val f = mailer(Envelope.from(from.addr)
      .to(to.addr)
      .subject(subject)
      .content(content))
    f.onSuccess({ case _ => logUtil.info(s"message delivered to : $to with subject : $subject")})
    f.onFailure({case t => logUtil.error(s"An error has occured: ${t.getMessage}")})
  }

}
