// Stand-in for the maker's library (fr.aquasys), which is not served: the SANDRE code lists.
package fr.aquasys.daeau.referentials.sandreCode.dao

import javax.inject.Inject

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import play.api.db.Database

@ImplementedBy(classOf[AnormSandreCodeDao])
trait SandreCodeDao {
  def getSandreList(field: String): Seq[SandreCode]
}

class AnormSandreCodeDao @Inject()(database: Database) extends SandreCodeDao {
  override def getSandreList(field: String): Seq[SandreCode] = database.withConnection { implicit c =>
    SQL"SELECT champ, code, nom, mnemonique FROM codes_sandre WHERE champ = $field ORDER BY code"
      .as(Macro.parser[SandreCode]("champ", "code", "nom", "mnemonique").*)
  }
}
