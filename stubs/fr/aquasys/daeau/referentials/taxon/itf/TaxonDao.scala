// Stand-in for the maker's library (fr.aquasys), which is not served: the taxons referential.
package fr.aquasys.daeau.referentials.taxon.itf

import java.sql.Connection
import javax.inject.Inject

import anorm.JodaParameterMetaData._
import anorm.SqlParser.{get => column}
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.taxon.model.Taxon
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormTaxonDao])
trait TaxonDao {
  def get(code: String)(implicit c: Connection): Option[Taxon]
  def insert(taxon: Taxon)(implicit c: Connection): Int
  def update(taxon: Taxon)(implicit c: Connection): Int
  def createTaxons(taxons: Seq[Taxon]): Int
}

class AnormTaxonDao @Inject()(database: Database) extends TaxonDao {
  private val parser = column[String]("code") ~ column[Option[String]]("nom") ~ column[Option[String]]("nomlatin") ~
    column[Option[DateTime]]("datecreation") ~ column[Option[DateTime]]("datemaj") ~ column[Option[String]]("liste") ~
    column[Option[String]]("statut") map { case code ~ name ~ latinName ~ creation ~ update ~ list ~ status =>
    Taxon(code, name, latinName, creation, update, list = list, status = status)
  }

  override def get(code: String)(implicit c: Connection): Option[Taxon] =
    SQL"SELECT * FROM taxons WHERE code = $code".as(parser.singleOpt)

  override def insert(taxon: Taxon)(implicit c: Connection): Int =
    SQL"""INSERT INTO taxons (code, nom, nomlatin, datecreation, datemaj, liste, statut) VALUES (${taxon.code}, ${taxon.name},
          ${taxon.latinName}, ${taxon.creationDate}, ${taxon.updateDate}, ${taxon.list}, ${taxon.status})""".executeUpdate()

  override def update(taxon: Taxon)(implicit c: Connection): Int =
    SQL"""UPDATE taxons SET nom = ${taxon.name}, nomlatin = ${taxon.latinName}, datecreation = ${taxon.creationDate},
          datemaj = ${taxon.updateDate}, liste = ${taxon.list}, statut = ${taxon.status} WHERE code = ${taxon.code}""".executeUpdate()

  /** Taxons already known by their code are kept as they are. Returns the number created. */
  override def createTaxons(taxons: Seq[Taxon]): Int = database.withTransaction { implicit c =>
    taxons.filter(t => get(t.code).isEmpty).map(insert).sum
  }
}
