// Stand-in for the maker's library (fr.aquasys), which is not served: job files (no member is used here).
package fr.aquasys.daeau.job.itf

import com.google.inject.ImplementedBy
import fr.aquasys.daeau.job.anorm.AnormJobFileDao

@ImplementedBy(classOf[AnormJobFileDao])
trait JobFileDao
