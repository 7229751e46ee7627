// Stand-in for the maker's library (fr.aquasys), which is not served: a SANDRE code of a list (field).
package fr.aquasys.daeau.referentials.sandreCode.model

case class SandreCode(field: String, code: Int, name: String, mnemonique: Option[String] = None)
