// Stand-in for the maker's library (fr.aquasys), which is not served: the measure points of stations.
package fr.aquasys.daeau.station.links.pointprel

import com.google.inject.ImplementedBy
import fr.aquasys.utils.StationTypeUtil.StationType

@ImplementedBy(classOf[AnormPointPrelDao])
trait PointPrelDao {
  def getPoints(stationType: StationType, stationId: Int): Seq[PointPrel]

  /** Replaces the points of the station with the given ones. */
  def setPoints(stationType: StationType, stationId: Int, points: Seq[PointPrel], user: String, jobExecutionId: Option[Long]): Int
}
