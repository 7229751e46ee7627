// Stand-in for the maker's library (fr.aquasys), which is not served: measure points in SQL (table points_prelevements).
package fr.aquasys.daeau.station.links.pointprel

import javax.inject.Inject

import anorm.JodaParameterMetaData._
import anorm._
import fr.aquasys.utils.StationTypeUtil.StationType
import org.joda.time.DateTime
import play.api.db.Database

class AnormPointPrelDao @Inject()(database: Database) extends PointPrelDao {
  private val parser = Macro.namedParser[PointPrel](Macro.ColumnNaming(_.toLowerCase))
  private implicit val toParameters: ToParameterList[PointPrel] = Macro.toParameters[PointPrel]()

  override def getPoints(stationType: StationType, stationId: Int): Seq[PointPrel] = database.withConnection { implicit c =>
    SQL"SELECT * FROM points_prelevements WHERE stationtype = $stationType AND stationid = $stationId ORDER BY point".as(parser.*)
  }

  override def setPoints(stationType: StationType, stationId: Int, points: Seq[PointPrel], user: String,
                         jobExecutionId: Option[Long]): Int = database.withTransaction { implicit c =>
    SQL"DELETE FROM points_prelevements WHERE stationtype = $stationType AND stationid = $stationId".executeUpdate()
    points.map(p => SQL("""INSERT INTO points_prelevements VALUES ({stationType}, {stationId}, {point}, {typeId}, {code}, {name},
        {startDate}, {endDate}, {x}, {y}, {altitude}, {projection}, {comment}, {typePoint}, {updateLogin}, {updateDate},
        {jobExecutionId})""")
      .bind(p.copy(stationId = stationId, updateLogin = Some(user), updateDate = Some(new DateTime), jobExecutionId = jobExecutionId))
      .on("stationType" -> stationType).executeUpdate()).sum
  }
}
