/*
 * Consumes three RabbitMQ queues on one channel to the host named by RABBITMQ_HOST (localhost if
 * unset). Each message body is parsed as JSON and passed to a MailController method, and a String
 * result is sent back to the caller's reply-to queue.
 */
import com.rabbitmq.client.{AMQP, ConnectionFactory, DefaultConsumer, Envelope}
import controllers.MailController
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.{JsValue, Json}

import scala.util.Properties.envOrElse

object Main extends App {
  implicit val logUtil: LogUtil = new LogUtil
  val controller = new MailController
  val factory = new ConnectionFactory
  factory.setHost(envOrElse("RABBITMQ_HOST", "localhost"))
  val channel = factory.newConnection().createChannel()

  def consume(queue: String)(job: JsValue => Any): Unit = {
    channel.queueDeclare(queue, false, false, false, null)
    // With auto-ack the broker treats a message as handled once it is delivered, so a message
    // whose job throws is not redelivered.
    channel.basicConsume(queue, true, new DefaultConsumer(channel) {
      override def handleDelivery(tag: String, envelope: Envelope, props: AMQP.BasicProperties, body: Array[Byte]): Unit =
        job(Json.parse(body)) match {
          case reply: String if props.getReplyTo != null =>
            // Copying the request's correlation id lets an RPC client match this reply to its
            // call.
            val replyProps = new AMQP.BasicProperties.Builder().correlationId(props.getCorrelationId).build
            channel.basicPublish("", props.getReplyTo, replyProps, reply.getBytes)
          case _ =>
        }
    })
  }

  consume("mail")(controller.send)
  consume("mail.support")(controller.sendMailSupport)
  consume("mail.admin")(controller.sendMailAdmin)
}
