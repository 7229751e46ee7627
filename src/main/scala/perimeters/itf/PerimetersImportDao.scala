/*
 * Declares how imported perimeter owners are checked, removed and added, each call running on a
 * caller-supplied JDBC connection.
 */
package perimeters.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import fr.aquasys.daeau.perimeters.{CompanyOwner, PrivateOwner}
import perimeters.anorm.AnormPerimetersImportDao

/**
 * Without an explicit binding, Guice injects the Anorm implementation.
 */
@ImplementedBy(classOf[AnormPerimetersImportDao])
trait PerimetersImportDao {
  /**
   * The implementation uses owner type 1 for private owners and 0 for company owners.
   */
  def ownerAlreadyAssociatedToGroup(communalAccount: String, cityCode: String, ownerId: Int, ownerType: Int)(implicit c: Connection): Boolean
  def deleteFolderOwners(folderId: Int)(implicit c: Connection): Int
  def addPrivateOwner (communalAccount: String, cityCode: String, owner: PrivateOwner)
                      (implicit c: Connection): Int
  def addCompanyOwner (communalAccount: String, cityCode: String, owner: CompanyOwner)
                       (implicit c: Connection): Int
}
