// Stand-in for the maker's library (fr.aquasys), which is not served: the networks referential (reseaux).
package fr.aquasys.daeau.referentials.network.dao

import javax.inject.Inject

import anorm.SqlParser.scalar
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.network.model.Network
import play.api.db.Database

@ImplementedBy(classOf[AnormNetworkDao])
trait NetworkDao {
  def createNetworks(networks: Seq[Network], user: Option[String]): Map[String, Int]
}

class AnormNetworkDao @Inject()(database: Database) extends NetworkDao {
  /**
   * Returns the id of each network by SANDRE code: a code already in reseaux keeps its network, another one gets a new
   * network numbered after the highest positive one (negative codes are built-in networks). reseaux has no login
   * column, so the user is not stored.
   */
  override def createNetworks(networks: Seq[Network], user: Option[String]): Map[String, Int] = database.withTransaction { implicit c =>
    networks.flatMap(n => n.sandreCode.map(code => code ->
      SQL"SELECT min(codereseau) FROM reseaux WHERE codesandre = $code".as(scalar[Option[Int]].single).getOrElse(
        SQL"""INSERT INTO reseaux (codereseau, libelle, codesandre)
              VALUES ((SELECT greatest(max(codereseau), 0) + 1 FROM reseaux), ${n.name}, $code) RETURNING codereseau"""
          .as(scalar[Int].single)))).toMap
  }
}
