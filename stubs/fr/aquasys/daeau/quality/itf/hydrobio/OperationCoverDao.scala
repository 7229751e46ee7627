// Stand-in for the maker's library (fr.aquasys), which is not served: stored substrate recoveries of operations.
package fr.aquasys.daeau.quality.itf.hydrobio

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.quality.model.hydrobio.OperationCover

@ImplementedBy(classOf[AnormOperationCoverDao])
trait OperationCoverDao {
  def getAllOperation(stationId: Double, operationId: Double)(implicit c: Connection): Seq[OperationCover]
}

class AnormOperationCoverDao extends OperationCoverDao {
  override def getAllOperation(stationId: Double, operationId: Double)(implicit c: Connection): Seq[OperationCover] =
    SQL"""SELECT codesubstrat FROM qualitometres_operations_rec WHERE codequalitometre = $stationId AND codeoperation = $operationId
          ORDER BY indice""".as(Macro.parser[OperationCover]("codesubstrat").*)
}
