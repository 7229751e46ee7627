// Stand-in for the maker's library (fr.aquasys), which is not served: the volumes declared for an exploitation's installation.
package fr.aquasys.daeau.agri_mobile.links.declaration.volume

import org.joda.time.DateTime

case class DeclarationVolumes(idExploitation: Option[Long],
                              idInstallation: Option[Long],
                              year: Option[Int],
                              idSurvey: Option[Long],
                              askedVolume: Option[Double],
                              attributedVolume: Option[Double],
                              attributionComment: Option[String],
                              attributionLogin: Option[String],
                              attributionDate: Option[DateTime],
                              authorizedVolume: Option[Double],
                              authorizedComment: Option[String],
                              authorizedLogin: Option[String],
                              authorizedDate: Option[DateTime],
                              authorizedFlow: Option[Double],
                              askedLowWaterVolume: Option[Double],
                              attributedLowWaterVolume: Option[Double],
                              authorizedLowWaterVolume: Option[Double],
                              idProvisionalUsage: Option[Long])
