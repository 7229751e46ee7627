// Stand-in for the maker's library (fr.aquasys), which is not served: an analysis of an operation to import.
package fr.aquasys.daeau.quality.chronicAnalysis

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * numSampling, refSamplingLabo, refSamplingProducer, dateSampling, commentSampling and dateSamplingArrival describe the
 * sampling the analysis was made on.
 */
case class AnalysisImport(operationId: Double = 0,
                          sampleId: Double = 0,
                          parameter: Option[String] = None,
                          unit: Option[String] = None,
                          result: Option[Double] = None,
                          remark: Option[String] = None,
                          analysisDate: Option[DateTime] = None,
                          laboId: Option[Int] = None,
                          localization: Option[String] = None,
                          fraction: Option[String] = None,
                          lq: Option[Double] = None,
                          ld: Option[Double] = None,
                          saturationThreshold: Option[Double] = None,
                          qualification: Option[String] = None,
                          status: Option[String] = None,
                          methodId: Option[String] = None,
                          refLabo: Option[String] = None,
                          accreditation: Option[String] = None,
                          difficulty: Option[String] = None,
                          analysisComment: Option[String] = None,
                          resultComment: Option[String] = None,
                          analysisDoubt: Option[Double] = None,
                          solvent: Option[String] = None,
                          extractionMethod: Option[String] = None,
                          extractionEfficiency: Option[Double] = None,
                          filterVolume: Option[Double] = None,
                          managerId: Option[Int] = None,
                          resultRef: Option[String] = None,
                          numSampling: Option[Int] = None,
                          refSamplingLabo: Option[String] = None,
                          refSamplingProducer: Option[String] = None,
                          dateSampling: Option[DateTime] = None,
                          commentSampling: Option[String] = None,
                          dateSamplingArrival: Option[DateTime] = None) {
  def sample: Double = sampleId
  def operation: Double = operationId
}

object AnalysisImport {
  implicit val format: Format[AnalysisImport] = Jsonx.formatCaseClass[AnalysisImport]
}
