/*
 * Builds the program's wiring and starts the job engine. injector binds one PostgreSQL Database
 * and one HTTP WSClient. start builds OnStartupModule first, then opens a single broker
 * connection. For every job class and every request handler it binds a durable queue to a durable
 * topic exchange. Job messages are parsed and passed to execute, and a failure goes to
 * handleError. Handler answers are published back to the request's reply-to queue with its
 * correlation id.
 */
import agri.par.ParController
import akka.actor.ActorSystem
import akka.stream.Materializer
import api.Model
import com.google.inject.{AbstractModule, Guice, Injector}
import com.rabbitmq.client._
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import pelsaTia.FTPUploadManuallyJob
import play.api.db.{Database, Databases}
import play.api.libs.json.{JsValue, Json}
import play.api.libs.ws.WSClient
import play.api.libs.ws.ahc.AhcWSClient
import quavoTro.ImportRpcController
import rendalix.obs.MFController
import rendalix.radar.MF_RadarController
import sellaVia.SellaViaController
import Quality.cemagref.CEMAGREF_Job

import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * Starts the job engine: the program's wiring, the startup seeding, then one queue per job and per
 * request handler on the broker's topic exchange. Settings come from the environment (see README).
 */
object Main {

  /**
   * Returns the environment variable when it is set, else the local default.
   */
  private def setting(name: String, default: String): String = sys.env.getOrElse(name, default)

  /**
   * start builds each class through the injector and gives it its own queue, keyed by its
   * getRoutingKey.
   */
  val jobs: Seq[Class[_ <: Model]] = Seq(classOf[CEMAGREF_Job], classOf[ParController], classOf[FTPUploadManuallyJob],
    classOf[MFController], classOf[MF_RadarController], classOf[SellaViaController])

  def injector(): Injector = Guice.createInjector(new AbstractModule {
    override def configure(): Unit = {
      bind(classOf[Database]).toInstance(Databases("org.postgresql.Driver",
        setting("DATABASE_URL", "jdbc:postgresql://localhost:5432/water"),
        config = Map("username" -> setting("DATABASE_USER", "water"), "password" -> setting("DATABASE_PASSWORD", "water"))))
      // The actor system is used only to give the HTTP client its materializer.
      val system = ActorSystem("ws")
      bind(classOf[WSClient]).toInstance(AhcWSClient()(Materializer(system)))
    }
  })

  /** Request handlers, served with an answer to the request's reply-to queue. */
  def handlers(injector: Injector): Seq[(String, (JsValue, Map[String, Any], String, String) => String)] = Seq(
    IntegrationEngineRouting.IMPORT_MEASURES -> injector.getInstance(classOf[ImportRpcController]).importMeasures,
    IntegrationEngineRouting.PAR_IMPORT_PREVIEW -> injector.getInstance(classOf[ParController]).executePARImportPreview)

  def start(injector: Injector): Connection = {
    // The instance is discarded; it is built before any queue is declared, so its startup work
    // comes before the first consumed message.
    injector.getInstance(classOf[OnStartupModule])
    implicit val logUtil: LogUtil = injector.getInstance(classOf[LogUtil])
    val factory = new ConnectionFactory()
    factory.setHost(setting("RABBITMQ_HOST", "localhost"))
    factory.setPort(setting("RABBITMQ_PORT", "5672").toInt)
    factory.setUsername(setting("RABBITMQ_USER", "guest"))
    factory.setPassword(setting("RABBITMQ_PASSWORD", "guest"))
    val exchange = setting("RABBITMQ_EXCHANGE", "jobs")
    // This one connection is shared; each consume call opens its own channel on it.
    val connection = factory.newConnection()

    // Each call declares the exchange and a durable, non-exclusive, non-auto-delete queue named
    // exchange.routingKey, for example "jobs.a.b" for key "a.b". The routing key may be a topic
    // pattern. With auto-ack, a delivery counts as acknowledged on receipt, so a message whose
    // handling throws is not redelivered.
    def consume(routingKey: String)(handle: (Channel, Delivery) => Unit): Unit = {
      val channel = connection.createChannel()
      channel.exchangeDeclare(exchange, BuiltinExchangeType.TOPIC, true)
      val queue = s"$exchange.$routingKey"
      channel.queueDeclare(queue, true, false, false, null)
      channel.queueBind(queue, exchange, routingKey)
      channel.basicConsume(queue, true, (_: String, delivery: Delivery) => handle(channel, delivery), (_: String) => ())
    }

    jobs.map(injector.getInstance(_)).foreach { job =>
      consume(job.getRoutingKey()) { (_, delivery) =>
        // A body that is not JSON is only logged, because no job execution id can be read from it.
        // A message missing jobExecutionId reaches handleError with 0. execute gets the delivery's
        // actual routing key, which can be narrower than the bound pattern.
        Try(Json.parse(delivery.getBody)).fold(e => logUtil.error("Unreadable job message: " + e.getMessage), message =>
          try job.execute(delivery.getEnvelope.getRoutingKey, message)
          catch { case e: Exception => job.handleError(e, (message \ "jobExecutionId").asOpt[Long].getOrElse(0L)) })
      }
    }
    handlers(injector).foreach { case (routingKey, handler) =>
      consume(routingKey) { (channel, delivery) =>
        val props = delivery.getProperties
        // A message without headers gets an empty map. The module and user headers become their
        // string form, or "" when they are absent.
        val headers = Option(props.getHeaders).map(_.asScala.toMap[String, Any]).getOrElse(Map.empty[String, Any])
        // The parse is inside the try, so a body that is not JSON, like any Exception from the
        // handler, is answered with a 500 JSON error.
        val answer = try handler(Json.parse(delivery.getBody), headers, headers.get("module").fold("")(_.toString),
          headers.get("user").fold("")(_.toString))
        catch { case e: Exception => ErrorUtil.jsonError(e.toString, 500) }
        // Without a reply-to the answer is dropped. The default exchange "" routes by queue name
        // straight to the reply queue.
        Option(props.getReplyTo).foreach { replyTo =>
          channel.basicPublish("", replyTo, new AMQP.BasicProperties.Builder().correlationId(props.getCorrelationId).build(),
            answer.getBytes("UTF-8"))
        }
      }
    }
    logUtil.info(s"Job engine started on exchange $exchange")
    // The connection is returned so that callers such as the tests can close it.
    connection
  }

  def main(args: Array[String]): Unit = start(injector())
}
