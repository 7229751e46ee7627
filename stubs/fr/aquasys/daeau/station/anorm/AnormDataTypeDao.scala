// Stand-in for the maker's library (fr.aquasys), which is not served: data types in SQL (table datatypes).
package fr.aquasys.daeau.station.anorm

import javax.inject.Inject

import anorm.JodaParameterMetaData._
import anorm._
import fr.aquasys.daeau.station.itf.DataTypeDao
import fr.aquasys.daeau.station.model.DataType
import play.api.db.Database

class AnormDataTypeDao @Inject()(database: Database) extends DataTypeDao {
  private val parser = Macro.namedParser[DataType](Macro.ColumnNaming(_.toLowerCase))
  private implicit val toParameters: ToParameterList[DataType] = Macro.toParameters[DataType]()

  override def getPluvioDataTypes: Seq[DataType] = database.withConnection { implicit c =>
    SQL"SELECT * FROM datatypes WHERE project = 'SIP' ORDER BY id".as(parser.*)
  }

  override def setDataTypesByProject(project: String, dataTypes: Seq[DataType]): Int = database.withTransaction { implicit c =>
    SQL"DELETE FROM datatypes WHERE project = $project".executeUpdate()
    dataTypes.map(dt => SQL("""INSERT INTO datatypes VALUES ({id}, {name}, {project}, {description}, {active}, {color}, {symbol},
        {unit}, {numberDecimal}, {minValue}, {maxValue}, {lowThreshold}, {highThreshold}, {cumulated}, {stationType},
        {parameterCode}, {unitCode}, {displayOrder}, {updateLogin}, {updateDate}, {jobExecutionId}, {comment})""")
      .bind(dt.copy(project = Some(project))).executeUpdate()).sum
  }
}
