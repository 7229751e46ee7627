// Stand-in for the maker's library (fr.aquasys), which is not served: a stored analysis (row of chroniques_analyses).
package fr.aquasys.daeau.quality.chronicAnalysis

case class QualityAnalysis(id: Int, sample: Int, operation: Int, labo: Option[Int], localization: Option[String],
                           unit: Option[String], fraction: Option[String], parameter: Option[String], numSampling: Option[Int])
