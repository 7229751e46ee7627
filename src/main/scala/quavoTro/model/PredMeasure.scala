package quavoTro.model

import org.joda.time.DateTime

/**
 * One forecast value of a source's run (simulationDate) for a station, horizon in hours.
 */
case class PredMeasure(stationId: Int, source: String, simulationDate: DateTime, date: DateTime, value: Double,
                       horizon: Int, jobExecutionId: Long, user: String, seed: Option[Int] = None)
