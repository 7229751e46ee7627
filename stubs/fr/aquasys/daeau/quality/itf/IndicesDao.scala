// Stand-in for the maker's library (fr.aquasys), which is not served: stored index results of operations.
package fr.aquasys.daeau.quality.itf

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.quality.model.Indice

@ImplementedBy(classOf[AnormIndicesDao])
trait IndicesDao {
  def getOperationIndicesWC(stationId: Double, operationId: Double)(implicit c: Connection): Seq[Indice]
}

class AnormIndicesDao extends IndicesDao {
  override def getOperationIndicesWC(stationId: Double, operationId: Double)(implicit c: Connection): Seq[Indice] =
    SQL"""SELECT * FROM qualitometres_operations_resultats WHERE codequalitometre = $stationId AND codeoperation = $operationId
          ORDER BY id""".as(Macro.parser[Indice]("codeoperation", "codeparametre", "indice", "resultat", "codeunite",
      "codeaccreditation", "coderemarque", "codeagrement", "commentaire", "codequalification").*)
}
