// Stand-in for the maker's library (fr.aquasys), which is not served: the broker's routing keys.
package fr.aquasys.rabbitmq.api.constant

object IntegrationEngineRouting {
  val INTEGRATION_UPLOAD_FTP_MANUALLY = "integration.upload.ftp.manually"
  val INTEGRATION_PAR = "integration.par"
  val INTEGRATION_PROCESS_FILE_IAEAU = "integration.process.file.iaeau"
  val INTEGRATION_MF_OBS_TOPIC = "integration.mf.obs.*"
  val INTEGRATION_MF_OBS_JOB = "integration.mf.obs.job"
  val INTEGRATION_MF_RADAR_TOPIC = "integration.mf.radar.*"
  val INTEGRATION_MF_RADAR_JOB = "integration.mf.radar.job"
  val INTEGRATION_CEMAGREF = "integration.cemagref"
  val IMPORT_MEASURES = "rpc.import.measures"
  val PAR_IMPORT_PREVIEW = "rpc.par.import.preview"
}
