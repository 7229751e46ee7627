// Stand-in for the maker's library (fr.aquasys), which is not served: the link of a station to a network.
package fr.aquasys.daeau.station.links.network

import org.joda.time.DateTime

case class StationNetwork(idStation: Int, idNetwork: Option[Int], startDate: Option[DateTime], endDate: Option[DateTime])
