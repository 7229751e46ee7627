// Stand-in for the maker's library (fr.aquasys), which is not served: reads of stored quality data.
package fr.aquasys.daeau.quality

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.quality.sampling.Sampling

@ImplementedBy(classOf[AnormQualityDao])
trait QualityDao {
  def getSamplingsWC(stationId: Double, numSample: Int)(implicit c: Connection): Seq[Sampling]
}

class AnormQualityDao extends QualityDao {
  /** The samplings of a station's sample, by number. */
  override def getSamplingsWC(stationId: Double, numSample: Int)(implicit c: Connection): Seq[Sampling] =
    SQL"""SELECT * FROM prelevements_echantillons WHERE codequalitometre = $stationId AND numprelevement = $numSample
          ORDER BY numechantillon""".as(Macro.parser[Sampling]("numechantillon", "numprelevement", "codequalitometre", "datedebut",
      "reference", "commentaire", "referencelabo", "datearriveelabo").*)
}
