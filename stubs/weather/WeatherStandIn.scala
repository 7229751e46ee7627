// Stand-in for the back-office (AQUA6BO_URL) and weather-data (METEODATA_URL) web services, which can't be had here.
package weather

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.file.{Files, Paths}

import com.sun.net.httpserver.HttpServer
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json._

import scala.util.Try

/**
 * Answers the calls of MFController and MF_RadarController from a JSON data file by filtering it on the query:
 * {
 *   "stations": [{"code", "name", "x", "y", "altitude", "townCode"}],            by city, department or code
 *   "measures": {"<code>": {"<typeId>": [[date, value, qualification]]}},         from startDate
 *   "climatic", "obs": {"<code>": [{"date", "rain", "temperature", "radiation"}]}, startDate to endDate
 *   "safranStations": {"<cityCode>": [{"x", "y", "name"}]},
 *   "safranMeasures": {"<coords>": [[date, rain, etp, etr, temperature, wind, humidity, soilHumidity, radiation,
 *                                    drain, runoff, humiditySpe, temperatureMin, temperatureMax, snow]]},   from startDate
 *   "arome", "arpege", "ecmwf": {"<coords>": [[simulationDate, date, value]]},
 *   "ecmwfSeeds": {"<coords>": [[simulationDate, date, value, seed]]}
 * }
 * Dates are epoch milliseconds or ISO-8601 strings. An unknown station on the CLIMATO endpoint answers 404.
 */
object WeatherStandIn {
  private val forecast = "/data/climaticPrevi/(?:mf/)?(arome|arpege|ecmwf|ecmwfSeeds)/measures".r

  def main(args: Array[String]): Unit = {
    start(args(0), args(1).toInt)
    println(s"Weather stand-in serving ${args(0)} on port ${args(1)}")
  }

  def start(dataFile: String, port: Int): HttpServer = {
    val data = Json.parse(Files.readAllBytes(Paths.get(dataFile)))
    val server = HttpServer.create(new InetSocketAddress(port), 0)
    server.createContext("/", exchange => {
      val query = Option(exchange.getRequestURI.getRawQuery).toSeq.flatMap(_.split("&")).map(_.split("=", 2))
        .collect { case Array(k, v) => k -> URLDecoder.decode(v, "UTF-8") }.toMap

      def dateOf(row: JsValue): Long = (row match {
        case a: JsArray => a(0)
        case o => o \ "date"
      }).as[DateTime].getMillis

      def rows(found: JsLookupResult): JsArray = JsArray(found.asOpt[Seq[JsValue]].getOrElse(Nil).filter(row =>
        query.get("startDate").forall(dateOf(row) >= _.toLong) && query.get("endDate").forall(dateOf(row) <= _.toLong)))

      val answer: Try[Option[JsValue]] = Try(exchange.getRequestURI.getPath match {
        case "/data/climatic/mf/stations" =>
          val stations = (data \ "stations").as[Seq[JsObject]]
          query.get("code") match {
            case Some(code) => stations.find(s => (s \ "code").as[String] == code)
            case None => Some(JsArray(stations.filter(s => (s \ "townCode").asOpt[String].exists(town =>
              query.get("city").contains(town) || query.get("department").exists(town.startsWith)))))
          }
        case "/data/climatic/mf/measures" => Some(rows(data \ "measures" \ query("code") \ query("typeId")))
        case "/data/climatic/mfAPI/climatic" => Some(data \ "climatic" \ query("code")).filter(_.isDefined).map(rows)
        case "/data/climatic/mfAPI/obs" => Some(rows(data \ "obs" \ query("code")))
        case "/data/climatic/mf/SAFRAN/stations" => Some(rows(data \ "safranStations" \ query("code")))
        case "/data/climatic/mf/SAFRAN/measures" => Some(rows(data \ "safranMeasures" \ query("coords")))
        case forecast(model) => Some(rows(data \ model \ query("coords")))
        case _ => None
      })
      val (status, body) = answer.map(_.map(200 -> _.toString).getOrElse(404 -> "")).getOrElse(400 -> "")
      val bytes = body.getBytes("UTF-8")
      exchange.getResponseHeaders.add("Content-Type", "application/json")
      exchange.sendResponseHeaders(status, if (bytes.isEmpty) -1 else bytes.length)
      exchange.getResponseBody.write(bytes)
      exchange.close()
    })
    server.start()
    server
  }
}
