/*
 * Checks how the perimeters import DAO groups owners by account and city, and that deleting a
 * folder's owners removes that folder's parcels.
 */
import anorm.SqlParser.str
import anorm._
import fr.aquasys.daeau.perimeters.{CompanyOwner, PrivateOwner}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import perimeters.itf.PerimetersImportDao

class PerimetersImportDaoTest {

  @Test
  def ownersJoinTheGroupOfTheirAccountOnce(): Unit = {
    TestDb.reset()
    val dao = TestDb.get[PerimetersImportDao]
    TestDb.database.withTransaction { implicit c =>
      dao.addPrivateOwner("A1", "29000", PrivateOwner("Dupont"))
      dao.addCompanyOwner("A1", "29000", CompanyOwner("Breizh SARL"))
      // Adding Dupont to A1 a second time adds no row.
      dao.addPrivateOwner("A1", "29000", PrivateOwner("Dupont"))
      // A new account and city pair opens group 2. Private and company owners are numbered apart:
      // Dupont and Breizh SARL both get id 1, and Martin gets 2.
      dao.addPrivateOwner("B2", "29000", PrivateOwner("Martin"))
      // group, account, city, owner id, owner type (1 private, 0 company)
      assertEquals(List("1 A1 29000 1 0", "1 A1 29000 1 1", "2 B2 29000 2 1"), SQL"""SELECT concat_ws(' ', idgroupe, comptecommunal,
        codecommune, idproprietaire, typeproprietaire) v FROM aep_captages_dossiers_proprio_group ORDER BY v""".as(str("v").*))
      assertTrue(dao.ownerAlreadyAssociatedToGroup("A1", "29000", 1, 1))
      assertFalse(dao.ownerAlreadyAssociatedToGroup("B2", "29000", 1, 1))

      SQL"INSERT INTO aep_captages_dossiers_parcelles (iddossier, codeparcelle) VALUES (1, 'a'), (1, 'b'), (2, 'c')".executeUpdate()
      // The two parcels of folder 1 are deleted and counted; folder 2's parcel stays.
      assertEquals(2, dao.deleteFolderOwners(1))
      assertEquals(List("c"), SQL"SELECT codeparcelle FROM aep_captages_dossiers_parcelles".as(str("codeparcelle").*))
    }
  }
}
