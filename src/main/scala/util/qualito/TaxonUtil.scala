/*
 * Upserts taxons from (code, list, name) tuples through a TaxonDao, using one database connection
 * per call. Each distinct tuple with a nonempty code gets its code normalised. An existing taxon
 * is then updated with a fresh update date and status "1". Otherwise a new taxon is built and
 * inserted. handleTaxons tallies inserts, updates and failures for the job log;
 * handleParametersNoLog does the same writes without tallies or logging.
 */
package util.qualito

import util.ErrorUtil
import fr.aquasys.daeau.job.model.JobState._
import fr.aquasys.daeau.referentials.taxon.itf.TaxonDao
import fr.aquasys.daeau.referentials.taxon.model.Taxon
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import org.joda.time.DateTime
import play.api.db.Database

import scala.util.{Failure, Success, Try}

object TaxonUtil {
  /**
   * Duplicates are dropped on whole tuples before the code is normalised, so ("12", ...) and
   * ("12.0", ...) both pass: the first inserts and the second finds that row and updates it.
   */
  def handleTaxons(ListTaxons: Seq[(String, Option[String], Option[String])])
                         (implicit LogUtil: LogUtil, JobLogUtil: JobLogUtil, taxonDao: TaxonDao, db: Database,
                          jobExecutionId: Long)
  : Unit = {db.withConnection{implicit c =>
    // counters: (inserted, updated, in error)
    val results = ListTaxons.distinct.filter(t=>t._1.nonEmpty).foldLeft((0,0,0))((acc, p) => {
      // Every ".0" is removed, not only a suffix: "12.0" becomes "12" and "1.05" becomes "15".
      val vCode : String = p._1.replace(".0","")
      val vList : Option[String] = p._2
      val vName : Option[String] = p._3
      val now : Option[DateTime] = Some(DateTime.now)
      taxonDao.get(vCode) match {
        case Some(taxon) => {
          Try {
            // Only updateDate and status change; list and name from the input are not applied to
            // an existing taxon.
            taxonDao.update(taxon.copy(updateDate = now, status = Some("1")))
          } match {
            case Failure(exception) => {
              ErrorUtil.error("Error updating parameter " + vCode, Some(exception), vCode)
              (acc._1, acc._2, acc._3 + 1)
            }
            case Success(num) => (acc._1, acc._2 + 1, acc._3)
          }
        }
        case None => {
          // Creation and update dates share the same instant; the list goes in the eighth field
          // and status "1" in the eleventh.
          val taxon = Taxon(vCode, vName, None, now, now,
            None, None, vList, None, None, Some("1"), None, None,
            None, None, None, None, None, None, None, None, None,
            None, None, None, None, None, None, None, None, None,
            None, None, None, None, None, None, None, None
          )
          Try {
            taxonDao.insert(taxon)
          } match {
            case Failure(exception) => {
              ErrorUtil.error("Error inserting parameter " + vCode, Some(exception), vCode)
              (acc._1, acc._2, acc._3 + 1)
            }
            case Success(num) => (acc._1 + 1, acc._2, acc._3)
          }
        }
      }
    })
    // Totals are logged only when above zero, and the update count is not logged.
    if (results._1 > 0) JobLogUtil.log(jobExecutionId, INFO, results._1 + " Taxon inserted : ", "")
    if (results._3 > 0) JobLogUtil.log(jobExecutionId, ERROR, results._3 + " Taxon in error (insert or update) : ", "")
  }
  }

  def handleParametersNoLog(ListTaxons: Seq[(String, Option[String], Option[String])])
                (implicit taxonDao: TaxonDao, db: Database)
  : Unit = db.withConnection{implicit c=>
    ListTaxons.distinct.filter(t=>t._1.nonEmpty).foreach(p => {
      val vCode : String = p._1.replace(".0","")
      val vList : Option[String] = p._2
      val vName : Option[String] = p._3
      val now : Option[DateTime] = Some(DateTime.now)
      taxonDao.get(vCode) match {
        case Some(taxon) => {
          // Try catches a failing write so the loop carries on with the next code.
          Try{taxonDao.update(taxon.copy(updateDate = now, status = Some("1")))}
        }
        case None => {
          val taxon = Taxon(vCode, vName, None, now, now,
            None, None, vList, None, None, Some("1"), None, None, None,
            None, None, None, None, None, None, None, None, None, None,
            None, None, None, None, None, None, None, None, None, None,
            None, None, None, None, None)
          Try{taxonDao.insert(taxon)}
        }
      }
    })
  }

}
