package quavoTro.anorms

import javax.inject.Inject

import anorm.JodaParameterMetaData._
import anorm._
import fr.aquasys.utils.StationTypeUtil.StationType
import play.api.db.Database
import quavoTro.itf.PredImportDao
import quavoTro.model.PredMeasure

class AnormPredImportDao @Inject()(database: Database) extends PredImportDao {

  /**
   * A run of a source is identified by its simulation date: its stored forecasts are replaced by the imported ones.
   * Returns how many were written.
   */
  override def importMeasures(stationId: Int, source: String, stationType: StationType, importMode: String, measures: Seq[PredMeasure]): Int =
    database.withTransaction { implicit c =>
      measures.map(_.simulationDate).distinct.foreach { simulationDate =>
        SQL"""DELETE FROM previsions WHERE codestation = $stationId AND typestation = $stationType AND source = $source
              AND datesimulation = $simulationDate""".executeUpdate()
      }
      measures.foreach { m =>
        SQL"""INSERT INTO previsions (codestation, typestation, source, datesimulation, datemesure, valeur, horizon, seed, jobexecutionid, loginmaj)
              VALUES ($stationId, $stationType, $source, ${m.simulationDate}, ${m.date}, ${m.value}, ${m.horizon}, ${m.seed},
              ${m.jobExecutionId}, ${m.user})""".executeUpdate()
      }
      measures.size
    }
}
