// Stand-in for the maker's library (fr.aquasys), which is not served: job log states.
package fr.aquasys.daeau.job.model

object JobState {
  val ERROR = "error"
  val INFO = "info"
  val NOTHING_TO_DO = "nothing"
  val SUCCESS = "success"
  val WARNING = "warning"
  val START_DATA = "startData"
  val END_DATA = "endData"
  val STATION_IDS = "stationIds"
  val PROGRESS = "progress"
}
