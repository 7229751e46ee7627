// Stand-in for the maker's library (fr.aquasys), which is not served: collection helpers.
package fr.aquasys.utils

object AlgoUtil {
  /** Keeps the first element of each key, in order. */
  def uniqBy[A, K](elements: Seq[A], key: A => K): Seq[A] = elements.distinctBy(key)
}
