// Stand-in for the maker's library (fr.aquasys), which is not served: the contributors referential (producers, determiners, samplers).
package fr.aquasys.daeau.referentials.contributor.itf

import java.sql.Connection

import anorm.SqlParser.scalar
import anorm._
import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormContributorDao])
trait ContributorDao {
  def getByCode(code: String)(implicit c: Connection): Option[Int]
  def insert(code: String, name: Option[String])(implicit c: Connection): Int
}

class AnormContributorDao extends ContributorDao {
  override def getByCode(code: String)(implicit c: Connection): Option[Int] =
    SQL"SELECT min(id) FROM contributeurs WHERE code = $code".as(scalar[Option[Int]].single)

  /** Returns the new contributor's id. */
  override def insert(code: String, name: Option[String])(implicit c: Connection): Int =
    SQL"INSERT INTO contributeurs (code, name) VALUES ($code, $name) RETURNING id".as(scalar[Int].single)
}
