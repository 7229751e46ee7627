// Stand-in for the maker's library (fr.aquasys), which is not served: pluviometer storage.
package fr.aquasys.daeau.pluviometry.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import fr.aquasys.daeau.pluviometry.anorm.AnormPluviometerDao
import fr.aquasys.daeau.pluviometry.domain.PluviometerWithLinks
import fr.aquasys.daeau.pluviometry.model.Pluviometer

@ImplementedBy(classOf[AnormPluviometerDao])
trait PluviometerDao {
  def getAll(): Seq[Pluviometer]

  /** @return (rows inserted, new id) */
  def create(pluviometer: PluviometerWithLinks, user: String): (Int, Long)

  def createWC(pluviometer: PluviometerWithLinks, user: String)(implicit c: Connection): (Int, Long)

  def updateWC(pluviometer: PluviometerWithLinks, user: String)(implicit c: Connection): Int
}
