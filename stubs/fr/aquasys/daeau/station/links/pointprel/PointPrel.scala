// Stand-in for the maker's library (fr.aquasys), which is not served: a measure point of a station and data type.
package fr.aquasys.daeau.station.links.pointprel

import org.joda.time.DateTime

case class PointPrel(stationId: Int,
                     point: Int,
                     typeId: Int,
                     code: String,
                     name: String,
                     startDate: Option[DateTime] = None,
                     endDate: Option[DateTime] = None,
                     x: Option[Double] = None,
                     y: Option[Double] = None,
                     altitude: Option[Double] = None,
                     projection: Option[Int] = None,
                     comment: Option[String] = None,
                     typePoint: Int = 1,
                     updateLogin: Option[String] = None,
                     updateDate: Option[DateTime] = None,
                     jobExecutionId: Option[Long] = None)
