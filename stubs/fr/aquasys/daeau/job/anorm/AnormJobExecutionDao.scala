// Stand-in for the maker's library (fr.aquasys), which is not served: job executions in SQL.
package fr.aquasys.daeau.job.anorm

import javax.inject.Inject

import anorm._
import fr.aquasys.daeau.job.itf.{JobExecutionDao, JobFileDao}
import play.api.db.Database

class AnormJobExecutionDao @Inject()(database: Database) extends JobExecutionDao {
  /** Executions left working by a previous run are marked aborted. */
  override def abortAllWorkingJobs(): Int = database.withConnection { implicit c =>
    SQL"""UPDATE job_executions SET statut = 'aborted' WHERE statut = 'working'""".executeUpdate()
  }
}

class AnormJobFileDao extends JobFileDao
