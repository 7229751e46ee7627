/*
 * Bundles one imported quality operation with its optional sample, its analyses and other optional
 * linked records into a single value that Play JSON can read and write.
 */
package quavoTro.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.quality.chronicAnalysis.AnalysisImport
import fr.aquasys.daeau.quality.model.{EnvironnementalMeasure, Indice, QualitometerOperationList, QualitometerPoint}
import fr.aquasys.daeau.quality.operation.OperationImport
import fr.aquasys.daeau.quality.sample.SampleImport
import fr.aquasys.daeau.quality.sampling.Sampling
import play.api.libs.json.Format

/**
 * Only operation, sample and anaList have no default, so code that builds this value must supply
 * them; the other nine fields default to None.
 */
case class CompleteOperationImport(
    operation: OperationImport,
    sample: Option[SampleImport],
    anaList: Seq[AnalysisImport],
    point: Option[QualitometerPoint] = None,
    envMeasures: Option[Seq[EnvironnementalMeasure]] = None,
    sampling: Option[Seq[Sampling]] = None,
    indices: Option[Seq[Indice]] = None,
    networks: Option[Seq[String]] = None,
    isHydrobio: Option[Boolean] = None,
    recoveries: Option[Seq[QualityRecovery]] = None,
    microSamplings: Option[Seq[MicroSampling]] = None,
    taxons: Option[Seq[QualitometerOperationList]] = None) {

}


object CompleteOperationImport {
  /**
   * Jsonx derives this from the constructor fields, so each field type, such as AnalysisImport or
   * QualityRecovery, must have an implicit Format in scope.
   */
  implicit val format: Format[CompleteOperationImport] = Jsonx.formatCaseClass[CompleteOperationImport]
}
