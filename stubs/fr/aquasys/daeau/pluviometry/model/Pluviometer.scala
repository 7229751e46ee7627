// Stand-in for the maker's library (fr.aquasys), which is not served: a pluviometer station.
package fr.aquasys.daeau.pluviometry.model

import org.joda.time.DateTime

case class Pluviometer(id: Int,
                       name: Option[String] = None,
                       creationDate: Option[DateTime] = None,
                       closeDate: Option[DateTime] = None,
                       x: Option[Double] = None,
                       y: Option[Double] = None,
                       projectionType: Option[Int] = None,
                       altitude: Option[Double] = None,
                       measureExpression: Option[String] = None,
                       comment: Option[String] = None,
                       townCode: Option[String] = None,
                       contactCode: Option[Int] = None,
                       code: Option[String] = None,
                       address: Option[String] = None,
                       countryCode: Option[String] = None,
                       contributorCode: Option[Int] = None,
                       jobId: Option[Int] = None,
                       updateLogin: Option[String] = None,
                       updateDate: Option[DateTime] = None,
                       cityCodeDeclaration: Option[String] = None,
                       localization: Option[String] = None)
