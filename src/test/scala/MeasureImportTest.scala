/*
 * Drives the import RPC handler with JSON measure batches for pluviometry, piezometry and
 * hydrometry stations, and checks what lands in each station type's measure table. Each test
 * starts from a schema rebuilt by TestDb.reset. request builds one batch in which each value
 * equals its day of January 2026, so values reads table contents back as day numbers in date
 * order. The tests cover insert counts when a batch overlaps stored dates, the three import modes,
 * and the last-date lookup per station type, data type and point.
 */
import anorm.SqlParser.scalar
import anorm._
import fr.aquasys.utils.StationTypeUtil.PLUVIOMETRY
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}
import play.api.libs.json.Json
import quavoTro.ImportRpcController
import quavoTro.itf.QuavoTroDao

class MeasureImportTest {

  private lazy val handler = TestDb.get[ImportRpcController]

  @BeforeEach
  def reset(): Unit = TestDb.reset()

  /** Measures of type 1 on the given days of January 2026, each valued by its day. */
  private def request(stationType: String, days: Seq[Int], mode: Option[String] = None, point: Option[Int] = None): String = {
    // Start and end dates are the same day, and the value is the day itself, so day 4 is stored as
    // 4.0.
    val measures = days.map(d => Json.obj("date" -> f"2026-01-$d%02d", "endDate" -> f"2026-01-$d%02d", "value" -> d.toDouble,
      "dataType" -> 1, "point" -> point))
    handler.importMeasures(Json.obj("stationId" -> 5, "stationCode" -> "S5", "stationType" -> stationType, "user" -> "admin",
      "jobExecutionId" -> 1, "measures" -> measures, "options" -> mode.map(m => Json.obj("importMode" -> m))), Map.empty, "", "")
  }

  /**
   * The table name is spliced into the SQL with #$ because a table name cannot be a bound
   * parameter; rows come back in date order.
   */
  private def values(table: String): List[Double] = TestDb.database.withConnection { implicit c =>
    SQL"SELECT valeur FROM #$table ORDER BY datemesure".as(scalar[Double].*)
  }

  @Test
  def handlerImportsByStationTypeAndRejectsBadInput(): Unit = {
    assertEquals("""{"insert":3}""", request("pluviometry", Seq(1, 2, 3)))
    // Days 1 to 3 are already stored by the previous call, so only days 4 and 5 count as inserted.
    assertEquals("""{"insert":2}""", request("pluviometry", Seq(1, 2, 3, 4, 5)))
    assertEquals("""{"insert":1}""", request("piezometry", Seq(1)))
    assertEquals("""{"insert":1}""", request("hydrometry", Seq(2)))
    assertEquals(List(1.0, 2.0, 3.0, 4.0, 5.0), values("chroniques_pluvio"))
    assertEquals(List(1.0), values("chroniques_piezo"))
    assertEquals(List(2.0), values("chroniques_hydro"))
    // A body with no station id or measures is answered with a JSON error whose status is 400; it
    // does not throw out of the handler.
    val bad = handler.importMeasures(Json.obj("stationType" -> "pluviometry"), Map.empty, "", "")
    assertEquals(400, (Json.parse(bad) \ "status").as[Int])
  }

  @Test
  def importModesReplaceWhatTheyCover(): Unit = {
    request("pluviometry", Seq(1, 2, 3, 4, 5))
    // replaceData clears the span its batch covers, day 2 to day 4, so day 3 goes too, then
    // inserts days 2 and 4: 1, 2, 4, 5 remain.
    assertEquals("""{"insert":2}""", request("pluviometry", Seq(2, 4), Some("replaceData")))
    assertEquals(List(1.0, 2.0, 4.0, 5.0), values("chroniques_pluvio"))
    // replaceRecentHisto drops every stored measure from its first date on, so days 4 and 5 go and
    // day 3 is inserted.
    assertEquals("""{"insert":1}""", request("pluviometry", Seq(3), Some("replaceRecentHisto")))
    assertEquals(List(1.0, 2.0, 3.0), values("chroniques_pluvio"))
    // replaceHisto drops the whole history, leaving only the new day 9.
    assertEquals("""{"insert":1}""", request("pluviometry", Seq(9), Some("replaceHisto")))
    assertEquals(List(9.0), values("chroniques_pluvio"))
  }

  @Test
  def lastDateIsByStationTypeAndPoint(): Unit = {
    val dao = TestDb.get[QuavoTroDao]
    assertEquals(None, dao.getLastDateByStation(PLUVIOMETRY, 1, 5))
    request("pluviometry", Seq(1, 2))
    // This measure is at point 31, so the lookup without a point still ends on day 2.
    request("pluviometry", Seq(7), point = Some(31))
    assertEquals(Some(new DateTime(2026, 1, 2, 0, 0)), dao.getLastDateByStation(PLUVIOMETRY, 1, 5))
    assertEquals(Some(new DateTime(2026, 1, 7, 0, 0)), dao.getLastDateByStation(PLUVIOMETRY, 1, 5, Some(31)))
    // Data type 2 has no measures, so there is no last date.
    assertEquals(None, dao.getLastDateByStation(PLUVIOMETRY, 2, 5))
  }
}
