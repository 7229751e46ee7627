// Stand-in for the maker's library (fr.aquasys), which is not served: measure status codes.
package fr.aquasys.utils

object ReferentialUtil {
  /** Raw measure, as received. */
  val STATUS_BRUTE = 1
  /** Measure checked at level 1. */
  val STATUS_NV1 = 2
}
