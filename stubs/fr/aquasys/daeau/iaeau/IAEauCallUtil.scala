// Stand-in for the maker's library (fr.aquasys), which is not served: the processing-chain service, replaced by a local run that zips each input.
package fr.aquasys.daeau.iaeau

import java.io.ByteArrayOutputStream
import java.nio.file.{Files, Paths}
import java.util.Base64
import java.util.zip.{ZipEntry, ZipOutputStream}

import fr.aquasys.daeau.iaeau.model.{AquasysData, ChainBinding}
import play.api.libs.json.{JsObject, Json}

/**
 * Chains are read once from the JSON file named by the IAEAU_CHAINS environment variable
 * (default stubs/iaeau-chains.json): {"<chain code>": [<binding>, ...]}.
 */
class IAEauCallUtil {
  private lazy val chains: Map[String, Seq[ChainBinding]] = {
    val path = Paths.get(sys.env.getOrElse("IAEAU_CHAINS", "stubs/iaeau-chains.json"))
    if (Files.exists(path)) Json.parse(Files.readAllBytes(path)).as[Map[String, Seq[ChainBinding]]] else Map.empty
  }

  /** None for an unknown chain code. */
  def callIAEauBindings(chainCode: String): Option[Seq[ChainBinding]] = chains.get(chainCode)

  /**
   * Each input file comes back zipped as <name>.zip, under the first output id asked for.
   */
  def callIAEau(chainCode: String, input: JsObject, folder: String, fileName: String, jobExecutionId: Option[Long],
                fromJob: Option[Boolean] = None): Seq[AquasysData] =
    if (!chains.contains(chainCode)) Nil else {
      val outputId = (input \ "outputsToTake").as[Seq[Int]].head
      (input \ "inputs").as[Seq[AquasysData]].filter(_.bytes.isDefined).map { in =>
        val name = in.name.getOrElse(fileName)
        val out = new ByteArrayOutputStream()
        val zip = new ZipOutputStream(out)
        zip.putNextEntry(new ZipEntry(name))
        zip.write(Base64.getDecoder.decode(in.bytes.get))
        zip.close()
        AquasysData(outputId, Some(name + ".zip"), Some(Base64.getEncoder.encodeToString(out.toByteArray)))
      }
    }
}
