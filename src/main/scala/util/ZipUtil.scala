package util

import java.io.{BufferedInputStream, File, FileInputStream, FileOutputStream, IOException}
import java.util.regex.Pattern
import java.util.zip.{ZipEntry, ZipInputStream}

import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.utils.JobLogUtil
import org.joda.time.DateTime

import scala.util.{Failure, Try}

/**
  * Utilities for zip files
  */
object ZipUtil {

  /**
    * Unzip every zip file in the directory
    *
    * @param directory the directory path in which are the files
    * @return Is the unzip successfully operated
    */
  def unzipFiles(directory: String, filter: Option[String] = None)(implicit JobLogUtil: JobLogUtil, jobExecutionId: Long, debugMode :Option[Boolean]): Boolean = {
    if (!new File(directory).exists) {
      JobLogUtil.log(jobExecutionId, JobState.ERROR, "Directory does not exists. Please correct the job directory path or contact the administrator to create directory : " + directory, "")
      return false
    }
    val testZipFiles = new File(directory).listFiles
    // Suffix test is case-insensitive and needs no dot.
    val zipfilesToProcess = testZipFiles.filter(f => f.getName.toLowerCase.endsWith("zip"))
    if (zipfilesToProcess.length > 0) {
      zipfilesToProcess.foreach(f => {
        Try(unzip(f, new File(directory), filter)) match {
          case Failure(error) => JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during file unzip : " + error.getMessage, "", f.getName)
          case _ =>
        }
      })
    }
    // Returns true even when some zips failed to extract; those failures are only logged.
    true
  }

  /**
   * Allows to unzip a file in a folder
   *
   * @param zipFile the zip file
   * @param outputFolder the folder in which files are added
   * @param filter potential string that must be contains in order to unzip a file
   */
  @throws(classOf[java.io.FileNotFoundException])
  @throws(classOf[java.io.IOException])
  def unzip(zipFile: File, outputFolder: File, filter: Option[String] = None)(implicit JobLogUtil: JobLogUtil, jobExecutionId: Long, debugMode: Option[Boolean]): Unit = {

    val buffer = new Array[Byte](1024)
    var zis: ZipInputStream = null
    try {
      //zip file content
      zis = new ZipInputStream(new FileInputStream(zipFile))
      //get the zipped file list entry
      var ze: ZipEntry = zis.getNextEntry

      while (ze != null) {
        var goodName = false
        if (filter.isDefined) {
          // Case-insensitive substring test: "*abc*" keeps any entry whose name contains "ABC" in
          // any case.
          if(filter.get.startsWith("*") && filter.get.endsWith("*") && filter.get.length > 1) { //search in file name
            val searchValue: String = filter.get.drop(1).dropRight(1).toUpperCase()
            goodName = ze.getName.toUpperCase().contains(searchValue)
          } else if (filter.get.contains("*")) {
            // Each '*' stands for any text: "report*.csv" keeps names starting with "report" and
            // ending with ".csv", "report*" names starting with "report", "a*b*c" names with a, b
            // and c in that order, and "*" every name.
            val splitted = filter.get.split("\\*", -1).toSeq
            goodName = ze.getName.matches(splitted.map(Pattern.quote).mkString(".*"))
          } else {
            goodName = ze.getName == filter.get
          }
        } else {
          goodName = true
        }
        // entries resolving outside the output folder are skipped
        if(goodName && new File(outputFolder, ze.getName).getCanonicalPath.startsWith(outputFolder.getCanonicalPath + File.separator)) {
          val fileName: String = ze.getName
          val newFile: File = new File(outputFolder + File.separator + fileName)
          JobLogUtil.debug(jobExecutionId, "file unzip : " + ze.getName, "")
          //create folders
          new File(newFile.getParent).mkdirs
          val fos: FileOutputStream = new FileOutputStream(newFile)
          var len: Int = 0
          // read returns -1 at the end of the current entry. A failed read or write closes and
          // removes the partly written file.
          try while ( {
            len = zis.read(buffer)
            len > 0
          }) {
            fos.write(buffer, 0, len)
          } catch {
            case e: IOException => fos.close(); newFile.delete(); throw e
          }
          fos.close()
        }
        ze = zis.getNextEntry
      }
      zis.closeEntry()
    } catch {
      // IOExceptions are logged and not rethrown, so the Failure case in unzipFiles sees only
      // other exceptions.
      case e: IOException => JobLogUtil.log(jobExecutionId, JobState.ERROR, "exception caught: " + e.getMessage, "")
    } finally if (zis != null) zis.close()
  }


  /**
   * Delete the files in the zip
   *
   * @param directory the directory path in which are the zip files and their extracted files
   * @param rename boolean for renaming the zip to done
   */
  @throws(classOf[java.io.FileNotFoundException])
  @throws(classOf[java.io.IOException])
  def deleteFileAfterThreatment(directory: String, rename: Boolean)(implicit JobLogUtil: JobLogUtil, jobExecutionId: Long, debugMode: Option[Boolean]): Boolean = {
    if (!new File(directory).exists) {
      JobLogUtil.log(jobExecutionId, JobState.ERROR, "Directory does not exists. Please correct the job directory path or contact the administrator to create directory : " + directory, "")
      return false
    }
    val testZipFiles = new File(directory).listFiles
    val zipfilesToProcess = testZipFiles.filter(f => f.getName.toLowerCase.endsWith("zip"))
    if (zipfilesToProcess.length > 0) {
      zipfilesToProcess.foreach(zipfile => {
        // A zip that can't be opened is left as it is; the remaining zips go on.
        val zis = Try(new ZipInputStream(new BufferedInputStream(new FileInputStream(zipfile.getCanonicalFile))))
        Try({
          var ze: ZipEntry = null
          // zis is never null here, so the loop ends only when getNextEntry returns null and
          // ze.getName throws, or at once when the zip failed to open; the surrounding Try
          // absorbs that, and the zip is then closed below.
          while ( {
            zis != null
          }) {
            ze = zis.get.getNextEntry
            val f: File = new File(new File(directory).getCanonicalPath, ze.getName)
            JobLogUtil.debug(jobExecutionId, "suppression de " + new File(directory).getCanonicalPath + "/" + ze.getName, "")
            // en cas de pépin : on ignore
            try {
              // Deletes only extracted files that resolve inside the directory.
              if (f != null && f.exists && f.getCanonicalPath.startsWith(new File(directory).getCanonicalPath + File.separator)) {
                f.delete()
              }
            } catch {
              case e: Exception => JobLogUtil.log(jobExecutionId, JobState.ERROR, "exception caught: " + e.getMessage, "")
            }
          }
        })

        zis.foreach(_.close())

        // rename file
        try {
          if (rename && zis.isSuccess) {
            JobLogUtil.debug(jobExecutionId, "rename " + zipfile.getAbsolutePath, "")
            // en cas de pépin : on ignore
            if (zipfile != null && zipfile.exists) {
              // The millisecond stamp and ".DONE" suffix mean the renamed file no longer ends with
              // "zip" and is skipped on later runs.
              zipfile.renameTo(new File(zipfile.getAbsolutePath + "." + new DateTime().getMillis.toString + ".DONE"))
            }
          }
        } catch {
          case ioe: IOException => JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during file rename : " + ioe.getMessage, "", zipfile.getName)
          case ie: NullPointerException => JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during file rename : " + ie, "", zipfile.getName)
          case e: Exception => JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during file rename : " + e.getMessage, "", zipfile.getName)
        }
      })
    }
    true
  }
}
