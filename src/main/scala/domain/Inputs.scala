/*
 * Case classes for the JSON bodies of mail requests, each with a play-json Reads derived from its
 * fields. The Option fields may be absent, and every other field is required.
 */
package domain

import play.api.libs.json.{Json, Reads}

case class MailInput(to: String, from: String, subject: String, message: String, isHtml: Option[Boolean], attach: Option[String])

object MailInput {
  implicit val reads: Reads[MailInput] = Json.reads[MailInput]
}

case class MailSupportInput(to: String, from: String, subject: String, message: String, date: String, url: String, navigator: String, screen: String)

object MailSupportInput {
  implicit val reads: Reads[MailSupportInput] = Json.reads[MailSupportInput]
}
