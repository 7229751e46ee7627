// Stand-in for the maker's library (fr.aquasys), which is not served: stored substrate recoveries and micro-samplings.
package fr.aquasys.daeau.quality.model.hydrobio

/** A stored substrate recovery (row of qualitometres_operations_rec). */
case class OperationCover(substrateCode: Option[String])

/** A stored micro-sampling (row of qualitometres_operations_prelevements). */
case class OperationSample(sampleCode: Option[String])
