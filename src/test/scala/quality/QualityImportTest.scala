/*
 * Imports one complete quality operation twice through QuavoTroDao.importQuality and checks what
 * the database holds after the second import. The operation helper builds the import,
 * importOperation sends it for station "7"/"ST7" with an optional import mode, and stored flattens
 * the joined operation and sample row, plus aggregates of each related table, into one string.
 * setUp runs before each test, so every test starts from an empty database that holds only the
 * RCS01 network.
 */
import anorm.SqlParser.str
import anorm._
import constant.ImportMode
import fr.aquasys.daeau.quality.chronicAnalysis.AnalysisImport
import fr.aquasys.daeau.quality.model.{EnvironnementalMeasure, Indice, QualitometerOperationList}
import fr.aquasys.daeau.quality.operation.OperationImport
import fr.aquasys.daeau.quality.sample.SampleImport
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}
import quavoTro.itf.QuavoTroDao
import quavoTro.model.{CompleteOperationImport, ImportOptions, QualityRecovery}

class QualityImportTest {
  /**
   * Both imports and the sample use this one date, which the test comment below relies on to make
   * the second import hit the stored operation.
   */
  private val date = new DateTime(2021, 3, 2, 10, 0)

  /** An operation with a sample, an analysis on sampling "L1", an environmental measure, an index, a network and hydrobiology lists. */
  private def operation(comment: String, length: Option[Double], result: Double, taxons: Seq[(String, Double)]) = CompleteOperationImport(
    OperationImport(0, 0, date, length, comment = Some(comment)), Some(SampleImport(0, date, comment = Some("sample"))),
    Seq(AnalysisImport(parameter = Some("1301"), unit = Some("27"), result = Some(result), numSampling = Some(0), refSamplingLabo = Some("L1"))),
    envMeasures = Some(Seq(EnvironnementalMeasure(param = Some("1409"), data = Some(result)))),
    indices = Some(Seq(Indice(parameter = Some("5856"), result = Some(result)))), networks = Some(Seq("RCS01")), isHydrobio = Some(true),
    recoveries = Some(Seq(QualityRecovery(substrate = "S1", recovery = Some(result)))),
    taxons = Some(taxons.map { case (t, a) => QualitometerOperationList(0, 0, 0, taxon = Some(t), enumerationA = Some(a)) }))

  /**
   * With mode None the options carry no import mode, so the first import uses the controller's
   * default.
   */
  private def importOperation(op: CompleteOperationImport, mode: Option[String] = None): Unit =
    TestDb.get[QuavoTroDao].importQuality("7", "ST7", 42, Seq(op), "tester", Some(ImportOptions(importMode = mode)))

  /**
   * The subqueries aggregate whole tables rather than the operation's rows, so they only hold
   * because each test resets the database. concat_ws drops null values, and taxons are ordered by
   * code so the output is deterministic. A single-element list means exactly one
   * operation-and-sample pair exists, with no duplicate.
   */
  private def stored(): List[String] = TestDb.database.withConnection { implicit c =>
    SQL"""SELECT concat_ws(' ', o.codeoperation, o.commentaires, o.longeur, p.numprelevement, p.commentaire,
            (SELECT string_agg(concat_ws(':', numechantillon, referencelabo), ',') FROM prelevements_echantillons),
            (SELECT string_agg(concat_ws(':', numechantillon, codeparametre, resultat), ',') FROM chroniques_analyses),
            (SELECT string_agg(concat_ws(':', parametre, mesure), ',') FROM qualitometres_points_operations_env),
            (SELECT string_agg(concat_ws(':', codeparametre, resultat), ',') FROM qualitometres_operations_resultats),
            (SELECT string_agg(codesandrereseau, ',') FROM qualitometres_points_operations_reseaux),
            (SELECT count(*) FROM lien_qualito_reseaux),
            (SELECT string_agg(concat_ws(':', codesubstrat, recouvrement), ',') FROM qualitometres_operations_rec),
            (SELECT string_agg(concat_ws(':', codetaxon, denombrementa), ',' ORDER BY codetaxon) FROM qualitometres_listes))
          FROM qualitometres_points_operations o JOIN prelevements p ON p.codeoperation = o.codeoperation""".as(str(1).*)
  }

  @BeforeEach
  def setUp(): Unit = {
    // The reset must come before the insert, otherwise it would wipe the network the import's
    // "RCS01" code has to match.
    TestDb.reset()
    TestDb.database.withConnection { implicit c => SQL"INSERT INTO reseaux (codereseau, codesandre) VALUES (3, 'RCS01')".executeUpdate() }
  }

  @Test
  def replaceDataUpdatesTheStoredAnalysesAndReplacesTheLists(): Unit = {
    // Trace: "third" replaces "first"; length stays 100 because the second import gives None; 12.5
    // becomes 30 in every table; the taxon list becomes T1:4 and T2 is dropped. The link count of
    // 1 shows the network was not linked twice.
    importOperation(operation("first", Some(100), 12.5, Seq("T1" -> 1, "T2" -> 2)))
    // The same date is the same operation, a value the import lacks keeps the stored one; REPLACE_DATA updates the
    // stored analyses too, and replaces the hydrobiology lists.
    importOperation(operation("third", None, 30, Seq("T1" -> 4)), Some(ImportMode.REPLACE_DATA))
    assertEquals(List("1 third 100 1 sample 1:L1 1:1301:30 1409:30 5856:30 RCS01 1 S1:30 T1:4"), stored())
    // One success log per import is expected for code ST7.
    assertEquals(2, TestDb.database.withConnection { implicit c =>
      SQL"SELECT valeur FROM job_logs WHERE statut = 'success' AND code = 'ST7'".as(str(1).*) }.size)
  }
}
