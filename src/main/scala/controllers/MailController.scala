/*
 * Turns JSON messages into outgoing mail through Mail.send. Each public send method validates the
 * JSON against MailInput or MailSupportInput and logs validation errors. Valid input gets a plain
 * or HTML body. The support and admin variants first fill an HTML template from the classpath by
 * replacing placeholders, then answer with a small JSON status string: 200 when sent, 400 when
 * parsing fails.
 */
package controllers

import java.io.File

import courier.Multipart
import fr.aquasys.rabbitmq.api.Producer
import domain.{MailSupportInput, MailInput}
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.{Json, JsError, JsValue}
import utils.Mail
import scala.io.Source

import scala.util.Properties.envOrElse
import javax.inject._

@Singleton
class MailController @Inject() ()(implicit logUtil: LogUtil) extends Producer {

  /**
   * Returns Unit, so a parse failure only shows up in the log.
   */
  def send(message: JsValue): Unit = {
    message.validate[MailInput].fold(
      error => {
        logUtil.error(s"Error to parse bookingId :\n${JsError.toJson(error).toString()}")
      },
      mailInput => {
        // A missing isHtml counts as plain text, and only the HTML branch honours attach; a
        // plain-text message drops it.
        if(mailInput.isHtml.getOrElse(false)) {
          val multipart: Multipart = Multipart().html(mailInput.message)

          mailInput.attach match {
            case Some(path) => Mail.send(mailInput.to, mailInput.from, mailInput.subject, multipart.attach(new File(path)))
            case None => Mail.send(mailInput.to, mailInput.from, mailInput.subject, multipart)
          }
        } else {
          Mail.send(mailInput.to, mailInput.from, mailInput.subject, mailInput.message)
        }
      }
    )
  }

  def sendMailSupport(message: JsValue): String = {
    message.validate[MailSupportInput].fold(
      error => {
        logUtil.error(s"Error to parse bookingId :\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      mailInput => {
        val message = getMailContent(mailInput.message, mailInput.date, mailInput.url, mailInput.navigator, mailInput.screen)
        val multipart: Multipart = Multipart().html(message)
        // If MAIL_SUPPORT_OBJECT is "APP", a subject of "Help" is sent as "[ APP ] Help".
        Mail.send(mailInput.to, mailInput.from, "[ " + envOrElse("MAIL_SUPPORT_OBJECT", "") + " ] " + mailInput.subject, multipart)
        Json.obj("status" -> 200).toString()
      }
    )
  }

  def sendMailAdmin(message: JsValue): String = {
    message.validate[MailInput].fold(
      error => {
        logUtil.error(s"Error to parse bookingId :\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      mailInput => {
        val message = getMailContentAdmin(mailInput.message)
        val multipart: Multipart = Multipart().html(message)

        Mail.send(mailInput.to, mailInput.from, mailInput.subject, multipart)
        Json.obj("status" -> 200).toString()
      }
    )
  }

  def getMailContent(content: String, date: String, url: String, navigator: String, screen: String): String = {
    val buffer = Source.fromURL(getClass.getResource("/contact-support.html"))
    // Lines are joined with no separator, so the template's newlines vanish; each placeholder is
    // replaced at every occurrence by the escaped value.
    val mailContent = buffer.getLines.mkString("")
      .replace("{content}", escape(content))
      .replace("{date}", escape(date))
      .replace("{url}", escape(url))
      .replace("{navigator}", escape(navigator))
      .replace("{screen}", escape(screen))
    // mkString has already consumed the whole source, so closing here loses nothing.
    buffer.close
    mailContent
  }

  def getMailContentAdmin(content: String): String = {
    val buffer = Source.fromURL(getClass.getResource("/contact-admin.html"))
    val mailContent = buffer.getLines.mkString("")
      .replace("{content}", content)
    buffer.close
    mailContent
  }

  /**
   * "&" is replaced first so the entities added next are not escaped again, e.g. "<a&b>" becomes
   * "&lt;a&amp;b&gt;".
   */
  def escape(text: String): String = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
