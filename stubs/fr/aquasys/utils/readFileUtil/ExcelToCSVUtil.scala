// Stand-in for the maker's library (fr.aquasys), which is not served: reads .xls/.xlsx sheets and text files into cells (Apache POI).
package fr.aquasys.utils.readFileUtil

import java.io.{ByteArrayInputStream, File}
import java.nio.charset.{Charset, StandardCharsets}
import java.nio.file.{Files, Paths}
import java.util.Base64

import org.apache.poi.ss.usermodel.{Cell, CellType, DataFormatter, DateUtil, Sheet, WorkbookFactory}
import org.joda.time.DateTime

import scala.jdk.CollectionConverters._
import scala.util.{Try, Using}

class ExcelToCSVUtil {
  val separators = Seq(";", ",")

  def getExcelSheetList(file: Option[File], password: Option[String]): Seq[String] =
    file.toSeq.flatMap(f => Using.resource(WorkbookFactory.create(f, password.orNull, true))(_.asScala.map(_.getSheetName).toSeq))

  /** encoding: charset of a text file, UTF-8 when empty. */
  def readFile(path: String, params: ReadFileParams, encoding: String, jobExecutionId: Option[Long]): Seq[Seq[FileData]] =
    read(path, Files.readAllBytes(Paths.get(path)), params, if (encoding.isEmpty) StandardCharsets.UTF_8 else Charset.forName(encoding))

  def readFileFromBase64(base64: String, fileName: String, params: ReadFileParams): Seq[Seq[FileData]] =
    read(fileName, Base64.getDecoder.decode(base64), params, StandardCharsets.UTF_8)

  private def read(name: String, bytes: Array[Byte], params: ReadFileParams, charset: Charset): Seq[Seq[FileData]] = {
    val rows = if (name.toLowerCase.endsWith(".xls") || name.toLowerCase.endsWith(".xlsx"))
      Using.resource(WorkbookFactory.create(new ByteArrayInputStream(bytes))) { wb =>
        readSheet(params.sheetName.map(wb.getSheet).getOrElse(wb.getSheetAt(0)))
      }
    else {
      val separator = if (params.tabSeparated.contains(true)) "\t" else separators(params.splitChar.getOrElse(0))
      new String(bytes, charset).split("\r?\n").toSeq.map(_.split(java.util.regex.Pattern.quote(separator), -1).toSeq.map(textCell))
    }
    val lines = if (params.skipHeaders.contains(true)) rows.drop(1) else rows
    // rectangular rows, so fixed column indexes hold on every line
    val width = params.upperRange.getOrElse(if (lines.isEmpty) 0 else lines.map(_.length).max)
    lines.map(l => l.take(width).padTo(width, FileData()))
  }

  private def textCell(s: String): FileData = {
    val v = s.trim
    if (v.isEmpty) FileData() else FileData(Try(v.replace(',', '.').toDouble).toOption, Some(v))
  }

  private def readSheet(sheet: Sheet): Seq[Seq[FileData]] = (0 to sheet.getLastRowNum).map { r =>
    Option(sheet.getRow(r)).map(row => (0 until Math.max(row.getLastCellNum.toInt, 0)).map(c => Option(row.getCell(c)).map(sheetCell).getOrElse(FileData()))).getOrElse(Nil)
  }

  private val formatter = new DataFormatter()

  /** A cell as the same text in a CSV line: its text as the sheet shows it (4321, not 4321.0); a number keeps its value. */
  private def sheetCell(cell: Cell): FileData = {
    val cellType = if (cell.getCellType == CellType.FORMULA) cell.getCachedFormulaResultType else cell.getCellType
    cellType match {
      case CellType.NUMERIC =>
        val style = cell.getCellStyle
        textCell(formatter.formatRawCellContents(cell.getNumericCellValue, style.getDataFormat, style.getDataFormatString))
          .copy(value = Some(cell.getNumericCellValue), dateValue = if (DateUtil.isCellDateFormatted(cell)) Some(new DateTime(cell.getDateCellValue)) else None)
      case CellType.STRING => textCell(cell.getStringCellValue)
      case CellType.BOOLEAN => textCell(cell.getBooleanCellValue.toString)
      case _ => FileData()
    }
  }
}
