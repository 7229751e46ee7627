// Stand-in for the maker's library (fr.aquasys), which is not served: quality stations and their network links.
package fr.aquasys.daeau.quality.itf

import java.sql.Connection
import javax.inject.Inject

import anorm.JodaParameterMetaData._
import anorm.SqlParser.scalar
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.quality.domain.{QualitometerLinks, QualitometerWithLinks}
import fr.aquasys.daeau.quality.model.Qualitometer
import fr.aquasys.daeau.station.links.network.StationNetwork
import play.api.db.Database

/** A code a station is known by, with the station's id. */
case class QualitometerCode(id: Int, code: String)

@ImplementedBy(classOf[AnormQualitometerDao])
trait QualitometerDao {
  def getAllCodes(): Seq[QualitometerCode]
  def getAllOldOrNewBssCodes: Seq[QualitometerCode]
  def getWithLinks(id: Int): Option[QualitometerWithLinks]
  def getWithLinks(code: String): Option[QualitometerWithLinks]
  def insert(station: QualitometerWithLinks): Option[(QualitometerWithLinks, Int)]
  def update(station: QualitometerWithLinks): Int
}

class AnormQualitometerDao @Inject()(database: Database) extends QualitometerDao {
  override def getAllCodes(): Seq[QualitometerCode] = database.withConnection { implicit c =>
    SQL"SELECT id, code FROM qualitometres".as(Macro.parser[QualitometerCode]("id", "code").*)
  }

  override def getAllOldOrNewBssCodes: Seq[QualitometerCode] = database.withConnection { implicit c =>
    SQL"SELECT id, codebss FROM qualitometres WHERE codebss IS NOT NULL".as(Macro.parser[QualitometerCode]("id", "codebss").*)
  }

  override def getWithLinks(id: Int): Option[QualitometerWithLinks] = database.withConnection { implicit c =>
    withLinks(SQL"SELECT * FROM qualitometres WHERE id = $id")
  }

  override def getWithLinks(code: String): Option[QualitometerWithLinks] = database.withConnection { implicit c =>
    withLinks(SQL"SELECT * FROM qualitometres WHERE code = $code ORDER BY id LIMIT 1")
  }

  private def withLinks(query: SimpleSql[Row])(implicit c: Connection): Option[QualitometerWithLinks] =
    query.as(Macro.parser[Qualitometer]("id", "code", "nom", "x", "y", "projection", "altitude", "typefr", "coursdeau",
      "codecommune", "loginmaj", "datemaj", "jobexecutionid").singleOpt).map(s => new QualitometerWithLinks(s, QualitometerLinks(s.id, Some(
      SQL"""SELECT codequalitometre, codereseau, datedebut, datefin FROM lien_qualito_reseaux WHERE codequalitometre = ${s.id}
            ORDER BY codereseau""".as(Macro.parser[StationNetwork]("codequalitometre", "codereseau", "datedebut", "datefin").*)))))

  override def insert(station: QualitometerWithLinks): Option[(QualitometerWithLinks, Int)] = database.withTransaction { implicit c =>
    SQL"""INSERT INTO qualitometres (code, nom, x, y, projection, altitude, typefr, coursdeau, codecommune, loginmaj, datemaj,
          jobexecutionid) VALUES (${station.code}, ${station.name}, ${station.x}, ${station.y}, ${station.projection},
          ${station.altitude}, ${station.frType}, ${station.river}, ${station.townCode}, ${station.updateLogin},
          ${station.updateDate}, ${station.jobExecutionId}) RETURNING id""".as(scalar[Int].singleOpt).map { id =>
      setLinks(id, station.link_networks)
      (station.copy(id = Some(id)), id)
    }
  }

  /** The station's links are replaced by link_networks when it is given. */
  override def update(station: QualitometerWithLinks): Int = database.withTransaction { implicit c =>
    val id = station.id.get
    setLinks(id, station.link_networks)
    SQL"""UPDATE qualitometres SET code = ${station.code}, nom = ${station.name}, x = ${station.x}, y = ${station.y},
          projection = ${station.projection}, altitude = ${station.altitude}, typefr = ${station.frType},
          coursdeau = ${station.river}, codecommune = ${station.townCode}, loginmaj = ${station.updateLogin},
          datemaj = ${station.updateDate}, jobexecutionid = ${station.jobExecutionId} WHERE id = $id""".executeUpdate()
  }

  private def setLinks(id: Int, links: Option[Seq[StationNetwork]])(implicit c: Connection): Unit = links.foreach { l =>
    SQL"DELETE FROM lien_qualito_reseaux WHERE codequalitometre = $id".executeUpdate()
    l.foreach(n => SQL"""INSERT INTO lien_qualito_reseaux (codequalitometre, codereseau, datedebut, datefin)
                         VALUES ($id, ${n.idNetwork}, ${n.startDate}, ${n.endDate})""".executeUpdate())
  }
}
