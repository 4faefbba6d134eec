/*
 * Integration tests that start a GreenMail SMTP server and Main's consumers once, then publish
 * JSON to each queue through an RpcClient and inspect the mail that arrives. Requests on the mail
 * queue are fire-and-forget, so those tests check only the mail, while the support and admin calls
 * also check the JSON reply.
 */
import java.nio.file.Files
import javax.mail.internet.{MimeMessage, MimeMultipart}
import com.icegreen.greenmail.util.{GreenMail, ServerSetupTest}
import com.rabbitmq.client.{ConnectionFactory, RpcClient, RpcClientParams}
import org.junit.Assert._
import org.junit.{Before, Test}

object MailTest {
  val smtp = new GreenMail(ServerSetupTest.SMTP)
  smtp.start()
  // Running Main's body registers the consumers before any test publishes.
  Main.main(Array())
  val connection = new ConnectionFactory().newConnection()
}

class MailTest {
  import MailTest._
  /**
   * The closing brace is left off so that each test can append its own fields.
   */
  val head = """{"to":"to@x.org","from":"from@x.org","subject":"Hi","message":"Text""""
  val ok = """{"status":200}"""

  @Before def purge(): Unit = smtp.purgeEmailFromAllMailboxes()

  /**
   * Each client opens a fresh channel, and the 5000 ms timeout bounds stringCall when no reply
   * comes.
   */
  def rpc(queue: String) = new RpcClient(new RpcClientParams().channel(connection.createChannel()).exchange("").routingKey(queue).timeout(5000))

  def received(): MimeMessage = {
    assertTrue(smtp.waitForIncomingEmail(5000, 1))
    smtp.getReceivedMessages.head
  }

  /**
   * Assumes multipart content: the HTML test reads the body at index 0 and the attachment at index
   * 1.
   */
  def part(mail: MimeMessage, index: Int) = mail.getContent.asInstanceOf[MimeMultipart].getBodyPart(index)

  @Test def sendsPlainText(): Unit = {
    rpc("mail").publish(null, (head + "}").getBytes)
    val mail = received()
    val sent = Seq(mail.getFrom.head, mail.getAllRecipients.head, mail.getSubject, mail.getContent).map(_.toString.trim)
    assertEquals(Seq("from@x.org", "to@x.org", "Hi", "Text"), sent)
  }

  @Test def sendsHtmlWithAttachment(): Unit = {
    val file = Files.write(Files.createTempFile("report", ".txt"), "bytes".getBytes)
    rpc("mail").publish(null, s"""$head,"isHtml":true,"attach":"$file"}""".getBytes)
    val mail = received()
    assertEquals("Text", part(mail, 0).getContent)
    assertEquals(file.getFileName.toString, part(mail, 1).getFileName)
    assertArrayEquals(Files.readAllBytes(file), part(mail, 1).getInputStream.readAllBytes)
  }

  @Test def sendsSupportMail(): Unit = {
    val json = head + ""","date":"Monday","url":"a<b","navigator":"Firefox","screen":"1920"}"""
    assertEquals(ok, rpc("mail.support").stringCall(json))
    val mail = received()
    assertEquals("[ Support ] Hi", mail.getSubject)
    Seq("Text", "Monday", "a&lt;b", "Firefox", "1920").foreach(value => assertTrue(part(mail, 0).getContent.toString.contains(value)))
  }

  @Test def sendsAdminMail(): Unit = {
    assertEquals(ok, rpc("mail.admin").stringCall(head + "}"))
    assertTrue(part(received(), 0).getContent.toString.contains("Text"))
  }

  @Test def sendsNothingWhenAFieldLacks(): Unit = {
    val noSender = head.replace("from", "sender") + "}"
    rpc("mail").publish(null, noSender.getBytes)
    assertEquals("""{"error":400}""", rpc("mail.support").stringCall(head + "}"))
    assertEquals("""{"error":400}""", rpc("mail.admin").stringCall(noSender))
    // One second passing with no mail shows that none of the three invalid requests produced any.
    assertFalse(smtp.waitForIncomingEmail(1000, 1))
  }
}
