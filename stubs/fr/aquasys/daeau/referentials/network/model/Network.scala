// Stand-in for the maker's library (fr.aquasys), which is not served: a network (row of reseaux).
package fr.aquasys.daeau.referentials.network.model

case class Network(id: Int, name: Option[String], sandreCode: Option[String] = None)
