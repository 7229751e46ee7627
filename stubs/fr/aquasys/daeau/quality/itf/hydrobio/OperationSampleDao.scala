// Stand-in for the maker's library (fr.aquasys), which is not served: stored micro-samplings of operations.
package fr.aquasys.daeau.quality.itf.hydrobio

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.quality.model.hydrobio.OperationSample

@ImplementedBy(classOf[AnormOperationSampleDao])
trait OperationSampleDao {
  def getAllOperation(stationId: Double, operationId: Double)(implicit c: Connection): Seq[OperationSample]
}

class AnormOperationSampleDao extends OperationSampleDao {
  override def getAllOperation(stationId: Double, operationId: Double)(implicit c: Connection): Seq[OperationSample] =
    SQL"""SELECT codeprelevement FROM qualitometres_operations_prelevements WHERE codequalitometre = $stationId
          AND codeoperation = $operationId ORDER BY indice""".as(Macro.parser[OperationSample]("codeprelevement").*)
}
