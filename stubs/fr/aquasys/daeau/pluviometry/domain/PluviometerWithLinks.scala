// Stand-in for the maker's library (fr.aquasys), which is not served: a pluviometer with its links (none are used here).
package fr.aquasys.daeau.pluviometry.domain

import fr.aquasys.daeau.pluviometry.model.Pluviometer

case class PluviometerWithLinks(pluviometer: Pluviometer)
