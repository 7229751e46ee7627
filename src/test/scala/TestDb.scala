import java.nio.file.{Files, Paths}

import anorm.SqlParser.str
import anorm._
import com.google.inject.Injector
import com.sun.net.httpserver.HttpServer
import play.api.db.Database
import play.api.libs.json.JsObject
import weather.WeatherStandIn

import scala.reflect.ClassTag

/**
 * The program's wiring against the test database, whose schema is rebuilt from the two schema files.
 */
object TestDb {
  lazy val injector: Injector = Main.injector()

  def get[T](implicit tag: ClassTag[T]): T = injector.getInstance(tag.runtimeClass.asInstanceOf[Class[T]])

  def database: Database = get[Database]

  def reset(): Unit = database.withConnection { implicit c =>
    SQL"DROP SCHEMA public CASCADE".execute()
    SQL"CREATE SCHEMA public".execute()
    Seq("src/main/resources/schema.sql", "stubs/schema.sql").foreach { f =>
      c.createStatement().execute(new String(Files.readAllBytes(Paths.get(f)), "UTF-8"))
    }
  }

  def query[T](sql: String, parser: RowParser[T]): List[T] = database.withConnection(implicit c => SQL(sql).as(parser.*))

  /** The messages a job execution logged in a state, in order. */
  def logs(jobExecutionId: Long, state: String): List[String] =
    query(s"SELECT valeur FROM job_logs WHERE jobexecutionid = $jobExecutionId AND statut = '$state' ORDER BY id", str("valeur"))

  /** The weather stand-in serving this data, written to target/<file>, on the port the tests' AQUA6BO_URL and METEODATA_URL name. */
  def weatherStandIn(file: String, data: JsObject): HttpServer = {
    Files.createDirectories(Paths.get("target"))
    Files.write(Paths.get(s"target/$file"), data.toString.getBytes("UTF-8"))
    WeatherStandIn.start(s"target/$file", 18091)
  }
}
