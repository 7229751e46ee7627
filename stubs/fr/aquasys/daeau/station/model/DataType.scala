// Stand-in for the maker's library (fr.aquasys), which is not served: a measure data type of a project.
package fr.aquasys.daeau.station.model

import org.joda.time.DateTime

case class DataType(id: Int,
                    name: Option[String] = None,
                    project: Option[String] = None,
                    description: Option[String] = None,
                    active: Option[Boolean] = None,
                    color: Option[String] = None,
                    symbol: Option[String] = None,
                    unit: Option[String] = None,
                    numberDecimal: Option[Int] = None,
                    minValue: Option[Double] = None,
                    maxValue: Option[Double] = None,
                    lowThreshold: Option[Double] = None,
                    highThreshold: Option[Double] = None,
                    cumulated: Option[Boolean] = None,
                    stationType: Option[String] = None,
                    parameterCode: Option[String] = None,
                    unitCode: Option[String] = None,
                    displayOrder: Option[Int] = None,
                    updateLogin: Option[String] = None,
                    updateDate: Option[DateTime] = None,
                    jobExecutionId: Option[Long] = None,
                    comment: Option[String] = None)
