// Stand-in for the maker's library (fr.aquasys), which is not served: a quality station.
package fr.aquasys.daeau.quality.model

import org.joda.time.DateTime

case class Qualitometer(id: Int, code: String, name: Option[String] = None, x: Option[Double] = None, y: Option[Double] = None,
                        projection: Option[Int] = None, altitude: Option[Double] = None, frType: Option[Int] = None,
                        river: Option[String] = None, townCode: Option[String] = None, updateLogin: Option[String] = None,
                        updateDate: Option[DateTime] = None, jobExecutionId: Option[Int] = None)
