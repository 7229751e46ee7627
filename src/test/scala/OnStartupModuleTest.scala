/*
 * Checks what the startup module does to a freshly reset database. It seeds a network and
 * scheduled jobs, removes some jobs, leaves job parameters that parse as JSON, and marks
 * executions still 'working' as 'aborted'.
 */
import anorm.SqlParser.{scalar, str}
import anorm._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.Json

class OnStartupModuleTest {

  @Test
  def seedsAnEmptyDatabaseAndAbortsWorkingExecutions(): Unit = {
    TestDb.reset()
    TestDb.database.withConnection { implicit c =>
      // Execution 7 is still working and should be aborted; execution 8 is done and should stay as
      // it is.
      SQL"INSERT INTO job_executions (id, jobid, statut) VALUES (7, -14, 'working'), (8, -14, 'done')".executeUpdate()
      SQL"INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (-4, 'Purge', 'ADMIN', '{}', 'purge')".executeUpdate()
    }
    // A new injector: the module runs once per injector.
    Main.injector().getInstance(classOf[OnStartupModule])

    TestDb.database.withConnection { implicit c =>
      assertEquals(1, SQL"SELECT count(*) FROM reseaux WHERE codereseau = -1000".as(scalar[Int].single))
      assertEquals("Calcul de modèles (lancement programmé)", SQL"SELECT nom FROM jobs WHERE id = -6".as(scalar[String].single))
      // Job -4, inserted just before startup, is removed along with -3 and -5.
      assertEquals(0, SQL"SELECT count(*) FROM jobs WHERE id IN (-3, -4, -5)".as(scalar[Int].single))
      // Each job's parameters are JSON strings a job reads in turn.
      SQL"SELECT parametres FROM jobs".as(str(1).*).foreach(p => (Json.parse(p) \ "parameters").asOpt[Seq[String]].toSeq.flatten.foreach(Json.parse))
      assertEquals(1, SQL"SELECT count(*) FROM jobs WHERE id = -1006".as(scalar[Int].single))
      val schedule = SQL"SELECT planification FROM jobs WHERE id = -12".as(scalar[String].single)
      // The schedule must be a seven-field cron expression with second 0 and wildcards after the
      // hour; any other shape fails this pattern with a MatchError.
      val Array("0", minute, hour, "*", "*", "*", "*") = schedule.split(" ")
      assertTrue((0 to 59).contains(minute.toInt), schedule)
      // The hour must fall in the night window, 20 to 23 or 0 to 6.
      assertTrue(((20 to 23) ++ (0 to 6)).contains(hour.toInt), schedule)
      assertEquals(List("aborted", "done"), SQL"SELECT statut FROM job_executions ORDER BY id".as(str("statut").*))
    }
  }
}
