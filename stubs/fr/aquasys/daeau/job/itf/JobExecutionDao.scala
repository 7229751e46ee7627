// Stand-in for the maker's library (fr.aquasys), which is not served: job executions.
package fr.aquasys.daeau.job.itf

import com.google.inject.ImplementedBy
import fr.aquasys.daeau.job.anorm.AnormJobExecutionDao

@ImplementedBy(classOf[AnormJobExecutionDao])
trait JobExecutionDao {
  def abortAllWorkingJobs(): Int
}
