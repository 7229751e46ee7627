// Stand-in for the maker's library (fr.aquasys), which is not served: a stored operation with its sample.
package fr.aquasys.daeau.quality.operation

import fr.aquasys.daeau.quality.sample.SampleImport

case class CompleteOperation(operation: OperationImport, sample: Option[SampleImport] = None)
