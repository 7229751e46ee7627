// Stand-in for the maker's library (fr.aquasys), which is not served: the cities referential.
package fr.aquasys.daeau.referentials.city.itf

import javax.inject.Inject

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.city.model.City
import play.api.db.Database

@ImplementedBy(classOf[AnormCityDao])
trait CityDao {
  def createCities(cities: Seq[City]): Int
}

class AnormCityDao @Inject()(database: Database) extends CityDao {
  /** Cities already known by their code are kept as they are. Returns the number created. */
  override def createCities(cities: Seq[City]): Int = database.withTransaction { implicit c =>
    cities.map(city => SQL"INSERT INTO communes (code, nom) VALUES (${city.id}, ${city.name}) ON CONFLICT (code) DO NOTHING".executeUpdate()).sum
  }
}
