// Stand-in for the maker's library (fr.aquasys), which is not served: owner groups of a communal account and their owners.
package fr.aquasys.daeau.perimeters

/** A row of a group: a group created without owners has one row with no owner. ownerType: 1 private, 0 company. */
case class OwnerGroup(groupId: Int, ownerId: Option[Int], ownerType: Option[Int])

case class PrivateOwner(name: String)

case class CompanyOwner(name: String)
