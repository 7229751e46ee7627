/*
 * Contract for importing station measures and quality operations, implemented by AnormQuavoTroDao.
 */
package quavoTro.itf

import com.google.inject.ImplementedBy
import fr.aquasys.daeau.job.model.GenericData
import fr.aquasys.utils.StationTypeUtil.StationType
import org.joda.time.DateTime
import quavoTro.anorms.AnormQuavoTroDao
import quavoTro.model.{CompleteOperationImport, ImportOptions}

/**
 * Without another binding, the injector supplies AnormQuavoTroDao.
 */
@ImplementedBy(classOf[AnormQuavoTroDao])
trait QuavoTroDao {
  def importPiezometry(stationId: String, stationCode: String, user: String, jobExecutionId: Long,
                       measures: Seq[GenericData], options: Option[ImportOptions]): Int
  def importHydrometry(stationId: String, stationCode: String, user: String, jobExecutionId: Long,
                       measures: Seq[GenericData], options: Option[ImportOptions]): Int
  def importPluviometry(stationId: String, stationCode: String, user: String, jobExecutionId: Long,
                        measures: Seq[GenericData], options: Option[ImportOptions]): Int
  /**
   * With the default None, only measures stored without a point are considered.
   */
  def getLastDateByStation(stationType: StationType, typeId: Int, stationId: Int, point: Option[Int] = None): Option[DateTime]
  /**
   * Returns nothing; the outcome of each operation goes to the job log.
   */
  def importQuality(stationId: String, stationCode: String, jobExecutionId: Long, operations: Seq[CompleteOperationImport],
                    user: String, options: Option[ImportOptions]): Unit
}
