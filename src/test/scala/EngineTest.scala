/*
 * Tests the running engine end to end. It resets the test database and starts Main on the test
 * injector. A separate client connection then publishes to the "jobs" exchange. Results are
 * awaited in the job_logs and job_files tables, or on a reply queue. The tests cover the FTP
 * upload job, two failing job messages that each reach the error handler in turn, and
 * request-reply answers.
 */
import java.util.UUID
import java.util.concurrent.{ArrayBlockingQueue, TimeUnit}

import anorm.SqlParser.{scalar, str}
import anorm._
import com.rabbitmq.client.{AMQP, Connection, ConnectionFactory, Delivery}
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

/**
 * The running program: jobs and request handlers reached through the broker.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EngineTest {
  private var engine: Connection = _
  private var client: Connection = _

  @BeforeAll
  def start(): Unit = {
    TestDb.reset()
    engine = Main.start(TestDb.injector)
    // The client uses the library's default broker settings, so the engine must reach the same
    // broker and use the exchange "jobs".
    client = new ConnectionFactory().newConnection()
  }

  @AfterAll
  def stop(): Unit = {
    client.close()
    engine.close()
  }

  /**
   * Uses a short-lived channel for each message; null props sends the message without properties.
   */
  private def publish(routingKey: String, body: String, props: AMQP.BasicProperties = null): Unit = {
    val channel = client.createChannel()
    channel.basicPublish("jobs", routingKey, props, body.getBytes("UTF-8"))
    channel.close()
  }

  /**
   * Re-evaluates the by-name value every 200 ms for up to 20 s. When time runs out it returns the
   * last value anyway, so the assertion shows what was found.
   */
  private def await[T](what: => T)(done: T => Boolean): T = {
    val end = System.currentTimeMillis() + 20000
    var value = what
    while (!done(value) && System.currentTimeMillis() < end) { Thread.sleep(200); value = what }
    value
  }

  private def logs(id: Long): List[(String, String)] = TestDb.database.withConnection { implicit c =>
    // Gives the (status, text) pairs of a job execution in insertion order.
    SQL"SELECT statut, valeur FROM job_logs WHERE jobexecutionid = $id ORDER BY id".as((str("statut") ~ str("valeur")).map(anorm.~.unapply(_).get).*)
  }

  @Test
  def ftpUploadMessagesAreHandled(): Unit = {
    val ftp = IntegrationEngineRouting.INTEGRATION_UPLOAD_FTP_MANUALLY
    publish(ftp, """{"user": "admin"}""")
    // An empty file list should only log "nothing".
    publish(ftp, """{"jobExecutionId": 31, "user": "admin", "filters": ["{\"directory\":\"DATA/ftp\",\"fileNames\":[]}"]}""")
    publish(ftp, """{"jobExecutionId": 30, "user": "admin", "filters": ["{\"directory\":\"DATA/ftp\",\"fileNames\":[\"a.csv\",\"b.csv\"]}"]}""")
    // Waits until both files of execution 30 have logged success.
    val done = await(logs(30))(_.count(_._1 == "success") == 2)
    assertEquals(List("success" -> "File uploaded : a.csv", "success" -> "File uploaded : b.csv"), done.filter(_._1 == "success"))
    assertEquals(List("nothing" -> "Nothing has been uploaded"), logs(31).filter(_._1 != "info"))
    TestDb.database.withConnection { implicit c =>
      assertEquals(List("DATA/ftp/a.csv", "DATA/ftp/b.csv"),
        SQL"SELECT chemin FROM job_files WHERE jobexecutionid = 30 ORDER BY chemin".as(scalar[String].*))
      assertEquals(0, SQL"SELECT count(*) FROM job_files WHERE jobexecutionid = 31".as(scalar[Int].single))
    }
  }

  @Test
  def aFailingJobGoesToItsErrorHandlerAndLaterMessagesAreTaken(): Unit = {
    // Both messages go to one queue, which its channel consumes in order, so once 51 has all three
    // entries, 50 has finished too.
    publish(IntegrationEngineRouting.INTEGRATION_PROCESS_FILE_IAEAU, """{"jobExecutionId": 50, "user": "admin",
      | "filters": ["{\"chainCode\":\"NONE\",\"inputDir\":\"in\",\"outputDir\":\"out\",\"filter\":\"*.xlsx\"}"]}""".stripMargin)
    publish(IntegrationEngineRouting.INTEGRATION_PROCESS_FILE_IAEAU, """{"jobExecutionId": 51, "user": "admin",
      | "filters": ["{\"chainCode\":\"NONE\",\"inputDir\":\"in\",\"outputDir\":\"out\",\"filter\":\"*.xlsx\"}"]}""".stripMargin)
    assertEquals(("error", "Error while fetching IAEau bindings"), await(logs(51))(_.size == 3).last)
    assertEquals(("error", "Error while fetching IAEau bindings"), logs(50).last)
  }

  @Test
  def requestReplyAnswersTheHandlersResult(): Unit = {
    val channel = client.createChannel()
    // A server-named queue that receives the answer.
    val replyQueue = channel.queueDeclare().getQueue
    val answers = new ArrayBlockingQueue[Delivery](1)
    // offer never blocks the consumer thread; a second answer would be dropped.
    channel.basicConsume(replyQueue, true, (_: String, d: Delivery) => answers.offer(d), (_: String) => ())
    val correlationId = UUID.randomUUID().toString
    publish(IntegrationEngineRouting.IMPORT_MEASURES,
      """{"stationId": 5, "stationCode": "P5", "stationType": "pluviometry", "user": "admin", "jobExecutionId": 40,
        | "measures": [{"date": "2026-01-01", "endDate": "2026-01-01", "value": 1.5, "dataType": 1},
        |              {"date": "2026-01-02", "endDate": "2026-01-02", "value": 2.5, "dataType": 1}]}""".stripMargin,
      new AMQP.BasicProperties.Builder().replyTo(replyQueue).correlationId(correlationId).build())
    // Returns null if no answer arrives within 20 s, which the next assertion reports.
    val answer = answers.poll(20, TimeUnit.SECONDS)
    assertNotNull(answer)
    assertEquals(correlationId, answer.getProperties.getCorrelationId)
    // Both measures of the request are new, so the handler reports two inserts.
    assertEquals("""{"insert":2}""", new String(answer.getBody, "UTF-8"))
    channel.close()
  }
}
