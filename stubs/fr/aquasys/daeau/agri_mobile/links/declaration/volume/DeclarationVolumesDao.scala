// Stand-in for the maker's library (fr.aquasys), which is not served: stores declared volumes in agri_prel_volumes.
package fr.aquasys.daeau.agri_mobile.links.declaration.volume

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormDeclarationVolumesDao])
trait DeclarationVolumesDao {
  def insertVolumesWC(volumes: DeclarationVolumes)(implicit c: Connection): Int
}

class AnormDeclarationVolumesDao extends DeclarationVolumesDao {
  override def insertVolumesWC(v: DeclarationVolumes)(implicit c: Connection): Int =
    SQL"""INSERT INTO agri_prel_volumes (idenquete, annee, idexploitation, codeinstallation, idusageprevi, volumedemande,
          volumedemandeetiage, volumeattribue, volumeattribueetiage, commentaireattribution, loginattribution, dateattribution,
          volumeautorise, volumeautorisetiage, commentaireautorisation, loginautorisation, dateautorisation, debitautorisation)
          VALUES (${v.idSurvey}, ${v.year}, ${v.idExploitation}, ${v.idInstallation}, ${v.idProvisionalUsage}, ${v.askedVolume},
          ${v.askedLowWaterVolume}, ${v.attributedVolume}, ${v.attributedLowWaterVolume}, ${v.attributionComment},
          ${v.attributionLogin}, ${v.attributionDate.map(_.toDate)}, ${v.authorizedVolume}, ${v.authorizedLowWaterVolume},
          ${v.authorizedComment}, ${v.authorizedLogin}, ${v.authorizedDate.map(_.toDate)}, ${v.authorizedFlow})""".executeUpdate()
}
