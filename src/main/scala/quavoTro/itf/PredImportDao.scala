/*
 * Contract for storing forecast measures, which returns how many were written.
 */
package quavoTro.itf

import com.google.inject.ImplementedBy
import fr.aquasys.utils.StationTypeUtil.StationType
import quavoTro.anorms.AnormPredImportDao
import quavoTro.model.PredMeasure

/**
 * The injector builds AnormPredImportDao for this trait without an explicit binding.
 */
@ImplementedBy(classOf[AnormPredImportDao])
trait PredImportDao {
  def importMeasures(stationId: Int, source: String, stationType: StationType, importMode: String, measures: Seq[PredMeasure]): Int
}
