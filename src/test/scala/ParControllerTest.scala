/*
 * Tests the PAR integration job, which reads a withdrawal-volume file, either CSV or .xlsx, and
 * writes rows of agri_prel_volumes for survey 9. The same rows build both formats. filter wraps
 * the content as base64 together with the column positions, run executes the job as execution 14,
 * and volumes and logs read the results back. setUp rebuilds the schema and seeds two
 * exploitations and two installations, which the file's codes must match.
 */
import java.io.ByteArrayOutputStream
import java.util.Base64

import agri.par.ParController
import anorm.SqlParser.{scalar, str}
import anorm._
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}
import play.api.libs.json.{JsObject, Json}

class ParControllerTest {
  // In the .xlsx, numbers are numeric cells and strings text cells: a numeric user code and a usage typed as text.
  private val rows = Seq(Seq("codification", "installation", "usage", "asked", "attributed", "comment", "debit"),
    Seq("EXP1", "INST1", 5, 100, 80, "first", 3), Seq("EXPX", "INST1", 5, 300, 0, "", 0), Seq(4321, "INST2", "6", 200, 150, "", 4))
  /**
   * The first row is a header, which the skipHeaders option makes the job pass over.
   */
  private val csv = rows.map(_.mkString(";")).mkString("\n")

  private def xlsx(): Array[Byte] = {
    val wb = new XSSFWorkbook()
    val sheet = wb.createSheet("PAR")
    rows.zipWithIndex.foreach { case (r, i) =>
      val row = sheet.createRow(i)
      r.zipWithIndex.foreach {
        case (n: Int, j) => row.createCell(j).setCellValue(n.toDouble)
        // Empty strings get no cell at all, so the comment stays blank in the workbook.
        case (s: String, j) => if (s.nonEmpty) row.createCell(j).setCellValue(s)
      }
    }
    val out = new ByteArrayOutputStream()
    wb.write(out)
    out.toByteArray
  }

  // Positions are 1-based: codification, installation, usage, asked, attributed, comment, debit.
  private def filter(content: Array[Byte], fileName: String, supPrevious: Boolean = false): JsObject = Json.obj(
    "base64data" -> Base64.getEncoder.encodeToString(content), "fileName" -> fileName, "params" -> Json.obj("skipHeaders" -> true),
    "columnsValues" -> Json.obj("idUsagerColumn" -> 1, "idPointDePrelevementColumn" -> 2, "idUsagePreviColumn" -> 3,
      "volumeDemandeColumn" -> 4, "volumeAttribueColumn" -> 5, "commentaireAttributionColumn" -> 6,
      "debitAutorisationColumn" -> 7),
    "askYear" -> 2024, "idSurvey" -> 9, "loginAttribution" -> "adm", "dateAttribution" -> "2024-03-01", "supPreviousIntegration" -> supPrevious)

  private def run(filters: JsObject): Unit = TestDb.get[ParController].execute("integration.par",
    Json.obj("jobExecutionId" -> 14, "user" -> "tester", "filters" -> Seq(filters.toString)))

  private def volumes(): List[String] = TestDb.database.withConnection { implicit c =>
    SQL"""SELECT concat_ws(' ', idexploitation, codeinstallation, idusageprevi, volumedemande, volumeattribue, commentaireattribution,
          loginattribution, dateattribution::date, debitautorisation) v FROM agri_prel_volumes ORDER BY idexploitation, volumedemande""".as(str("v").*)
  }

  private def logs(state: String): List[String] = TestDb.logs(14, state)

  @BeforeEach
  def setUp(): Unit = {
    TestDb.reset()
    TestDb.database.withConnection { implicit c =>
      SQL"INSERT INTO agri_exploitations (codification) VALUES ('EXP1'), ('4321')".executeUpdate()
      SQL"INSERT INTO aep_installations (identifiant) VALUES ('INST1'), ('INST2')".executeUpdate()
    }
  }

  @Test
  def importInsertsThenUpdatesOrReplacesTheSurveyRows(): Unit = {
    // EXP1 and 4321 resolve to exploitations 1 and 2, and INST1 and INST2 to installations 1 and
    // 2, in seeding order. The text "6" is read as usage 6. The second row has no comment, so that
    // field is missing from its joined text.
    val expected = List("1 1 5 100 80 first adm 2024-03-01 3", "2 2 6 200 150 adm 2024-03-01 4")
    run(filter(csv.getBytes, "par.csv"))
    assertEquals(expected, volumes())
    assertEquals(1, logs("warning").size)
    assertTrue(logs("warning").head.contains("line : 2"), logs("warning").head)
    assertEquals(List("Begin integration of file : par.csv"), logs("startData"))
    assertEquals(List("End integration of file : par.csv"), logs("endData"))
    assertEquals(List("Integration of file : par.csv end with success"), logs("success"))

    // Sent again, the same exploitation, installation and usage update their rows; another survey's row stays.
    TestDb.database.withConnection { implicit c =>
      // This row shares the exploitation, installation and usage of the first line but belongs to
      // survey 8, so the rerun must leave it alone.
      SQL"INSERT INTO agri_prel_volumes (idenquete, idexploitation, codeinstallation, idusageprevi, volumedemande) VALUES (8, 1, 1, 5, 1)".executeUpdate()
    }
    run(filter(csv.replace("100;80", "110;90").getBytes, "par.csv"))
    assertEquals(List("1 1 5 1", "1 1 5 110 90 first adm 2024-03-01 3", expected(1)), volumes())

    // The Excel file gives the same rows; supPreviousIntegration first deletes the survey's rows.
    TestDb.database.withConnection { implicit c =>
      // With supPreviousIntegration, the survey 9 row for exploitation 7 is deleted, while the
      // survey 8 row, shown as "7 2", stays.
      SQL"INSERT INTO agri_prel_volumes (idenquete, idexploitation, volumedemande) VALUES (9, 7, 1), (8, 7, 2)".executeUpdate()
    }
    run(filter(xlsx(), "par.xlsx", supPrevious = true))
    assertEquals(("1 1 5 1" +: expected) :+ "7 2", volumes())
  }

  @Test
  def anErrorOnALineRollsTheWholeFileBack(): Unit = {
    run(filter(csv.getBytes, "par.csv"))
    val before = volumes()
    // An empty provisional usage on the last line fails after the delete and the first line's update.
    val broken = csv.replace("100;80", "1;1").replace("INST2;6", "INST2;")
    // The exception escapes execute, so the test sees the failure directly.
    assertThrows(classOf[NoSuchElementException], () => run(filter(broken.getBytes, "par.csv", supPrevious = true)))
    // Everything, including the delete from supPreviousIntegration, is rolled back to the first
    // run's rows, and no second success is logged.
    assertEquals(before, volumes())
    assertEquals(1, logs("success").size)
  }

  @Test
  def previewAnswersTheConfiguredColumnsInOrder(): Unit = {
    val controller = TestDb.get[ParController]
    // Columns set to -1 are left out. The answer lists the user column (2) and then the
    // asked-volume column (1), in that order, for every row after the header.
    val columns = Json.obj("idUsagerColumn" -> 2, "idPointDePrelevementColumn" -> -1, "idUsagePreviColumn" -> -1, "volumeDemandeColumn" -> 1)
    val answer = Json.parse(controller.executePARImportPreview(filter(xlsx(), "par.xlsx") ++ Json.obj("columnsValues" -> columns),
      Map.empty, "WEB", "tester"))
    // A numeric cell such as 4321 gives both value and stringValue; text cells give only
    // stringValue.
    assertEquals(Json.parse("""[[{"stringValue":"INST1"},{"stringValue":"EXP1"}],[{"stringValue":"INST1"},{"stringValue":"EXPX"}],
      [{"stringValue":"INST2"},{"value":4321,"stringValue":"4321"}]]"""), answer)
    // A non-string file name makes the preview answer a 400 status instead of a table.
    assertEquals(400, (Json.parse(controller.executePARImportPreview(Json.obj("fileName" -> 1), Map.empty, "WEB", "tester")) \ "status").as[Int])
  }
}
