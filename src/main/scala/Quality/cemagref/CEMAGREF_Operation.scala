/*
 * Immutable record of one sampling operation at a station; the non-Option fields hold the station
 * and producer codes, station name, operation date and determiner code.
 */
package Quality.cemagref

import org.joda.time.DateTime

/**
 * producerName is the only field with a default, so it can be left out only in a call that names
 * its arguments.
 */
case class CEMAGREF_Operation(
  stationCode:String,
  stationName:String,
  producerCode:String,
  producerName:Option[String]      = None,
  watercourse:Option[String],
  cityCode:Option[String],
  cityName:Option[String],
  x:Option[Double],
  y:Option[Double],
  altitude:Option[Double],
  networkName:Option[String],
  xSamplePoint:Option[Double],
  ySamplePoint:Option[Double],
  xSamplePointAval:Option[Double],
  ySamplePointAval:Option[Double],
  width:Option[Int],
  length:Option[Int],
  codeOperation:Option[String],
  sampleCode:Option[String],
  operationDate:DateTime,
  determinerCode:String,
  determinerName:Option[String],
  typeFr:Option[String],
  sampleComment:Option[String]
)
