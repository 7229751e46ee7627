package sellaVia

import java.io.{File, FileOutputStream}
import java.nio.file.{Files, Paths}
import java.util.Base64

import api.Model
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.libs.json.{JsError, JsValue, Json}
import sellaVia.bindings.BindingWithFilePath
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{FileUtil, JobLogUtil, JobUtil}
import fr.aquasys.daeau.iaeau.IAEauCallUtil
import fr.aquasys.daeau.job.itf.JobFileDao
import fr.aquasys.daeau.iaeau.model.{AquasysData, ChainParameter}
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import util.JobParametersUtil

import scala.util.Try

class SellaViaController @Inject()(implicit LogUtil: LogUtil, JobLogUtil: JobLogUtil,
                                            JobFileDao: JobFileDao, IAEauCallUtil: IAEauCallUtil) extends Model {

  override def getRoutingKey(): String = IntegrationEngineRouting.INTEGRATION_PROCESS_FILE_IAEAU

  override def handleError(e: Exception, jobExecutionId: Long): Unit =
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")

  override def execute(routingKey: String, message: JsValue): Unit = {
    // match routing key with the queue name
    routingKey match {
      case IntegrationEngineRouting.INTEGRATION_PROCESS_FILE_IAEAU => executeImport(message)
      case _: String => LogUtil.info(s"Bad routing key in SellaViaController => $routingKey")
    }
  }

  def executeImport(message: JsValue): Any = {
    // parse of the job parameters
    message.validate[JobParameters].fold(
      invalid = { error =>
        print(error)
        LogUtil.error(s"Error validate Json to execute SellaVia job :\n${JsError.toJson(error).toString()}")
        Nil
      },
      valid = { jobParameters =>
        val jobExecutionId = jobParameters.jobExecutionId
        val debugMode = jobParameters.debugMode
        // retrieve user from jobParameters
        val user = jobParameters.user.get
        // retrieve filters from job parameters
        val filters = JobUtil.getFilters(jobParameters, jobExecutionId, JobLogUtil, SellaViaParams(),
          isExport = false)

        JobLogUtil.log(jobExecutionId, JobState.INFO, "Begin SellaVia job", "")

        val baseDir = sys.env.getOrElse("UPLOAD_DIRECTORY", "")

        val directory = FileUtil.toPath(baseDir + "/" + filters.inputDir)

        // check if the directory exists
        if(!new File(directory).exists) {
          JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Directory does not exists : $directory", "")
        }

        val bindings = IAEauCallUtil.callIAEauBindings(filters.chainCode).getOrElse(throw new Exception("Error while fetching IAEau bindings"))
        val inputsBindings = bindings.filter(b => Seq(3, 4, 11).contains(b.aquanodeId)).map(b =>
          (b.id, b.outputs.head.idIO, b.binding.validate[BindingWithFilePath].asOpt.getOrElse(throw new Exception("Can't parse binding")))
        )
        val fileToSend = inputsBindings.find(_._3.filePath.contains("FILENAME")).getOrElse(throw new Exception("Can't find input with FILENAME"))
        val minIdToRecup = inputsBindings.map(_._2).max + 1

        val filesToProcess = JobParametersUtil.getFilesToProcess(directory, jobParameters, Some(filters.filter), filters.dontProcessFilesInLogs,
            "*.xlsx")(JobLogUtil, JobFileDao, debugMode)
        JobLogUtil.log(jobExecutionId, if(filesToProcess.isEmpty) JobState.NOTHING_TO_DO else JobState.INFO, filesToProcess.length + " files found.", "")
        for (file <- filesToProcess) {
          try {
            logUtil.info(file.getAbsolutePath)
            val b64 = readBinaryFileToBase64(file.getAbsolutePath)
            val ad = AquasysData(fileToSend._2, name=Some(file.getName), bytes=Some(b64))
            JobLogUtil.log(jobExecutionId, JobState.INFO, s"Sending file ${file.getName} to IAEau and launching chain ${filters.chainCode}...", file.getName)
            val input = Json.obj("overrideInputNodes" -> Json.toJson(Seq(fileToSend._1)), "outputsToTake" -> Json.toJson((minIdToRecup to 100).toSeq),
              "inputs" -> Json.toJson(List(ad)), "chainParameters" -> Json.toJson(List(ChainParameter(36, "FILENAME", file.getName, new DateTime(), user))))
            val results = IAEauCallUtil.callIAEau(filters.chainCode, input, s"jobexe_$jobExecutionId", file.getName, Some(jobExecutionId), fromJob = Some(true))
            if(results.isEmpty) {
              JobLogUtil.log(jobExecutionId, JobState.WARNING, "No results received from IAEau", file.getName)
            }
            else {
              for (res <- results) {
                JobLogUtil.log(jobExecutionId, JobState.INFO, s"output received, writing file ${res.name.getOrElse("")}", file.getName)
                writeBinaryFile(FileUtil.toPath(baseDir + "/" + filters.outputDir) +
                  outputFileName(res.name.getOrElse(file.getName+".zip")), res.bytes.getOrElse(throw new Exception("Bytes not found in AquasysData")))
                JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"File ${res.name.getOrElse(file.getName+".zip")} fetched with success.", file.getName)
              }
            }
            if (filters.renameProcessedFiles.contains(true)) {
              // rename the file to avoid to process it another time
              val now = new DateTime
              val renameSucceeded = file.renameTo(new File(file.getAbsolutePath + "." + now.toString("yyyyMMddHHmmss") + ".DONE"))
              if (!renameSucceeded) {
                JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Unable to rename file : ${file.getName}", "", file.getName)
              }
            }

            JobLogUtil.setFileProcessed(file, jobExecutionId)

          } catch {
            case exception: Throwable =>
              JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error with file ${file.getName} : " + exception.getMessage, file.getName)
              exception.printStackTrace()
              logUtil.printError(exception)
          }
        }

        JobLogUtil.log(jobExecutionId, JobState.INFO, "End SellaVia job", "")
      })
  }

  def readBinaryFileToBase64(filePath: String): String = {
    try {
      val data = Files.readAllBytes(Paths.get(filePath))
      val encodedString = Base64.getEncoder.encodeToString(data)
      println("encodedString : " + encodedString)
      encodedString
    } catch {
      case ex: Exception =>
        logUtil.printError(ex)
        ex.printStackTrace()
        throw ex
    }
  }

  private def outputFileName(name: String): String = {
    if (name.isEmpty || name == "." || name == ".." || name.contains("/") || name.contains("\\") || name.contains('\u0000')) {
      throw new Exception(s"Invalid output file name : $name")
    }
    name
  }

  def writeBinaryFile(filePathWithName: String, s: String): Unit = {
    try {
      val data = Base64.getDecoder().decode(s)
      val stream = new FileOutputStream(filePathWithName)
      stream.write(data)
      stream.close()
    } catch {
      case ex: Exception =>
        logUtil.printError(ex)
        ex.printStackTrace()
        throw ex
    }
  }

  def getAquasysDataOption(data: Seq[AquasysData], id: Int): Option[AquasysData] = {
    Try(data.find(d => d.id == id).get).toOption
  }
}
