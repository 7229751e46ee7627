// Stand-in for the maker's library (fr.aquasys), which is not served: stored taxon lists of hydrobiology operations.
package fr.aquasys.daeau.quality.itf

import java.sql.Connection

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.quality.model.QualitometerOperationList

@ImplementedBy(classOf[AnormHydrobioDao])
trait HydrobioDao {
  def getOperationList(stationId: Int, operationId: Int)(implicit c: Connection): Seq[QualitometerOperationList]
}

class AnormHydrobioDao extends HydrobioDao {
  override def getOperationList(stationId: Int, operationId: Int)(implicit c: Connection): Seq[QualitometerOperationList] =
    SQL"""SELECT * FROM qualitometres_listes WHERE codequalitometre = $stationId AND codeoperation = $operationId ORDER BY codeliste"""
      .as((get[Double]("codequalitometre") ~ get[Double]("codeoperation") ~ get[Double]("codeliste") ~ get[Option[String]]("codetaxon") ~
        get[Option[Double]]("denombrementa") ~ get[Option[Double]]("denombrementb") ~ get[Option[Double]]("denombrementc") ~
        get[Option[Double]]("denombrementc2") ~ get[Option[String]]("coderemarque") ~ get[Option[Int]]("codedeveloppement") map {
        case station ~ operation ~ id ~ taxon ~ a ~ b ~ cc ~ c2 ~ remark ~ develop => QualitometerOperationList(station, operation, id,
          taxon, a, b, cc, c2, remark = remark, developpementStatus = develop)
      }).*)
}
