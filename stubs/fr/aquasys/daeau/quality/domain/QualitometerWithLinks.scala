// Stand-in for the maker's library (fr.aquasys), which is not served: a quality station with its network links.
package fr.aquasys.daeau.quality.domain

import fr.aquasys.daeau.quality.model.Qualitometer
import fr.aquasys.daeau.station.links.network.StationNetwork
import org.joda.time.DateTime

case class QualitometerLinks(idStation: Int, link_networks: Option[Seq[StationNetwork]] = None)

case class QualitometerWithLinks(id: Option[Int], code: String, name: Option[String] = None, x: Option[Double] = None,
                                 y: Option[Double] = None, projection: Option[Int] = None, altitude: Option[Double] = None,
                                 frType: Option[Int] = None, river: Option[String] = None, townCode: Option[String] = None,
                                 updateLogin: Option[String] = None, updateDate: Option[DateTime] = None,
                                 jobExecutionId: Option[Int] = None, link_networks: Option[Seq[StationNetwork]] = None) {
  def this(station: Qualitometer, links: QualitometerLinks) = this(Some(station.id), station.code, station.name, station.x,
    station.y, station.projection, station.altitude, station.frType, station.river, station.townCode, station.updateLogin,
    station.updateDate, station.jobExecutionId, links.link_networks)
}
