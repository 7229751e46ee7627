/*
 * A Météo France station from the back office, convertible into a pluviometer record.
 */
package rendalix.obs

import fr.aquasys.daeau.pluviometry.model.Pluviometer
import org.joda.time.DateTime
import play.api.libs.json.{Json, Reads}

/**
 * A Météo France station as the back-office lists it, coordinates in WGS84.
 */
case class MFStation(code: String,
                     name: Option[String] = None,
                     x: Option[Double] = None,
                     y: Option[Double] = None,
                     altitude: Option[Double] = None,
                     townCode: Option[String] = None) {

  def toPluvio(id: Int, creationDate: Option[DateTime], user: String, jobExecutionId: Long): Pluviometer =
    // The coordinates are copied unchanged with a fixed projection type. The job execution id is
    // narrowed to Int, and the update date is the current time.
    Pluviometer(id = id, name = name, creationDate = creationDate, x = x, y = y, projectionType = Some(16), altitude = altitude,
      townCode = townCode, code = Some(code), jobId = Some(jobExecutionId.toInt), updateLogin = Some(user),
      updateDate = Some(new DateTime))
}

/**
 * Only reading from JSON is defined.
 */
object MFStation {
  implicit val reads: Reads[MFStation] = Json.reads[MFStation]
}
