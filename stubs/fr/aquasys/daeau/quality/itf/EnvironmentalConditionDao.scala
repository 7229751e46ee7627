// Stand-in for the maker's library (fr.aquasys), which is not served: stored environmental conditions of operations.
package fr.aquasys.daeau.quality.itf

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.quality.model.EnvironmentalCondition

@ImplementedBy(classOf[AnormEnvironmentalConditionDao])
trait EnvironmentalConditionDao {
  def getAllWC(stationId: Double, operationId: Double)(implicit c: Connection): Seq[EnvironmentalCondition]
}

class AnormEnvironmentalConditionDao extends EnvironmentalConditionDao {
  override def getAllWC(stationId: Double, operationId: Double)(implicit c: Connection): Seq[EnvironmentalCondition] =
    SQL"""SELECT codecondition, parametre FROM qualitometres_points_operations_env
          WHERE codequalitometre = $stationId AND codeoperation = $operationId ORDER BY codecondition"""
      .as(Macro.parser[EnvironmentalCondition]("codecondition", "parametre").*)
}
