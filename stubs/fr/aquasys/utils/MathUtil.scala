// Stand-in for the maker's library (fr.aquasys), which is not served: number helpers.
package fr.aquasys.utils

import scala.math.BigDecimal.RoundingMode

object MathUtil {
  def roundAt2(value: Double): Double = BigDecimal(value).setScale(2, RoundingMode.HALF_UP).toDouble
}
