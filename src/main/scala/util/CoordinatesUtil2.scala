package util

import org.locationtech.proj4j.{CRSFactory, CoordinateTransformFactory, ProjCoordinate}

object CoordinatesUtil2 {
  private val crsFactory = new CRSFactory
  private val transformFactory = new CoordinateTransformFactory

  /**
   * Converts a point between two EPSG systems (e.g. "EPSG:27572" to "EPSG:4326"); for WGS84 x is the
   * longitude and y the latitude.
   */
  def convertCoordinateWithEPSG(x: Double, y: Double, from: String, to: String): (Double, Double) = {
    val transform = transformFactory.createTransform(crsFactory.createFromName(from), crsFactory.createFromName(to))
    val result = transform.transform(new ProjCoordinate(x, y), new ProjCoordinate())
    (result.x, result.y)
  }
}
