import anorm.SqlParser.{double, int, str}
import anorm._
import com.sun.net.httpserver.HttpServer
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api._
import play.api.libs.json.{JsNull, JsObject, Json}
import rendalix.radar.MF_RadarController
import TestDb.{logs, query}

/**
 * The SAFRAN and forecasts job against the weather-data stand-in: two cities sharing the grid point 6080_24000.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MF_RadarControllerTest {
  private val (day1, day2) = (new DateTime(2026, 1, 1, 0, 0), new DateTime(2026, 1, 2, 0, 0))
  /**
   * Two forecast runs, at day2 midnight and 12 hours later.
   */
  private val (run1, run2) = (day2, day2.plusHours(12))
  private val pointA = "2.34_48.6" // Alpha in WGS84, rounded as the forecast calls send it
  private var server: HttpServer = _

  @BeforeAll
  def start(): Unit = {
    // [date, rain, etp, etr, temperature, wind, humidity, soil humidity, radiation, drain, runoff, specific humidity, min, max, snow]
    def safran(day: DateTime, snow: Option[Double]) =
      // Values by position follow the comment above: rain 1.5, ETP 0.5, temperature 10, min 5, max
      // 15. Snow is given only on the first day.
      Json.arr(day.getMillis, 1.5, 0.5, 0, 10, 0, 0, 0, 0, JsNull, JsNull, JsNull, 5, 15, snow)
    // Each total becomes [run, run + 6(i+1) hours, total]; for example, forecast(run1, 1, 3, 6)
    // gives leads of +6h, +12h and +18h.
    def forecast(run: DateTime, totals: Double*) = totals.zipWithIndex.map { case (v, i) => Json.arr(run.getMillis, run.plusHours(6 * i + 6).getMillis, v) }
    // City 07010 has points Alpha (6000_24000) and Beta (6080_24000), and 07186 has Beta only, so
    // Beta is shared. Both points get the same two SAFRAN rows. Each seed row gets its seed number
    // appended as a fourth element.
    val data = Json.obj(
      "safranStations" -> Json.obj("07010" -> Seq(Json.obj("x" -> 6000, "y" -> 24000, "name" -> "Alpha"), Json.obj("x" -> 6080, "y" -> 24000, "name" -> "Beta")),
        "07186" -> Seq(Json.obj("x" -> 6080, "y" -> 24000, "name" -> "Beta"))),
      "safranMeasures" -> Json.obj(Seq("6000_24000", "6080_24000").map(_ -> Json.toJsFieldJsValueWrapper(Seq(safran(day1, Some(2)), safran(day2, None)))): _*),
      "arome" -> Json.obj(pointA -> forecast(run1, 1, 3, 6)),
      "ecmwf" -> Json.obj(pointA -> (forecast(run1, 1, 3, 6) ++ forecast(run2, 2, 2, 5))),
      "ecmwfSeeds" -> Json.obj(pointA -> (forecast(run1, 1, 4).map(_ :+ Json.toJson(1)) ++ forecast(run1, 2, 2).map(_ :+ Json.toJson(2)))))
    server = TestDb.weatherStandIn("meteodata.json", data)
  }

  @AfterAll
  def stop(): Unit = server.stop(0)

  @BeforeEach
  def reset(): Unit = TestDb.reset()

  /**
   * Radiation is off, and humidity is absent from this filter.
   */
  private val allTypes = Json.obj("cities" -> Seq("07010", "07186"), "rain" -> true, "etp" -> true, "temperature" -> true,
    "temperatureMin" -> true, "temperatureMax" -> true, "snow" -> true, "radiation" -> false)

  /**
   * The filters object is sent as a JSON string inside a one-element array.
   */
  private def run(jobExecutionId: Long, filters: JsObject): Unit = TestDb.get[MF_RadarController].execute("integration.mf.radar.job",
    Json.obj("jobExecutionId" -> jobExecutionId, "user" -> "admin", "filters" -> Seq(filters.toString)))

  private def measureCount: Int = query("SELECT count(*) AS n FROM chroniques_pluvio", int("n")).head

  @Test
  def cityGridPointsBecomeStationsWithTheirMeasures(): Unit = {
    run(1, allTypes ++ Json.obj("importMode" -> "addLastData", "addECMWFdata" -> true))
    // Two stations, one per distinct grid point, even though Beta appears under both cities.
    assertEquals(List("SAFRAN_6000_24000 SAFRAN Alpha_1", "SAFRAN_6080_24000 SAFRAN Beta_2"),
      query("SELECT code || ' ' || name AS s FROM pluviometres ORDER BY code", str("s")))
    // Minimum and maximum temperatures create no type of their own; they are stored under type 4
    // with points 31 and 32.
    assertEquals(List("1 Pluie", "3 ETP", "4 Température", "5 Neige"), query("SELECT id || ' ' || name AS s FROM datatypes ORDER BY id", str("s")))
    assertEquals(List(31, 31, 32, 32), query("SELECT point FROM points_prelevements WHERE typeid = 4 ORDER BY point", int("point")))
    // Per station: rain, ETP, temperature, min (point 31) and max (point 32) on both days, snow on the first only.
    assertEquals(List("1:-1:2", "3:-1:2", "4:-1:2", "4:31:2", "4:32:2", "5:-1:1").flatMap(Seq.fill(2)(_)), query(
      "SELECT typeid || ':' || coalesce(point, -1) || ':' || count(*) AS s FROM chroniques_pluvio GROUP BY codepluviometre, typeid, point ORDER BY 1",
      str("s")))
    assertEquals("100", logs(1, "progress").last)

    // A forecast run imported again replaces the stored one.
    run(2, allTypes ++ Json.obj("importMode" -> "addLastData", "addECMWFdata" -> true))
    // Only ECMWF is requested, giving 3 rows for run1 and 3 for run2. After the second run the
    // count stays at 6 rather than 12.
    assertEquals(6, query("SELECT count(*) AS n FROM previsions", int("n")).head)
  }

  @Test
  def addLastDataStartsAtTheEarliestLastDate(): Unit = {
    // Returns the coordinate part of each SAFRAN call logged as info, in log order.
    def safranCalls(jobExecutionId: Long) = logs(jobExecutionId, "info").filter(_.contains("SAFRAN/measures")).map(_.split("coords=")(1))
    run(1, allTypes)
    // Without an import mode, neither call carries a startDate.
    assertEquals(List("6000_24000", "6080_24000"), safranCalls(1))

    // Alpha's minimum temperatures lose their last day: Alpha starts again from the first day, Beta from the second.
    TestDb.database.withConnection(implicit c => SQL"""DELETE FROM chroniques_pluvio WHERE point = 31 AND datemesure = ${day2.toDate}
      AND codepluviometre = (SELECT id FROM pluviometres WHERE code = 'SAFRAN_6000_24000')""".executeUpdate())
    run(2, allTypes ++ Json.obj("importMode" -> "addLastData"))
    // Each point starts at the earliest last date over its selected types. For Alpha this is day1,
    // because its point-31 row for day2 was deleted.
    assertEquals(List(s"6000_24000&startDate=${day1.getMillis}", s"6080_24000&startDate=${day2.getMillis}"), safranCalls(2))
    // The total is 11 rows per station (2 each for rain, ETP, temperature, min and max, plus 1 for
    // snow), the same as after the first run. Alpha's re-imported day1 rows therefore did not
    // duplicate.
    assertEquals(22, measureCount)

    // A selected data type without any measure sends the start back to 1950.
    run(3, allTypes ++ Json.obj("importMode" -> "addLastData", "humidity" -> true, "cities" -> Seq("07186")))
    // Humidity is selected but was never stored for Beta, so Beta's request starts in 1950.
    assertEquals(1950, new DateTime(safranCalls(3).head.split("startDate=")(1).toLong).getYear)

    run(4, Json.obj("cities" -> Seq.empty[String]))
    assertEquals(List("No cities selected"), logs(4, "nothing"))
    // Even an empty run logs progress 100, exactly once.
    assertEquals(List("100"), logs(4, "progress"))
  }

  @Test
  def ecmwfRunningTotalsAreStoredAsDifferencesPerRunAndSeed(): Unit = {
    // Only forecasts for 07010 are requested; no measure type is selected.
    run(1, Json.obj("cities" -> Seq("07010"), "rain" -> false, "etp" -> false, "temperature" -> false, "radiation" -> false,
      "addAROMEdata" -> true, "addECMWFdata" -> true, "addECMWFSeedsdata" -> true))
    def values(source: String) = query(s"SELECT valeur FROM previsions WHERE source = '$source' ORDER BY datesimulation, seed, datemesure",
      double("valeur"))
    assertEquals(List(1.0, 3.0, 6.0), values("Météo France Données AROME"))
    // The ECMWF totals 1, 3, 6 give 1, 2, 3 for run1, and 2, 2, 5 give 2, 0, 3 for run2.
    // Differences restart for each run.
    assertEquals(List(1.0, 2.0, 3.0, 2.0, 0.0, 3.0), values("Données ECMWF"))
    // Seed 1's totals 1, 4 give 1, 3, and seed 2's totals 2, 2 give 2, 0. The rows are ordered by
    // seed within the run.
    assertEquals(List(1.0, 3.0, 2.0, 0.0), values("Données ECMWF Seeds"))
  }
}
