package rendalix.obs

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * codeMode ("cities", "departments" or "stations") says which of the code lists selects the stations;
 * each data type is imported when its flag is true and its data type id (…Dt) is given.
 */
case class MFFilter(codeMode: String = "stations",
                    cityCodes: Option[Seq[String]] = None,
                    departmentCodes: Option[Seq[String]] = None,
                    stationCodes: Option[Seq[String]] = None,
                    rain: Option[Boolean] = None,
                    rainDt: Option[Int] = None,
                    temperature: Option[Boolean] = None,
                    temperatureDt: Option[Int] = None,
                    etp: Option[Boolean] = None,
                    etpDt: Option[Int] = None,
                    radiation: Option[Boolean] = None,
                    radiationDt: Option[Int] = None,
                    importMode: Option[String] = None,
                    startDate: Option[DateTime] = None)

object MFFilter {
  implicit val format: Format[MFFilter] = Jsonx.formatCaseClass[MFFilter]
}
