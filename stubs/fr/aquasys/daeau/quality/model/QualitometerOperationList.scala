// Stand-in for the maker's library (fr.aquasys), which is not served: the counts of one taxon in an operation's list.
package fr.aquasys.daeau.quality.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * enumerationA, B, C and C2 count the taxon in phases A, B, C and C'; P1 to P12 in the twelve micro-samplings.
 */
case class QualitometerOperationList(qualitometer: Double, operation: Double, id: Double, taxon: Option[String] = None,
                                     enumerationA: Option[Double] = None, enumerationB: Option[Double] = None,
                                     enumerationC: Option[Double] = None, enumerationC2: Option[Double] = None,
                                     abundanceClass: Option[Double] = None, remark: Option[String] = None,
                                     developpementStatus: Option[Int] = None,
                                     enumerationP1: Option[Double] = None, enumerationP2: Option[Double] = None,
                                     enumerationP3: Option[Double] = None, enumerationP4: Option[Double] = None,
                                     enumerationP5: Option[Double] = None, enumerationP6: Option[Double] = None,
                                     enumerationP7: Option[Double] = None, enumerationP8: Option[Double] = None,
                                     enumerationP9: Option[Double] = None, enumerationP10: Option[Double] = None,
                                     enumerationP11: Option[Double] = None, enumerationP12: Option[Double] = None) {
  def develop: Option[Int] = developpementStatus
}

object QualitometerOperationList {
  implicit val format: Format[QualitometerOperationList] = Jsonx.formatCaseClass[QualitometerOperationList]
}
