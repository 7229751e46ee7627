// Stand-in for the maker's library (fr.aquasys), which is not served: pluviometers in SQL (table pluviometres).
package fr.aquasys.daeau.pluviometry.anorm

import java.sql.Connection
import javax.inject.Inject

import anorm.JodaParameterMetaData._
import anorm._
import fr.aquasys.daeau.pluviometry.domain.PluviometerWithLinks
import fr.aquasys.daeau.pluviometry.itf.PluviometerDao
import fr.aquasys.daeau.pluviometry.model.Pluviometer
import play.api.db.Database

class AnormPluviometerDao @Inject()(database: Database) extends PluviometerDao {
  private val parser = Macro.namedParser[Pluviometer](Macro.ColumnNaming(_.toLowerCase))
  private implicit val toParameters: ToParameterList[Pluviometer] = Macro.toParameters[Pluviometer]()

  private val columns = "name, creationdate, closedate, x, y, projectiontype, altitude, measureexpression, comment, towncode, " +
    "contactcode, code, address, countrycode, contributorcode, jobid, updatelogin, updatedate, citycodedeclaration, localization"
  private val values = "{name}, {creationDate}, {closeDate}, {x}, {y}, {projectionType}, {altitude}, {measureExpression}, " +
    "{comment}, {townCode}, {contactCode}, {code}, {address}, {countryCode}, {contributorCode}, {jobId}, {updateLogin}, " +
    "{updateDate}, {cityCodeDeclaration}, {localization}"

  override def getAll(): Seq[Pluviometer] = database.withConnection { implicit c =>
    SQL"SELECT * FROM pluviometres ORDER BY id".as(parser.*)
  }

  override def create(pluviometer: PluviometerWithLinks, user: String): (Int, Long) =
    database.withTransaction(implicit c => createWC(pluviometer, user))

  override def createWC(pluviometer: PluviometerWithLinks, user: String)(implicit c: Connection): (Int, Long) = {
    val id = SQL(s"INSERT INTO pluviometres ($columns) VALUES ($values)")
      .bind(pluviometer.pluviometer.copy(updateLogin = Some(user)))
      .executeInsert(SqlParser.get[Long]("id").single)
    (1, id)
  }

  override def updateWC(pluviometer: PluviometerWithLinks, user: String)(implicit c: Connection): Int =
    SQL(s"UPDATE pluviometres SET ($columns) = ($values) WHERE id = {id}")
      .bind(pluviometer.pluviometer.copy(updateLogin = Some(user)))
      .executeUpdate()
}
