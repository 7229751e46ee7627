// Stand-in for the maker's library (fr.aquasys), which is not served: a city (INSEE code and name).
package fr.aquasys.daeau.referentials.city.model

case class City(id: String, name: Option[String] = None)
