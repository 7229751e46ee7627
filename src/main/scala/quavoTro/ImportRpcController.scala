/*
 * Validates an incoming JSON import message, unpacks the station identity, user, job execution id,
 * measures and optional import options, then hands them to the DAO import method chosen by the
 * station type. The DAO result is returned as a JSON string of the form {"insert": result}. Input
 * that fails validation returns a JSON error with status 400 instead.
 */
package quavoTro

import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.job.model.GenericData
import fr.aquasys.rabbitmq.util.ErrorUtil.jsonError
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.StationTypeUtil._
import quavoTro.itf.QuavoTroDao
import quavoTro.model.ImportOptions
import play.api.libs.json.{JsPath, Json, JsValue, Reads}
import play.api.libs.json.Reads._
import play.api.libs.functional.syntax._

@Singleton
class ImportRpcController @Inject() (implicit logUtil: LogUtil,
                                     quavoTroDao: QuavoTroDao){

  /**
   * The first six fields must be present with the right JSON types, or validation fails with a
   * path-keyed error. "options" becomes None when it is absent or null.
   */
  val importMeasuresRead: Reads[(Int, String, String,
    String, Long, Seq[GenericData], Option[ImportOptions])] = (
      (JsPath \ "stationId").read[Int] and
      (JsPath \ "stationCode").read[String] and
      (JsPath \ "stationType").read[String] and
      (JsPath \ "user").read[String] and
      (JsPath \ "jobExecutionId").read[Long] and
      (JsPath \ "measures").read[Seq[GenericData]] and
      (JsPath \ "options").readNullable[ImportOptions]
    ).tupled

  def importMeasures(message : JsValue, headers:Map[String, Any], module: String, user :String): String = {
    message.validate(importMeasuresRead).fold(
      error => jsonError("bad input : " + error.toString, 400),
      input => {
        // This `user` is read from the message and shadows the method's `user` parameter, so the
        // parameter is never used below.
        val (stationId, stationCode, stationType, user, jobExecutionId, measures, options) = input

        val res = StationType(stationType) match {
          // The DAO takes the station id as a string, so the validated Int is converted here.
          case PIEZOMETRY => quavoTroDao.importPiezometry(stationId.toString, stationCode, user, jobExecutionId, measures, options)
          case HYDROMETRY => quavoTroDao.importHydrometry(stationId.toString, stationCode, user, jobExecutionId, measures, options)
          case PLUVIOMETRY => quavoTroDao.importPluviometry(stationId.toString, stationCode, user, jobExecutionId, measures, options)
        }
        Json.obj("insert" -> res).toString()
      }
    )
  }
}
