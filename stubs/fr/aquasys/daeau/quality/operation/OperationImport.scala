// Stand-in for the maker's library (fr.aquasys), which is not served: an operation of a quality station to import.
package fr.aquasys.daeau.quality.operation

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * The field sheet's names (determiner, producer, sampler, developpementStatus, protocol, remarks, campaignCode) are the
 * ones stored as determinerId, producerId, samplerId, status, methodId, resultComment and campaign.
 */
case class OperationImport(id: Double,
                           qualitometer: Double,
                           date: DateTime,
                           length: Option[Double] = None,
                           mediumWidth: Option[Double] = None,
                           interpretation: Option[String] = None,
                           qualification: Option[Int] = None,
                           developpementStatus: Option[Int] = None,
                           comment: Option[String] = None,
                           methodOfPrincipalConservation: Option[Int] = None,
                           methodOfSecondConservation: Option[Int] = None,
                           wetArea: Option[Double] = None,
                           particularSituation: Option[String] = None,
                           point: Option[Int] = None,
                           determiner: Option[Int] = None,
                           determinerCode: Option[String] = None,
                           determinerName: Option[String] = None,
                           producer: Option[Int] = None,
                           producerCode: Option[String] = None,
                           producerName: Option[String] = None,
                           sampler: Option[Int] = None,
                           samplerCode: Option[String] = None,
                           samplerName: Option[String] = None,
                           support: Option[Double] = None,
                           protocol: Option[Int] = None,
                           speed: Option[Double] = None,
                           shady: Option[Double] = None,
                           continu: Option[Boolean] = None,
                           remarks: Option[String] = None,
                           microSampling: Option[Boolean] = None,
                           seasonality: Option[Int] = None,
                           localization: Option[String] = None,
                           producerContact: Option[Int] = None,
                           samplerContact: Option[Int] = None,
                           determinerContact: Option[Int] = None,
                           analysisMethod: Option[Int] = None,
                           accreditation: Option[String] = None,
                           authorizationBanking: Option[Boolean] = None,
                           campaignCode: Option[Int] = None,
                           loadDate: Option[DateTime] = None,
                           user: Option[String] = None) {
  def determinerId: Option[Int] = determiner
  def producerId: Option[Int] = producer
  def samplerId: Option[Int] = sampler
  def status: Option[Int] = developpementStatus
  def methodId: Option[Int] = protocol
  def resultComment: Option[String] = remarks
  def campaign: Option[Int] = campaignCode

  /** The stored operation keeps its ids and date; each imported value replaces the stored one, an absent one keeps it. */
  def merge(stored: OperationImport): OperationImport = copy(id = stored.id, qualitometer = stored.qualitometer, date = stored.date,
    length = length.orElse(stored.length), mediumWidth = mediumWidth.orElse(stored.mediumWidth),
    interpretation = interpretation.orElse(stored.interpretation), qualification = qualification.orElse(stored.qualification),
    developpementStatus = developpementStatus.orElse(stored.developpementStatus), comment = comment.orElse(stored.comment),
    methodOfPrincipalConservation = methodOfPrincipalConservation.orElse(stored.methodOfPrincipalConservation),
    methodOfSecondConservation = methodOfSecondConservation.orElse(stored.methodOfSecondConservation),
    wetArea = wetArea.orElse(stored.wetArea), particularSituation = particularSituation.orElse(stored.particularSituation),
    point = point.orElse(stored.point), determiner = determiner.orElse(stored.determiner), producer = producer.orElse(stored.producer),
    sampler = sampler.orElse(stored.sampler), support = support.orElse(stored.support), protocol = protocol.orElse(stored.protocol),
    speed = speed.orElse(stored.speed), shady = shady.orElse(stored.shady), continu = continu.orElse(stored.continu),
    remarks = remarks.orElse(stored.remarks), microSampling = microSampling.orElse(stored.microSampling),
    seasonality = seasonality.orElse(stored.seasonality), localization = localization.orElse(stored.localization),
    producerContact = producerContact.orElse(stored.producerContact), samplerContact = samplerContact.orElse(stored.samplerContact),
    determinerContact = determinerContact.orElse(stored.determinerContact), analysisMethod = analysisMethod.orElse(stored.analysisMethod),
    accreditation = accreditation.orElse(stored.accreditation),
    authorizationBanking = authorizationBanking.orElse(stored.authorizationBanking), campaignCode = campaignCode.orElse(stored.campaignCode))
}

object OperationImport {
  implicit val format: Format[OperationImport] = Jsonx.formatCaseClass[OperationImport]
}
