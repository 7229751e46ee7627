/*
 * Tests the CEMAGREF quality job, which reads field workbooks and tab-separated taxon results from
 * an upload folder into stations, operations, recoveries, micro-samplings, taxon lists, points and
 * contributors. fieldSheet builds a sheet's cells as a map from (row, column) to value; xlsx
 * writes those maps to a workbook, and txt writes result lines. run imports the whole folder and
 * renames processed files, and readSheet feeds one sheet's grid straight to processXls. setUp
 * rebuilds the schema and empties the folder before each test.
 */
import java.io.{File, FileOutputStream, PrintWriter}

import Quality.cemagref.{CEMAGREF_Job, CEMAGREF_Params}
import anorm.SqlParser.{scalar, str}
import anorm._
import fr.aquasys.utils.readFileUtil.FileData
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}
import play.api.libs.json.Json

import scala.util.Using

class CemagrefJobTest {
  private lazy val job = TestDb.get[CEMAGREF_Job]
  private val dir = new File(sys.env("UPLOAD_DIRECTORY"), "cemagref")
  /**
   * Every sheet and result line carries this date, so the stored operation starts on 2021-06-15.
   */
  private val date = new DateTime(2021, 6, 15, 0, 0)

  /** Cells of one row from column B on; null leaves a cell empty. */
  private def row(r: Int, values: Any*): Map[(Int, Int), Any] =
    // Column indexes start at 0, so c + 1 puts the first value in column B; null values are
    // dropped.
    values.zipWithIndex.collect { case (v, c) if v != null => (r, c + 1) -> v }.toMap

  /**
   * A field sheet as processXls reads it: station, operation, point and contributor labels from row 21, the SANDRE recovery table, the
   * 12-row micro-sampling table (from column C) and a taxon table (name in C, code in D, counts from E).
   */
  private def fieldSheet(code: String = "06000001", phase: String = "A", taxonHeader: Seq[String] = Seq("A", "B", "C"),
                         taxonRows: Seq[Seq[Any]] = Seq(Seq("Baetis", 364, 5))): Map[(Int, Int), Any] =
    // With code null, both the station code header and its value are empty, which makes the
    // importer warn and skip the sheet.
    row(20, if (code == null) null else "CODE_STATION", "STATION", "CODE_INSEE", "COMMUNE", "RESEAU", "COURS_D_EAU") ++
      row(21, code, "Station 1", "01001", "Ville", "RCS01", "Rivière") ++
      row(22, "LONGITUDE_X", "LATITUDE_Y", "ALTITUDE") ++ row(23, 5.1, 45.2, 230d) ++
      row(24, "DATE", "LONGUEUR", "LARGEUR_MOYENNE", "CODE_OPERATION") ++ row(25, date, 100d, 8.5, "OP1") ++
      row(26, "CODE_POINT", "COORD_X_OP", "COORD_Y_OP", "CODE_PRODUCTEUR", "NOM_PRODUCTEUR", "CODE_PRELEV_DETERM", "NOM_PRELEV_DETERM") ++
      row(27, "PT01", 5.3, 45.4, "PROD1", "Producteur", "DET1", "Déterminateur") ++
      row(30, "SANDRE", "RECOUVREMENT", "DEFINITION") ++
      (1 to 12).flatMap(i => row(30 + i, "S" + i, Map(5 -> 12d, 6 -> "abc").getOrElse(i, if (i <= 4) "X" else null),
        Map(1 -> "D", 2 -> "Marginal représentatif").getOrElse(i, null))) ++
      row(45, null, "CODE_PREL_ELEM", "SUBSTRAT", "CLASSE_VITESSE", "CODE_PHASE") ++
      (1 to 12).flatMap(i => row(45 + i, null, "P" + i, "S1", "N1", if (i == 1) phase else "B")) ++
      row(60, Seq(null, "NOM", "CODE_TAXON") ++ taxonHeader: _*) ++ taxonRows.zipWithIndex.flatMap { case (t, i) => row(61 + i, null +: t: _*) } ++
      Map((70, 0) -> "Fin")

  private def xlsx(name: String, sheets: (String, Map[(Int, Int), Any])*): Unit = {
    val wb = new XSSFWorkbook()
    val dateStyle = wb.createCellStyle()
    dateStyle.setDataFormat(wb.getCreationHelper.createDataFormat().getFormat("dd/mm/yyyy"))
    sheets.foreach { case (sheetName, cells) =>
      val sheet = wb.createSheet(sheetName)
      cells.foreach { case ((r, c), v) =>
        // Cells come from a Map in no fixed order, so an existing row is reused rather than
        // replaced.
        val cell = Option(sheet.getRow(r)).getOrElse(sheet.createRow(r)).createCell(c)
        v match {
          case s: String => cell.setCellValue(s)
          case d: DateTime => cell.setCellValue(d.toDate); cell.setCellStyle(dateStyle)
          // Every other value is written as a number via its text, so 364 becomes 364.0.
          case n => cell.setCellValue(n.toString.toDouble)
        }
      }
    }
    // The workbook is written into the cemagref upload folder that run points the job at.
    Using.resource(new FileOutputStream(new File(dir, name)))(wb.write)
  }

  /** Tab-separated taxon results: station in column 1, date 4, phase 16, taxon 18, name 19, result 20, class 21. */
  private def txt(name: String, results: Seq[(String, String, Double)]): Unit = Using.resource(new PrintWriter(new File(dir, name))) { w =>
    w.println("header")
    results.foreach { case (phase, taxon, result) =>
      // Five fields padded to 16 put the phase at index 16 and the taxon at 18; the result is
      // written as text such as "5.0".
      w.println(Seq("x", "06000001", "", "", "15/06/2021").padTo(16, "").++(Seq(phase, "", taxon, "Taxon " + taxon, result.toString, "3"))
        .mkString("\t"))
    }
  }

  private def query(sql: String): List[String] = TestDb.query(sql, str(1))

  private def run(): Unit = job.execute("integration.cemagref", Json.obj("jobExecutionId" -> 41, "user" -> "tester",
    "filters" -> Seq(Json.obj("directory" -> "cemagref", "renameProcessedFiles" -> true).toString)))

  @BeforeEach
  def setUp(): Unit = {
    TestDb.reset()
    Option(dir.listFiles()).foreach(_.foreach(_.delete()))
    dir.mkdirs()
  }

  @Test
  def importsStationOperationAndTaxonResultsThenUpdatesThem(): Unit = {
    def inputs(): Unit = {
      xlsx("field.xlsx", "Op" -> fieldSheet(), "Notes" -> fieldSheet(code = null))
      // Phases A, B and C' fill counts A, B and C2 of the operation's taxon list.
      txt("results.txt", Seq(("A", "364", 5), ("B", "364", 2), ("C'", "9794", 4)))
    }
    inputs()
    // Phase Z on the first micro-sampling row is rejected; that cell is column F (index 5) of row
    // 47 (index 46), as the error message reports.
    xlsx("bad.xlsx", "Op" -> fieldSheet(code = "06000002", phase = "Z"))
    run()

    // The station with its city, network and taxons; its one operation with 12 recoveries and 12 micro-samplings; the
    // .txt results as the operation's taxon list; its point and contributors, found again by code on the second run.
    val stored = List("06000001 Station 1 Ville RCS01 364,9794", "1 2021-06-15 OP1 12 12", "364 5 2", "9794 4",
      "1 PT01 5.3 45.4 1 2 2 PROD1 Producteur,DET1 Déterminateur")
    def imported() = query("""SELECT concat_ws(' ', q.code, q.nom, c.nom, r.codesandre, (SELECT string_agg(code, ',' ORDER BY code)
        FROM taxons)) FROM qualitometres q JOIN communes c ON c.code = q.codecommune
        JOIN lien_qualito_reseaux l ON l.codequalitometre = q.id JOIN reseaux r ON r.codereseau = l.codereseau""") ++
      query("""SELECT concat_ws(' ', count(*), min(datedebut)::date, min(commentaires), (SELECT count(*) FROM qualitometres_operations_rec),
        (SELECT count(*) FROM qualitometres_operations_prelevements)) FROM qualitometres_points_operations""") ++
      query("SELECT concat_ws(' ', codetaxon, denombrementa, denombrementb, denombrementc2) FROM qualitometres_listes ORDER BY codetaxon") ++
      query("""SELECT concat_ws(' ', o.codepoint, p.code, p.x, p.y, o.codeproducteur, o.codedeterminateur, o.codepreleveur,
        (SELECT string_agg(code || ' ' || name, ',' ORDER BY id) FROM contributeurs)) FROM qualitometres_points_operations o
        JOIN qualitometres_points p ON p.codequalitometre = o.codequalitometre AND p.codepoint = o.codepoint""")
    assertEquals(stored, imported())
    assertEquals(List("Can't read CODESTATION on file/sheet field.xlsx:Notes"), query("SELECT valeur FROM job_logs WHERE statut = 'warning'"))
    assertTrue(query("SELECT valeur FROM job_logs WHERE statut = 'error'").exists(_.contains("CODE_PHASE en F47")))
    assertTrue(query("SELECT valeur FROM job_logs WHERE statut = 'success'").exists(_.contains("inserted")))
    // The timestamp in each rename is blanked out; the rejected bad.xlsx keeps its name.
    assertEquals(List("bad.xlsx", "field.xlsx.DONE", "results.txt.DONE"), dir.list().toList.map(_.replaceAll("\\.\\d+\\.DONE", ".DONE")).sorted)
    assertEquals(List("field.xlsx", "results.txt"), query("SELECT nomfichier FROM job_files GROUP BY nomfichier ORDER BY nomfichier"))

    new File(dir, "bad.xlsx").delete()
    inputs()
    // The same inputs again leave the stored data unchanged, and the job reports an update instead
    // of an insert.
    run()
    assertEquals(stored, imported())
    assertTrue(query("SELECT valeur FROM job_logs WHERE statut = 'success'").exists(_.contains("updated")))
  }

  private def readSheet(cells: Map[(Int, Int), Any]) = {
    // The grid runs from row 0 to the highest row used and covers 30 columns, and every missing
    // cell is an empty FileData.
    val grid = (0 to cells.keys.map(_._1).max).map(r => (0 until 30).map(c => cells.get((r, c)) match {
      case Some(s: String) => FileData(stringValue = Some(s))
      case Some(d: DateTime) => FileData(Some(44362), None, Some(d))
      case Some(n) => FileData(Some(n.toString.toDouble))
      case None => FileData()
    }))
    // processXls runs on the grid alone, without files or a database, and the operation is the
    // fifth element of its result.
    job.processXls(CEMAGREF_Params(), Nil, Nil)(("tester", "sheet"), 41, grid).get._5
  }

  @Test
  def readsRecoveriesFromXMarksAndBothTaxonTableLayouts(): Unit = {
    // Four X marks share 100; a number is kept and other text gives nothing.
    val op = readSheet(fieldSheet())
    // The four X marks share 100, 25 each; 12 is kept, and "abc" and the empty rows give None.
    assertEquals(Seq(25, 25, 25, 25, 12).map(d => Some(d.toDouble)) ++ Seq.fill(7)(None), op.recoveries.get.map(_.recovery))
    // "D" gives type 1 and "Marginal représentatif" type 2; rows without a definition give None.
    assertEquals(Seq(Some("1"), Some("2")) ++ Seq.fill(10)(None), op.recoveries.get.map(_.typeRecovery))
    // V1: A, B, C then P1 to P12; a "P" counts 1 with abundance class 8. Rows come back in reverse order.
    val v1 = readSheet(fieldSheet(taxonRows = Seq(Seq("Baetis", 364, 5, "P", null, 2), Seq("Caenis", "457", 1)))).taxons.get
    // In Baetis's row the "P" in column B counts 1 and sets abundance class 8, and the 2 after the
    // empty C is P1. Caenis's code given as text reads as 457.
    assertEquals(Seq("457 1.0 None None None", "364 5.0 1.0 Some(2.0) Some(8.0)"),
      v1.map(t => s"${t.taxon.get} ${t.enumerationA.get} ${t.enumerationB.map(_.toString).getOrElse("None")} ${t.enumerationP1} ${t.abundanceClass}"))
    // V2: a C' column after C shifts the micro-sampling counts by one.
    val v2 = readSheet(fieldSheet(taxonHeader = Seq("A", "B", "C", "C'"), taxonRows = Seq(Seq("Baetis", 364, 5, null, null, 7, 3)))).taxons.get
    // With C' present, the 7 is C2 and the 3 that follows is P1.
    assertEquals(Seq((Some(7d), Some(3d))), v2.map(t => (t.enumerationC2, t.enumerationP1)))
  }
}
