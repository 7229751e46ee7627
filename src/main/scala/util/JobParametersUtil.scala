/*
 * Helpers for batch jobs that check which data types a job's parameters request, log only when an
 * execution id exists, and pick the files in a directory that a job should handle. Both file
 * pickers use the same wildcard rules, with the given extension as the filter when none is set.
 * They can then drop names that the job logs already record as processed. A manual import skips
 * the scan and returns one empty entry.
 */
package util

import java.io.File

import constant.{ImportMode, IntegrationType}
import fr.aquasys.daeau.job.itf.JobFileDao
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.utils.JobLogUtil

object JobParametersUtil {

  def hasDataType(parameters: JobParameters, dataType: String) : Boolean = {
    parameters.dataTypes match {
      case None => false
      // Names are compared case-insensitively, and parameters with no data-type list never match.
      case Some(dataTypes) => dataTypes.exists(_.toLowerCase() == dataType.toLowerCase())
    }
  }

  def jobLog(jobExecutionId: Option[Long], state: String, text: String, code: String, name: String)(implicit JobLogUtil: JobLogUtil): Unit = {
    // With no execution id, nothing is logged, so callers can pass an optional id without checking
    // it first.
    if (jobExecutionId.isDefined) {
      JobLogUtil.log(jobExecutionId.get, state, text, code, name)
    }
  }

  /**
    *
    * @return [0]: station integration, [1]: data integration, [2]: full data integration
    */
  def hasDataTypes(parameters: JobParameters) : (Boolean, Boolean, Boolean)= {
    ( hasDataType(parameters, IntegrationType.STATION_INTEGRATION),
      hasDataType(parameters, IntegrationType.DATA_INTEGRATION) || !hasDataType(parameters, ImportMode.NOTHING),
      hasDataType(parameters, IntegrationType.DATA_FULL_INTEGRATION)|| hasDataType(parameters, ImportMode.REPLACE_HISTO))
  }

  def getFilesToProcess(dir: String, jobParameters: JobParameters, filter : Option[String], dontProcessFilesInLogs: Option[Boolean], extension: String)(implicit JobLogUtil: JobLogUtil, JobFileDao: JobFileDao, debugMode : Option[Boolean]): Seq[File] = {

    // A manual import never reads the directory and returns a single File with an empty path, not
    // an empty sequence.
    if(jobParameters.isManualImport.getOrElse(false)){
      return Seq(new File(""))
    }

    // Without an explicit filter, the extension becomes the filter, so it must match a whole name
    // unless it contains '*'.
    val filterUsed = filter.getOrElse(extension)

    // More than one '*' is allowed only as a wrapping pair. For example, "a*b*" writes two error
    // lines and throws, while "*ab*" passes.
    if (filterUsed.count(_ == '*') >= 2 && (!filterUsed.startsWith("*") || !filterUsed.endsWith("*"))) {
      JobLogUtil.log(jobParameters.jobExecutionId, JobState.ERROR, s"Bad filter -> ${filterUsed}" , "")
      JobLogUtil.log(jobParameters.jobExecutionId, JobState.ERROR, "Bad filter. If multiple * used, it must start and end with it (ex: *filter*)", "")
      throw new Exception("Bad filter")
    }

    // A wrapped filter is a case-insensitive substring test: "*report*" searches for REPORT and
    // keeps Daily_Report.csv. A bare "*" fails the length check and falls through to the
    // prefix/suffix branch, where it matches every name.
    val filteredFiles: Seq[File] = if (filterUsed.startsWith("*") && filterUsed.endsWith("*") && filterUsed.length > 1) {
      val searchValue = filterUsed.drop(1).dropRight(1).toUpperCase
      // A missing directory lists no file.
      val testFiles = Option(new File(dir).listFiles).toSeq.flatten
      testFiles.filter(file => file.getName.toUpperCase.contains(searchValue))
    }else if (filterUsed.contains("*")) {
      // A single inner '*' splits into prefix and suffix. For example, "data*.csv" gives starts
      // "data" and ends ".csv"; "data*" gives only starts, and a lone "*" neither.
      val splitted: Seq[String] = filterUsed.split("\\*")
      val starts = if(!splitted.isEmpty) splitted.head else ""
      val ends = if(splitted.length > 1) splitted(1) else ""
      // Only this branch logs a missing directory as nothing to do, and it returns one empty-path
      // File instead of no files.
      if(!new File(dir).isDirectory){
        JobLogUtil.log(jobParameters.jobExecutionId, JobState.NOTHING_TO_DO, s"Le dossier n'existe pas $dir", "")
        Seq(new File(""))
      } else {
        val testFiles = new File(dir).listFiles
        testFiles.filter(file => file.getName.startsWith(starts) && file.getName.endsWith(ends))
      }
    } else {
      // A filter with no '*' keeps only names that match it exactly, with case.
      Option(new File(dir).listFiles).toSeq.flatten.filter(file => file.getName == filterUsed)
    }

    // Only an explicit true turns the check on; None acts like false. Each name already processed
    // gets a debug line before it is filtered out.
    val res = if(dontProcessFilesInLogs.contains(true)){
      val processedFiles = JobLogUtil.getProcessedFileNames(jobParameters.jobExecutionId)
      filteredFiles.map { f =>
        if (processedFiles.contains(f.getName))
          JobLogUtil.debug(jobParameters.jobExecutionId, s"The file has already been processed ${f.getName}", "", debugMode = debugMode)
      }
      filteredFiles.filter(f =>
        !processedFiles.contains(f.getName)
      )
    }else{
      filteredFiles
    }
    // Names containing .DONE are dropped last, whether or not the processed-file check ran.
    res.filter(!_.getName.contains(".DONE"))
  }

  /**
   * Gives file names with the same filter rules. Unlike the File version, it returns Seq("") for a
   * manual import, logs skipped names at the nothing-to-do level instead of as debug lines, and
   * keeps .DONE names.
   */
  def getNameFilesToProcess(dir: String, jobParameters: JobParameters, filter : Option[String], dontProcessFilesInLogs: Option[Boolean], extension: String)(implicit JobLogUtil: JobLogUtil): Seq[String] = {

    if(jobParameters.isManualImport.getOrElse(false)){
      return Seq("")
    }

    val filterUsed = filter.getOrElse(extension)

    if (filterUsed.count(_ == '*') >= 2 && (!filterUsed.startsWith("*") || !filterUsed.endsWith("*"))) {
      JobLogUtil.log(jobParameters.jobExecutionId, JobState.ERROR, s"Bad filter -> $filterUsed$dir" , "")
      JobLogUtil.log(jobParameters.jobExecutionId, JobState.ERROR, s"Bad filter. If multiple * used, it must start and end with it (ex: *filter*)$dir", "")
      throw new Exception("Bad filter")
    }

    val filteredFiles: Seq[String] = if (filterUsed.startsWith("*") && filterUsed.endsWith("*") && filterUsed.length > 1) {
      val searchValue = filterUsed.drop(1).dropRight(1).toUpperCase
      val testFiles = Option(new File(dir).list).toSeq.flatten
      testFiles.filter(fileName => fileName.toUpperCase.contains(searchValue))
    }else if (filterUsed.contains("*")) {
      val splitted: Seq[String] = filterUsed.split("\\*")
      val starts = if(!splitted.isEmpty) splitted.head else ""
      val ends = if(splitted.length > 1) splitted(1) else ""
      if(!new File(dir).isDirectory){
        JobLogUtil.log(jobParameters.jobExecutionId, JobState.NOTHING_TO_DO, s"Le dossier n'existe pas $dir", "")
        // A missing directory gives a single empty name here, not an empty sequence.
        Seq("")
      } else {
        val testFiles = new File(dir).list
        testFiles.filter(fileName => fileName.startsWith(starts) && fileName.endsWith(ends))
      }
    } else {
      Option(new File(dir).list).toSeq.flatten.filter(fileName => fileName == filterUsed)
    }

    if(dontProcessFilesInLogs.contains(true)){
      val processedFiles = JobLogUtil.getProcessedFileNames(jobParameters.jobExecutionId)
      filteredFiles.map { f =>
        if (processedFiles.contains(f))
          JobLogUtil.log(jobParameters.jobExecutionId, JobState.NOTHING_TO_DO, s"The file has already been processed ${f}", "")
      }
      filteredFiles.filter(f =>
        !processedFiles.contains(f)
      )
    }else{
      filteredFiles
    }
  }
}
