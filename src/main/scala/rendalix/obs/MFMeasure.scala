/*
 * Decodes one measure from a JSON array of date, value and optional qualification, then converts
 * it to GenericData.
 */
package rendalix.obs

import fr.aquasys.daeau.job.model.GenericData
import org.joda.time.DateTime
import play.api.libs.json.JsPath
import play.api.libs.json.Reads._
import play.api.libs.functional.syntax._

case class MFMeasure(
                    date : DateTime,
                    value: Double,
                    qualification : Option[Int]
                    ) {
  def toGenericData(dataType: Int): GenericData =
    // The measure's date fills both date slots. A present qualification also sets the preceding
    // field to Some(2), and an absent one sets it to None.
    new GenericData(date, date, Some(value), dataType, if (qualification.isDefined) Some(2) else None, qualification)
}

object MFMeasure {
  /**
   * Fields are read by array index, so [d, 1.5] gives a qualification of None.
   */
  implicit val measureRead = ((JsPath \ 0).read[DateTime](fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat) and
    (JsPath \ 1).read[Double] and
    (JsPath \ 2).readNullable[Int]).tupled.map(t => MFMeasure(t._1, t._2, t._3))
}
