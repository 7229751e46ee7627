// Stand-in for the maker's library (fr.aquasys), which is not served: owner groups and owners in SQL, on the caller's connection.
package fr.aquasys.daeau.perimeters

import java.sql.Connection

import anorm.SqlParser.{get, int, scalar}
import anorm._
import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormPerimetersDao])
trait PerimetersDao {
  def getOwnerGroupsWC(communalAccount: String, cityCode: String)(implicit c: Connection): Seq[OwnerGroup]
  def createOwnerGroupWC(communalAccount: String, cityCode: String)(implicit c: Connection): Int
  def updatePrivateOwnersWC(groupId: Int, owners: Seq[PrivateOwner])(implicit c: Connection): Seq[Int]
  def updateCompanyOwnersWC(groupId: Int, owners: Seq[CompanyOwner])(implicit c: Connection): Seq[Int]
  def updateGroupWC(groupId: Int, owners: Seq[(Int, Int)])(implicit c: Connection): Unit
}

class AnormPerimetersDao extends PerimetersDao {
  override def getOwnerGroupsWC(communalAccount: String, cityCode: String)(implicit c: Connection): Seq[OwnerGroup] =
    SQL"""SELECT idgroupe, idproprietaire, typeproprietaire FROM aep_captages_dossiers_proprio_group
          WHERE comptecommunal = $communalAccount AND codecommune = $cityCode"""
      .as((int("idgroupe") ~ get[Option[Int]]("idproprietaire") ~ get[Option[Int]]("typeproprietaire")).map {
        case g ~ o ~ t => OwnerGroup(g, o, t)
      }.*)

  override def createOwnerGroupWC(communalAccount: String, cityCode: String)(implicit c: Connection): Int = {
    val groupId = SQL"SELECT coalesce(max(idgroupe), 0) + 1 FROM aep_captages_dossiers_proprio_group".as(scalar[Int].single)
    SQL"""INSERT INTO aep_captages_dossiers_proprio_group (idgroupe, comptecommunal, codecommune)
          VALUES ($groupId, $communalAccount, $cityCode)""".executeUpdate()
    groupId
  }

  // An owner already stored in the group under the same name keeps its id; otherwise it is added.
  override def updatePrivateOwnersWC(groupId: Int, owners: Seq[PrivateOwner])(implicit c: Connection): Seq[Int] =
    owners.map(o => ownerId("perimeters_private_owners", groupId, o.name))

  override def updateCompanyOwnersWC(groupId: Int, owners: Seq[CompanyOwner])(implicit c: Connection): Seq[Int] =
    owners.map(o => ownerId("perimeters_company_owners", groupId, o.name))

  private def ownerId(table: String, groupId: Int, name: String)(implicit c: Connection): Int =
    SQL"SELECT id FROM #$table WHERE idgroupe = $groupId AND nom = $name".as(scalar[Int].singleOpt).getOrElse(
      SQL"INSERT INTO #$table (idgroupe, nom) VALUES ($groupId, $name) RETURNING id".as(scalar[Int].single))

  // The group's rows are replaced by one row per (owner id, owner type).
  override def updateGroupWC(groupId: Int, owners: Seq[(Int, Int)])(implicit c: Connection): Unit = {
    val (account, city) = SQL"""SELECT comptecommunal, codecommune FROM aep_captages_dossiers_proprio_group WHERE idgroupe = $groupId LIMIT 1"""
      .as((get[String]("comptecommunal") ~ get[String]("codecommune")).map { case a ~ ci => (a, ci) }.single)
    SQL"DELETE FROM aep_captages_dossiers_proprio_group WHERE idgroupe = $groupId".executeUpdate()
    owners.foreach { case (ownerId, ownerType) =>
      SQL"""INSERT INTO aep_captages_dossiers_proprio_group (idgroupe, comptecommunal, codecommune, idproprietaire, typeproprietaire)
            VALUES ($groupId, $account, $city, $ownerId, $ownerType)""".executeUpdate()
    }
  }
}
