/*
 * Names of integration kinds, held as plain string constants.
 */
package constant

object IntegrationType {
  val STATION_INTEGRATION = "stationIntegration"
  val DATA_INTEGRATION = "dataIntegration"
  val DATA_FULL_INTEGRATION = "dataFullIntegration"
}
