/*
 * Exercises the util package on the test database: taxon upserts with their logs, zip extraction
 * and cleanup, piezometry label codes, job parameter and file-name filtering, and authenticated
 * GETs with retries. The implicit execution id 5, debug mode and JobLogUtil defined at the top are
 * what the util calls use to log, and logs reads those entries back. Each test starts from a
 * rebuilt schema, and directory gives a test an emptied folder under UPLOAD_DIRECTORY.
 */
import java.io.{File, FileOutputStream}
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.{ZipEntry, ZipOutputStream}

import anorm.SqlParser.str
import anorm._
import com.sun.net.httpserver.HttpServer
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.daeau.referentials.taxon.itf.TaxonDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}
import play.api.db.Database
import play.api.libs.ws.WSClient
import util.qualito.TaxonUtil
import util.{JobParametersUtil, PiezometryUtils, WSUtil, ZipUtil}
import TestDb.{logs, query}

/**
 * The util package's calls through the program's classes, on the test database.
 */
class UtilTest {
  /**
   * All util logs in these tests go to execution 5, which is what logs(jobExecutionId, …) reads.
   */
  private implicit val jobExecutionId: Long = 5
  private implicit val debugMode: Option[Boolean] = None
  private implicit lazy val jobLogUtil: JobLogUtil = TestDb.get[JobLogUtil]

  /**
   * Empties the folder before creating it, so files from earlier runs cannot change what filters
   * match.
   */
  private def directory(name: String): File = {
    val dir = new File(sys.env("UPLOAD_DIRECTORY"), name)
    Option(dir.listFiles).toSeq.flatten.foreach(_.delete())
    dir.mkdirs()
    dir
  }

  @BeforeEach
  def setUp(): Unit = TestDb.reset()

  @Test
  def taxonsAreInsertedOrRefreshedAndFailuresCounted(): Unit = {
    implicit val logUtil: LogUtil = TestDb.get[LogUtil]
    implicit val taxonDao: TaxonDao = TestDb.get[TaxonDao]
    implicit val db: Database = TestDb.database
    db.withConnection(implicit c => SQL"INSERT INTO taxons (code, nom, statut) VALUES ('T2', 'Old', '0')".executeUpdate())
    // T1 appears twice but is inserted once, and counted once in the info log.
    TaxonUtil.handleTaxons(Seq(("T1", Some("L1"), Some("New")), ("T2", Some("L2"), Some("Renamed")), ("T1", Some("L1"), Some("New"))))
    // The existing T2 keeps its name 'Old' and gets no list, but its status becomes 1 and its
    // update date is set; T1 is stored with its list and name.
    assertEquals(List("T1 L1 New 1 t", "T2  Old 1 t"),
      query("SELECT concat_ws(' ', code, coalesce(liste, ''), nom, statut, datemaj IS NOT NULL) v FROM taxons ORDER BY code", str("v")))
    assertEquals(List("1 Taxon inserted : "), logs(jobExecutionId, JobState.INFO))

    // A code too long for the referential fails alone; the error is logged under its code and counted.
    val long = "X" * 60
    // "T3.0" is stored as code T3, so the ".0" ending is dropped.
    TaxonUtil.handleTaxons(Seq((long, None, None), ("T3.0", None, Some("Third"))))
    assertEquals(List("T1", "T2", "T3"), query("SELECT code FROM taxons ORDER BY code", str("code")))
    assertEquals(List(long), query("SELECT code FROM job_logs WHERE statut = 'error' AND code <> ''", str("code")))
    assertTrue(logs(jobExecutionId, JobState.ERROR).contains("1 Taxon in error (insert or update) : "))

    // The silent variant does the same upserts and logs nothing.
    TaxonUtil.handleParametersNoLog(Seq((long, None, None), ("T4", None, None)))
    assertEquals(4, query("SELECT code FROM taxons", str("code")).size)
    assertEquals(4, query("SELECT valeur FROM job_logs", str("valeur")).size)
  }

  @Test
  def zipsAreExtractedInsideTheirDirectoryThenCleanedUp(): Unit = {
    val dir = directory("zips")
    val zip = new ZipOutputStream(new FileOutputStream(new File(dir, "batch.zip")))
    Seq("data.csv", "../outside.csv", "notes.txt").foreach { name =>
      zip.putNextEntry(new ZipEntry(name)); zip.write(name.getBytes); zip.closeEntry()
    }
    zip.close()

    // Only entries matching *.csv are extracted, and ../outside.csv, which would land outside the
    // folder, is not written anywhere.
    assertTrue(ZipUtil.unzipFiles(dir.getPath, Some("*.csv")))
    assertEquals(List("batch.zip", "data.csv"), dir.list.sorted.toList)
    assertFalse(new File(dir.getParentFile, "outside.csv").exists)
    // The other filter forms: contained text ignoring case, a prefix, pieces in order, then the exact name.
    Seq("*OTE*", "note*", "n*s.*t").foreach { f =>
      ZipUtil.unzipFiles(dir.getPath, Some(f))
      // A true result from delete proves that the filter extracted notes.txt; deleting it also
      // clears the way for the next filter.
      assertTrue(new File(dir, "notes.txt").delete(), f)
    }
    // "note" has no wildcard, so it needs the exact name and notes.txt is not extracted.
    ZipUtil.unzipFiles(dir.getPath, Some("note"))
    assertFalse(new File(dir, "notes.txt").exists)

    // With rename, the extracted files are deleted and the zip becomes batch.zip.<digits>.DONE.
    assertTrue(ZipUtil.deleteFileAfterThreatment(dir.getPath, rename = true))
    assertEquals(1, dir.list.length)
    assertTrue(dir.list.head.matches("batch\\.zip\\.\\d+\\.DONE"))

    assertFalse(ZipUtil.unzipFiles(dir.getPath + "/missing"))
    assertFalse(ZipUtil.deleteFileAfterThreatment(dir.getPath + "/missing", rename = false))
    // Each call on the missing folder returns false and logs one "Directory does not exists"
    // error.
    assertEquals(2, logs(jobExecutionId, JobState.ERROR).count(_.startsWith("Directory does not exists")))
  }

  @Test
  def piezometryLabelsMapToCodesWithTheirFallbacks(): Unit = {
    // Unknown labels fall back to 0 for the obtaining mode, and to 1 for status and qualification;
    // a missing label stays None.
    assertEquals(List(Some(2), Some(1), Some(0), None),
      List(Some("Valeur reconstituée"), Some("Côte mesurée"), Some("autre"), None).map(PiezometryUtils.getObtainingMode))
    assertEquals(List(Some(3), Some(4), Some(1)),
      List("Donnée contrôlée niveau 2", "Donnée interprétée", "autre").map(PiezometryUtils.getStatus))
    assertEquals(List(Some(4), Some(2), Some(1)), List("Non qualifié", "Incorrecte", "autre").map(PiezometryUtils.getQualification))
  }

  @Test
  def jobParametersSelectDataTypesAndFiles(): Unit = {
    def params(dataTypes: String*) = JobParameters(jobExecutionId, dataTypes = Some(dataTypes))
    // Data type names match without regard to case.
    assertTrue(JobParametersUtil.hasDataType(params("StationIntegration"), "stationintegration"))
    assertFalse(JobParametersUtil.hasDataType(JobParameters(jobExecutionId), "stationIntegration"))
    assertEquals((true, true, false), JobParametersUtil.hasDataTypes(params("stationIntegration")))
    assertEquals((false, false, true), JobParametersUtil.hasDataTypes(params("nothing", "replaceHisto")))

    // With no execution id, jobLog writes nothing.
    JobParametersUtil.jobLog(None, JobState.INFO, "unseen", "", "")
    JobParametersUtil.jobLog(Some(jobExecutionId), JobState.INFO, "seen", "", "f.csv")
    assertEquals(List("seen"), logs(jobExecutionId, JobState.INFO))

    val dir = directory("names")
    Seq("data1.csv", "data2.csv.DONE", "DATA3.CSV", "other.txt").foreach(n => new File(dir, n).createNewFile())
    def names(filter: String, dontProcessFilesInLogs: Option[Boolean] = None, manual: Boolean = false) =
      JobParametersUtil.getNameFilesToProcess(dir.getPath, JobParameters(jobExecutionId, isManualImport = Some(manual)),
        Some(filter), dontProcessFilesInLogs, "csv").sorted.toList
    // "*csv*" matches any name containing csv, ignoring case, including the processed
    // data2.csv.DONE.
    assertEquals(List("DATA3.CSV", "data1.csv", "data2.csv.DONE"), names("*csv*"))
    assertEquals(List("data1.csv"), names("data*.csv"))
    assertEquals(List("data1.csv", "data2.csv.DONE"), names("data*"))
    assertEquals(List("DATA3.CSV", "data1.csv", "data2.csv.DONE", "other.txt"), names("*"))
    assertEquals(List("other.txt"), names("other.txt"))
    // A manual import answers a single empty name and does not list the folder.
    assertEquals(List(""), names("*", manual = true))
    jobLogUtil.setFileProcessed(new File(dir, "DATA3.CSV"), jobExecutionId)
    // With dontProcessFilesInLogs, DATA3.CSV, now recorded as processed, is left out and logged as
    // nothing to do.
    assertEquals(List("data1.csv", "data2.csv.DONE"), names("*csv*", Some(true)))
    assertEquals(List("The file has already been processed DATA3.CSV"), logs(jobExecutionId, JobState.NOTHING_TO_DO))

    // This filter form throws, and the failure leaves two error logs.
    assertThrows(classOf[Exception], () => names("a*b*"))
    assertEquals(2, logs(jobExecutionId, JobState.ERROR).size)
    // A missing folder gives one empty name for this filter but nothing for the contains and
    // exact-name forms.
    assertEquals(List(""), JobParametersUtil.getNameFilesToProcess(dir.getPath + "/missing", params(), Some("a*.csv"), None, "csv").toList)
    assertEquals(Nil, Seq("*csv*", "a.csv").flatMap(f => JobParametersUtil.getNameFilesToProcess(dir.getPath + "/missing", params(), Some(f), None, "csv")))
  }

  @Test
  def authenticatedGetsHandleStatusesAndRetryOnFailures(): Unit = {
    implicit val ws: WSClient = TestDb.get[WSClient]
    val calls = new AtomicInteger()
    val server = HttpServer.create(new InetSocketAddress("localhost", 0), 0)
    server.createContext("/", exchange => {
      val n = calls.incrementAndGet()
      val (status, body) = exchange.getRequestURI.getPath match {
        case "/ok" => (200, "[1,2]")
        case "/partial" => (206, "[3]")
        case "/missing" => (404, "")
        case "/broken" => (500, "")
        // Any other path returns non-JSON on the very first call and JSON afterwards, to force one
        // retry.
        case _ => (200, if (n == 1) "<html>" else "[4]")
      }
      // A length of -1 tells the server there is no response body.
      exchange.sendResponseHeaders(status, if (body.isEmpty) -1 else body.length)
      if (body.nonEmpty) exchange.getResponseBody.write(body.getBytes)
      exchange.close()
    })
    server.start()
    val url = s"http://localhost:${server.getAddress.getPort}"
    try {
      // The first answer fails to parse, so the call is retried once: two calls so far.
      assertEquals(Some(Seq(4)), WSUtil.getWithAuth[Seq[Int]](s"$url/flaky"))
      assertEquals(2, calls.get)
      assertEquals(Some(Seq(1, 2)), WSUtil.getWithAuth[Seq[Int]](s"$url/ok"))
      assertEquals(Some(Seq(3)), WSUtil.getWithAuth[Seq[Int]](s"$url/partial"))
      var handled = 0
      // The first handler whose status matches 404 runs its callback once and supplies its value,
      // Some(Nil).
      assertEquals(Some(Nil), WSUtil.getWithAuth[Seq[Int]](s"$url/missing", Seq((523, () => (), None), (404, () => handled += 1, Some(Nil)))))
      assertEquals(1, handled)
      assertEquals(None, WSUtil.getWithAuth[Seq[Int]](s"$url/broken"))
      // 2 + 1 + 1 + 1 + 1 = 6 calls, so the 500 answer is not retried; it just yields None.
      assertEquals(6, calls.get)
    } finally server.stop(0)
  }
}
