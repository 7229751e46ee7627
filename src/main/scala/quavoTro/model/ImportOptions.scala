/*
 * Import settings read from a message's JSON.
 */
package quavoTro.model

import play.api.libs.json.{Json, Reads}

/**
 * importMode is one of constant.ImportMode; none means ADD_LAST_DATA.
 */
case class ImportOptions(qualification: Option[Int] = None,
                         importMode: Option[String] = None,
                         campaignId: Option[Int] = None,
                         status: Option[Int] = None,
                         producerId: Option[Int] = None,
                         fileName: Option[String] = None,
                         validation: Option[Boolean] = None)

object ImportOptions {
  /**
   * Fields absent from the JSON become None. Only Reads is defined, so these options are read but
   * never written back as JSON.
   */
  implicit val reads: Reads[ImportOptions] = Json.reads[ImportOptions]
}
