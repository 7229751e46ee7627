// Stand-in for the maker's library (fr.aquasys), which is not served: the parameters referential (no member is used here).
package fr.aquasys.daeau.referentials.parameter.itf

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormParameterDao])
trait ParameterDao

class AnormParameterDao extends ParameterDao
