import anorm.SqlParser.{double, int, str}
import anorm._
import com.sun.net.httpserver.HttpServer
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api._
import play.api.libs.json.{JsObject, Json}
import rendalix.obs.MFController
import TestDb.{logs, query}

/**
 * The Météo France observations job against the back-office stand-in: two stations of department 07 and one of 26.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MFControllerTest {
  private val hour = DateTime.now().withTime(DateTime.now().getHourOfDay, 0, 0, 0)
  private val midnight = DateTime.now().withTimeAtStartOfDay()
  private var server: HttpServer = _

  @BeforeAll
  def start(): Unit = {
    def station(code: String, town: String) = Json.obj("code" -> code, "name" -> s"Station $code", "x" -> 4.5, "y" -> 44.7, "townCode" -> town)
    def daysAgo(days: Int, value: Double) = Json.arr(midnight.minusDays(days).getMillis, value, 1)
    val data = Json.obj(
      "stations" -> Seq(station("07001", "07010"), station("07002", "07186"), station("26001", "26198")),
      "measures" -> Json.obj(
        "07001" -> Json.obj("P" -> Seq(daysAgo(10, 1), daysAgo(9, 2)), "T" -> Seq(daysAgo(10, 10.5))),
        "07002" -> Json.obj("P" -> Seq(daysAgo(10, 3))),
        "26001" -> Json.obj("P" -> Seq(daysAgo(800, 4)))),
      // Only the row within the CLIMATO window (midnight three days back to the current hour a day back) is asked for.
      "climatic" -> Json.obj("07001" -> Seq(Json.obj("date" -> hour.minusDays(2).getMillis, "rain" -> 0.5, "temperature" -> 12.0),
        Json.obj("date" -> hour.minusDays(5).getMillis, "rain" -> 9.0))),
      "obs" -> Json.obj("07001" -> Seq(Json.obj("date" -> hour.minusHours(1).getMillis, "rain" -> 0.2, "temperature" -> 13.0))))
    server = TestDb.weatherStandIn("mf-data.json", data)
  }

  @AfterAll
  def stop(): Unit = server.stop(0)

  @BeforeEach
  def reset(): Unit = TestDb.reset()

  private def run(jobExecutionId: Long, filters: JsObject): Unit = TestDb.get[MFController].execute("integration.mf.obs.job",
    Json.obj("jobExecutionId" -> jobExecutionId, "user" -> "admin", "debugMode" -> true,
      "filters" -> Seq((Json.obj("rain" -> true, "rainDt" -> 1, "temperature" -> true, "temperatureDt" -> 2) ++ filters).toString)))

  private def measures(): List[(String, Int, Double, Int)] = query("""SELECT p.code, c.typeid, c.valeur, c.statutmesure
      FROM chroniques_pluvio c JOIN pluviometres p ON p.id = c.codepluviometre ORDER BY p.code, c.typeid, c.datemesure""",
    str("code") ~ int("typeid") ~ double("valeur") ~ int("statutmesure") map { case a ~ b ~ c ~ d => (a, b, c, d) })

  @Test
  def departmentStationsAndTheirMeasuresAreImportedOnce(): Unit = {
    run(1, Json.obj("codeMode" -> "departments", "departmentCodes" -> Seq("07")))
    val expected = List(("07001", 1, 1.0, 2), ("07001", 1, 2.0, 2), ("07001", 1, 0.5, 2), ("07001", 1, 0.2, 1),
      ("07001", 2, 10.5, 2), ("07001", 2, 12.0, 2), ("07001", 2, 13.0, 1), ("07002", 1, 3.0, 2))
    assertEquals(expected, measures())
    val ids = query("SELECT id FROM pluviometres ORDER BY id", int("id"))
    assertEquals(List(ids.mkString(",")), logs(1, "stationIds"))
    assertTrue(logs(1, "success").contains("2 measures imported."))
    assertTrue(logs(1, "warning").contains("API returned 404 cause of station not found in hourly CLIMATO API."))

    run(2, Json.obj("codeMode" -> "departments", "departmentCodes" -> Seq("07")))
    assertEquals(ids, query("SELECT id FROM pluviometres ORDER BY id", int("id")))
    assertEquals(expected, measures())
  }

  @Test
  def lastDatesChooseBetweenBackOfficeAndApiWindows(): Unit = {
    val stationOnly = Json.obj("codeMode" -> "stations", "stationCodes" -> Seq("26001"))
    def calls(jobExecutionId: Long) = logs(jobExecutionId, "info").filter(_.startsWith("Call aqua6bo url")).map(_.split("/data/climatic/")(1))

    // No level-1 measure yet: the back-office is asked from the start; its last one is over a year old, so no API call.
    run(1, stationOnly)
    assertEquals(List("mf/measures?code=26001&typeId=P", "mf/measures?code=26001&typeId=T"), calls(1).drop(1))
    assertEquals(List(("26001", 1, 4.0, 2)), measures())

    // A recent level-1 measure: the back-office is skipped and each API window starts at the later of its last date and its own start.
    val id = query("SELECT id FROM pluviometres", int("id")).head
    TestDb.database.withConnection(implicit c =>
      SQL"INSERT INTO chroniques_pluvio (codepluviometre, typeid, datemesure, valeur, statutmesure) VALUES ($id, 1, ${hour.minusDays(2).toDate}, 1, 2)"
        .executeUpdate())
    run(2, stationOnly)
    assertEquals(List("mf/measures?code=26001&typeId=T", s"mfAPI/climatic?code=26001&startDate=${hour.minusDays(2).getMillis}&endDate=${hour.minusDays(1).getMillis}",
      s"mfAPI/obs?code=26001&startDate=${hour.minusDays(1).getMillis}&endDate=${hour.getMillis}"), calls(2).drop(1))

    // Replacing data goes back to the back-office whatever the last date; an explicit startDate is sent as is.
    run(3, stationOnly ++ Json.obj("importMode" -> "replaceData", "startDate" -> 1000, "temperature" -> false))
    assertEquals("mf/measures?code=26001&typeId=P&startDate=1000", calls(3)(1))
  }
}
