/*
 * Records which CSV column holds each field when rows are linked to users, withdrawal points and
 * Previ usages, with optional volume and comment columns for attribution or authorisation files.
 * The three link columns use -1 for "not set", the optional ones use None, and allColumnsValues
 * gathers only the set ones into a zero-based index list.
 */
package agri.par

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * Example: idUsagerColumn = 3 and volumeDemandeColumn = Some(5), with every other field left at
 * its default, gives Seq(2, 4). A value of Some(-1) is dropped exactly like None.
 */
case class LinksColumnPAR( // Colonnes pour les liens
                           idUsagerColumn: Int = -1,
                           idPointDePrelevementColumn: Int = -1,
                           idUsagePreviColumn: Int = -1, // champs spécifiques à Previ

                           // Colonnes pour les CSV PAR ATTRIBUTIONS
                           volumeDemandeColumn: Option[Int] = None,
                           volumeDemandeEtiageColumn: Option[Int] = None,
                           volumeAttribueColumn: Option[Int] = None,
                           volumeAttribueEtiageColumn: Option[Int] = None,
                           commentaireAttributionColumn: Option[Int] = None,

                           // Colonnes pour les CSV PAR AUTORISATIONS
                           volumeAutoriseColumn: Option[Int] = None,
                           volumeAutoriseEtiageColumn: Option[Int] = None,
                           commentaireAutorisationColumn: Option[Int] = None,
                           debitAutorisationColumn: Option[Int] = None)
{
  // Indices of the configured columns, shifted from 1-based to 0-based
  def allColumnsValues(): Seq[Int] = Seq(
    idUsagerColumn, idPointDePrelevementColumn, idUsagePreviColumn,
    volumeDemandeColumn.getOrElse(-1), volumeDemandeEtiageColumn.getOrElse(-1),
    volumeAttribueColumn.getOrElse(-1), volumeAttribueEtiageColumn.getOrElse(-1),
    commentaireAttributionColumn.getOrElse(-1), volumeAutoriseColumn.getOrElse(-1),
    volumeAutoriseEtiageColumn.getOrElse(-1), commentaireAutorisationColumn.getOrElse(-1),
    debitAutorisationColumn.getOrElse(-1)).filter(v => v != -1).map(v => v - 1)
}

object LinksColumnPAR {
  /**
   * Implicit Play JSON Format derived from the case class fields, so this configuration can be
   * read and written as JSON wherever it is in scope.
   */
  implicit val format: Format[LinksColumnPAR] = Jsonx.formatCaseClass[LinksColumnPAR]
}
