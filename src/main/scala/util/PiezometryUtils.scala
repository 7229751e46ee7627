package util

object PiezometryUtils {

  /**
   * Returns None only when label is None; any unrecognised text becomes Some(0), and the level and
   * value labels share codes 1 and 2.
   */
  def getObtainingMode(label: Option[String]):Option[Int] = label.flatMap {
    _ match {
      case "Mode d'obtention inconnu" => Some(0)
      case "Côte mesurée" => Some(1)   //"measured level"
      case "Côte reconstituée" => Some(2)  //"reconstituted level"
      case "Valeur mesurée" => Some(1) //"measured value"
      case "Valeur reconstituée" => Some(2) //"reconstituted value"
      case _ => Some(0) // "unknown mode"
  }
  }

  def getStatus(label: String):Option[Int] = label match {
    case "Donnée brute" => Some(1) //raw data
    case "Donnée contrôlée niveau 1" => Some(2) //"checked data level 1"
    case "Donnée contrôlée niveau 2" => Some(3) //checked data level 2
    case "Donnée interprétée" => Some(4) // interpreted data
    // Unknown labels fall back to 1, so this never returns None.
    case _ => Some(1)
  }

  def getQualification(label: String):Option[Int] = label match {
    case "Non qualifié" => Some(4)
    case "Correcte" => Some(1)
    case "Incertaine" => Some(3)
    case "Incorrecte" => Some(2)
    // Unknown labels get 1 like "Correcte", not 4.
    case _ => Some(1) // "correct"
  }

}
