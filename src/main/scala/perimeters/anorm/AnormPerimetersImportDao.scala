/*
 * Stores imported perimeter owners with Anorm SQL and the injected PerimetersDao, all on the
 * caller's implicit connection. Adding a private or company owner first finds or creates the owner
 * group for a communal account and city code. It then saves the owner in that group and rewrites
 * the group's membership as (owner id, owner type) pairs, type 1 for private owners and 0 for
 * company owners.
 */
package perimeters.anorm

import java.sql.Connection
import javax.inject.Inject

import fr.aquasys.daeau.perimeters.{PerimetersDao, CompanyOwner, OwnerGroup, PrivateOwner}
import perimeters.itf.PerimetersImportDao
import anorm._

class AnormPerimetersImportDao @Inject() (implicit perimetersDao: PerimetersDao) extends PerimetersImportDao {
  override def ownerAlreadyAssociatedToGroup(communalAccount: String, cityCode: String, ownerId: Int, ownerType: Int)(implicit c: Connection): Boolean = {
    // SELECT EXISTS always yields exactly one boolean row, so single is safe even when nothing
    // matches.
    SQL"""select exists(SELECT * FROM aep_captages_dossiers_proprio_group
                    where comptecommunal = $communalAccount
                    and codecommune = $cityCode
                    and idproprietaire = $ownerId
                    and typeproprietaire = $ownerType)""".as(SqlParser.scalar[Boolean].single)
  }

  override def deleteFolderOwners(folderId: Int)(implicit c: Connection): Int = {
    // Returns the number of rows removed; zero when the folder has none.
    SQL"""delete from aep_captages_dossiers_parcelles where iddossier = $folderId""".executeUpdate()
  }

  // Returns the id of the existing owner group, creating one when none exists, along with the current groups
  private def getGroupId(communalAccount: String, cityCode: String)(implicit c: Connection): (Int, Seq[OwnerGroup]) = {
    val ownerGroupsWC = perimetersDao.getOwnerGroupsWC(communalAccount, cityCode)

    // With several groups, the first returned one is used.
    if(ownerGroupsWC.isEmpty) {
      (perimetersDao.createOwnerGroupWC(communalAccount, cityCode), ownerGroupsWC)
    } else
      (ownerGroupsWC.head.groupId, ownerGroupsWC)
  }

  override def addPrivateOwner (communalAccount: String, cityCode: String, owner: PrivateOwner)
                      (implicit c: Connection): Int = {
    val (groupId, groups) = getGroupId(communalAccount, cityCode)

    // Only the first returned id is used; an empty result would make head throw.
    val privateOwnerId = perimetersDao.updatePrivateOwnersWC(groupId, Seq(owner))

    // Membership rows missing an id or type are dropped, and distinct keeps a re-added owner from
    // being listed twice, e.g. existing (5,1) plus new 5 gives just (5,1).
    val newGroups = (groups.filter(gi => gi.ownerId.isDefined && gi.ownerType.isDefined)
      .map(gi => (gi.ownerId.get, gi.ownerType.get)) :+ (privateOwnerId.head, 1)).distinct
    perimetersDao.updateGroupWC(groupId, newGroups)

    // The result is always 1, whatever the updates did.
    1
  }

  override def addCompanyOwner (communalAccount: String, cityCode: String, owner: CompanyOwner)
                      (implicit c: Connection): Int = {
    val (groupId, groups) = getGroupId(communalAccount, cityCode)

    val companyOwnerId = perimetersDao.updateCompanyOwnersWC(groupId, Seq(owner))

    val newGroups = (groups.filter(gi => gi.ownerId.isDefined && gi.ownerType.isDefined)
      .map(gi => (gi.ownerId.get, gi.ownerType.get)) :+ (companyOwnerId.head, 0)).distinct

    perimetersDao.updateGroupWC(groupId, newGroups)

    1
  }
}
