/*
 * Runs the SellaVia file-processing job with the ZIP chain on .xlsx files in an upload
 * subdirectory, and checks the zipped outputs, the job logs, the file renames and the job_files
 * records. run executes the job with a JSON filter, and count tallies job_logs rows by state.
 * setUp rebuilds the schema and empties both directories, so each run sees only the files that
 * test writes.
 */
import java.io.{ByteArrayInputStream, ByteArrayOutputStream, File}
import java.nio.file.Files
import java.util.zip.ZipInputStream

import anorm.SqlParser.{scalar, str}
import anorm._
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}
import play.api.libs.json.Json
import sellaVia.SellaViaController

class SellaViaControllerTest {
  /**
   * The upload root comes from the UPLOAD_DIRECTORY environment variable, which must be set for
   * the tests to construct.
   */
  private val upload = new File(sys.env("UPLOAD_DIRECTORY"))
  private val (in, out) = (new File(upload, "sv_in"), new File(upload, "sv_out"))

  /**
   * Writes a one-cell workbook named after the file into the input directory and returns its bytes
   * so the zipped copy can be compared.
   */
  private def xlsx(name: String): Array[Byte] = {
    val wb = new XSSFWorkbook()
    wb.createSheet(name).createRow(0).createCell(0).setCellValue(name)
    val bytes = new ByteArrayOutputStream()
    wb.write(bytes)
    Files.write(new File(in, name).toPath, bytes.toByteArray)
    bytes.toByteArray
  }

  private def run(filters: String, jobExecutionId: Long = 9): Unit = TestDb.get[SellaViaController].execute("integration.process.file.iaeau",
    Json.obj("jobExecutionId" -> jobExecutionId, "user" -> "tester", "filters" -> Seq(filters)))

  private def count(state: String): Int = TestDb.database.withConnection { implicit c =>
    SQL"SELECT count(*) FROM job_logs WHERE statut = $state".as(scalar[Int].single)
  }

  @BeforeEach
  def setUp(): Unit = {
    TestDb.reset()
    // listFiles gives null when a directory does not exist yet, hence the Option before mkdirs.
    Seq(in, out).foreach { d => Option(d.listFiles).toSeq.flatten.foreach(_.delete()); d.mkdirs() }
  }

  @Test
  def eachFileComesBackZippedInTheOutputDirectory(): Unit = {
    val contents = Seq("a.xlsx", "b.xlsx").map(n => n -> xlsx(n))
    run("""{"chainCode": "ZIP", "inputDir": "sv_in", "outputDir": "sv_out", "filter": "*.xlsx", "renameProcessedFiles": true}""")

    contents.foreach { case (name, bytes) =>
      // Each input file gives name.zip in the output directory, holding one entry under the
      // original name and with the same bytes.
      val zip = new ZipInputStream(new ByteArrayInputStream(Files.readAllBytes(new File(out, name + ".zip").toPath)))
      assertEquals(name, zip.getNextEntry.getName)
      assertArrayEquals(bytes, zip.readAllBytes())
    }
    assertEquals(2, count("success"))
    // renameProcessedFiles gives both inputs a .DONE suffix, so later "*.xlsx" filters no longer
    // match them.
    assertEquals(2, in.list.count(_.endsWith(".DONE")))
    TestDb.database.withConnection { implicit c =>
      assertEquals(List("a.xlsx", "b.xlsx"), SQL"SELECT nomfichier FROM job_files ORDER BY nomfichier".as(str("nomfichier").*))
    }

    // Without renaming, files already recorded as processed are skipped on the next run, a new execution of the same job.
    xlsx("c.xlsx")
    // Executions 9 and 10 belong to the same job 50, so the second run can see the files recorded
    // by the first.
    TestDb.database.withConnection { implicit c => SQL"INSERT INTO job_executions (id, jobid) VALUES (9, 50), (10, 50)".executeUpdate() }
    val keep = """{"chainCode": "ZIP", "inputDir": "sv_in", "outputDir": "sv_out", "filter": "*.xlsx", "dontProcessFilesInLogs": true}"""
    run(keep)
    // Execution 9 zips c.xlsx, while execution 10 finds it already recorded and logs "nothing":
    // three successes and one nothing in all.
    run(keep, 10)
    assertEquals(3, count("success"))
    assertEquals(1, count("nothing"))

    // A prefix filter takes the names that start with it; a missing input directory has no file to send.
    xlsx("d.xlsx")
    // Only d.xlsx starts with "d", so c.xlsx, still present, is not sent again.
    run("""{"chainCode": "ZIP", "inputDir": "sv_in", "outputDir": "sv_out", "filter": "d*"}""")
    assertEquals(4, count("success"))
    run("""{"chainCode": "ZIP", "inputDir": "missing", "outputDir": "sv_out", "filter": "*xlsx*"}""")
    assertEquals(2, count("nothing"))
  }
}
