// Stand-in for the maker's library (fr.aquasys), which is not served: a node binding of a processing chain.
package fr.aquasys.daeau.iaeau.model

import play.api.libs.json.{JsValue, Json, Reads}

case class ChainOutput(idIO: Int)

case class ChainBinding(id: Int, aquanodeId: Int, outputs: Seq[ChainOutput], binding: JsValue)

object ChainOutput {
  implicit val reads: Reads[ChainOutput] = Json.reads[ChainOutput]
}

object ChainBinding {
  implicit val reads: Reads[ChainBinding] = Json.reads[ChainBinding]
}
