// Stand-in for the maker's library (fr.aquasys), which is not served: a taxon of the referential.
package fr.aquasys.daeau.referentials.taxon.model

import org.joda.time.DateTime

/**
 * 39 positional fields as the callers build it; pN are positions they only ever fill with None, so they are not stored.
 */
case class Taxon(code: String, name: Option[String] = None, latinName: Option[String] = None,
                 creationDate: Option[DateTime] = None, updateDate: Option[DateTime] = None,
                 p6: Option[String] = None, p7: Option[String] = None, list: Option[String] = None,
                 p9: Option[String] = None, p10: Option[String] = None, status: Option[String] = None,
                 p12: Option[String] = None, p13: Option[String] = None, p14: Option[String] = None,
                 p15: Option[String] = None, p16: Option[String] = None, p17: Option[String] = None,
                 p18: Option[String] = None, p19: Option[String] = None, p20: Option[String] = None,
                 p21: Option[String] = None, p22: Option[String] = None, p23: Option[String] = None,
                 p24: Option[String] = None, p25: Option[String] = None, p26: Option[String] = None,
                 p27: Option[String] = None, p28: Option[String] = None, p29: Option[String] = None,
                 p30: Option[String] = None, p31: Option[String] = None, p32: Option[String] = None,
                 p33: Option[String] = None, p34: Option[String] = None, p35: Option[String] = None,
                 p36: Option[String] = None, p37: Option[String] = None, p38: Option[String] = None,
                 p39: Option[String] = None)
