// Stand-in for the maker's library (fr.aquasys), which is not served: station types.
package fr.aquasys.utils

object StationTypeUtil {
  type StationType = String

  val PIEZOMETRY: StationType = "piezometry"
  val HYDROMETRY: StationType = "hydrometry"
  val PLUVIOMETRY: StationType = "pluviometry"

  def StationType(stationType: String): StationType = stationType.toLowerCase
}
