// Stand-in for the maker's library (fr.aquasys), which is not served: the data types of each project.
package fr.aquasys.daeau.station.itf

import com.google.inject.ImplementedBy
import fr.aquasys.daeau.station.anorm.AnormDataTypeDao
import fr.aquasys.daeau.station.model.DataType

@ImplementedBy(classOf[AnormDataTypeDao])
trait DataTypeDao {
  /** The data types of the pluviometry project (SIP). */
  def getPluvioDataTypes: Seq[DataType]

  /** Replaces the data types of a project with the given ones. */
  def setDataTypesByProject(project: String, dataTypes: Seq[DataType]): Int
}
