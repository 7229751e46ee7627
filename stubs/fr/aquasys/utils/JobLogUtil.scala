// Stand-in for the maker's library (fr.aquasys), which is not served: the job log and processed-file records.
package fr.aquasys.utils

import java.io.File
import javax.inject.Inject

import anorm.SqlParser.scalar
import anorm._
import fr.aquasys.daeau.job.model.JobState
import play.api.db.Database

class JobLogUtil @Inject()(database: Database) {

  def log(jobExecutionId: Long, state: String, message: String, code: String): Unit =
    log(jobExecutionId, state, message, code, "")

  def log(jobExecutionId: Long, state: String, message: String, code: String, fileName: String): Unit =
    database.withConnection { implicit c =>
      SQL"""INSERT INTO job_logs (jobexecutionid, statut, valeur, code, nomfichier)
            VALUES ($jobExecutionId, $state, $message, $code, $fileName)""".executeUpdate()
    }

  /** Logged only in debug mode. */
  def debug(jobExecutionId: Long, message: String, code: String)(implicit debugMode: Option[Boolean]): Unit =
    debug(jobExecutionId, message, code, debugMode = debugMode)

  def debug(jobExecutionId: Long, message: String, code: String, debugMode: Option[Boolean])(implicit d: DummyImplicit): Unit =
    if (debugMode.contains(true)) log(jobExecutionId, JobState.INFO, message, code)

  def setFileProcessed(file: File, jobExecutionId: Long): Unit =
    database.withConnection { implicit c =>
      SQL"""INSERT INTO job_files (jobexecutionid, nomfichier, chemin) VALUES ($jobExecutionId, ${file.getName}, ${file.getPath})"""
        .executeUpdate()
    }

  /**
   * Names of the files processed by this execution or by any execution of the same job.
   */
  def getProcessedFileNames(jobExecutionId: Long): Seq[String] =
    database.withConnection { implicit c =>
      SQL"""SELECT DISTINCT nomfichier FROM job_files WHERE jobexecutionid = $jobExecutionId
            OR jobexecutionid IN (SELECT e.id FROM job_executions e JOIN job_executions cur ON cur.jobid = e.jobid
                                  WHERE cur.id = $jobExecutionId)""".as(scalar[String].*)
    }

  /**
   * Stops the job by throwing when its execution has been aborted.
   */
  def checkExecutionAbort(jobExecutionId: Long): Unit =
    database.withConnection { implicit c =>
      val aborted = SQL"""SELECT count(*) FROM job_executions WHERE id = $jobExecutionId AND statut = 'aborted'"""
        .as(scalar[Int].single) > 0
      if (aborted) throw new Exception(s"Job execution $jobExecutionId aborted")
    }
}
