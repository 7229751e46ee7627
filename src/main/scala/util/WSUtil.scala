package util

import play.api.http.Status
import play.api.libs.json._
import play.api.libs.ws.{WSClient, WSResponse}

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

/** Util class for API call */
object WSUtil {
  implicit val context: ExecutionContext = ExecutionContext.global

  /**
   * The token is read once, when the object is first used; later changes to the environment are
   * not seen.
   */
  private val authorization = ("Authorization", System.getenv("APPLICATION_TOKEN"))

  /**
    * Parse a response to convert it to an object expected
    * @param future future result of the query
    * @param url url of the query (used in error messages)
    * @param handledErrors list of handled error (associated with callback function to apply)
    * @param timeout timeout for the query
    * @tparam T type of the response expected
    * @return the object expected wrapped in option, or None if an error occurred
    */
  def response[T](future: Future[WSResponse], url: String, handledErrors: Seq[(Int, () => Unit, Option[T])] = Nil,
                  timeout: Duration = 20.minutes)(implicit reads: Reads[T]): Option[T] = {
    // Blocks the calling thread; when the timeout elapses it throws instead of returning None,
    // which is what the retrying callers catch.
    val r = Await.result(future, timeout)
    r.status match {
      // 206 is accepted here, whereas responseWithReads and responseTry accept only 200.
      case Status.OK | Status.PARTIAL_CONTENT =>
        r.json.validate[T] match {
          case s: JsSuccess[T] =>
            Some(s.get)
          case e: JsError =>
            println(e.toString())
            None
        }
      case _ =>
        // The first entry with a matching status wins; its callback runs before its value is
        // returned.
        handledErrors.find(error => error._1 == r.status) match {
          case Some(error) =>
            error._2()
            error._3
          case _ =>
            println("Unexpected response received with url : " + url)
            println(r.status + " : " + r.statusText)
            None
        }
    }
  }

  def responseWithReads[T](future: Future[WSResponse], reads: Reads[T], url: String, handledErrors: Seq[(Int, () => Unit, Either[T, Exception])] = Nil): Future[Either[T, Exception]] = {
    future
      .map(response => response.status match {
        case Status.OK =>
          // The parse is wrapped so a non-JSON body becomes a Right instead of a failed Future.
          Try(response.json) match {
            case Success(json) =>
              json.validate[T](reads) match {
                case JsSuccess(t, _) =>
                  Left(t)
                case e: JsError =>
                  Right(new Exception(e.toString))
              }
            case Failure(e) =>
              println("ERROR : failed to read json with url : " + url)
              e.printStackTrace()
              Right(new Exception(e))
          }
        case _ =>
          handledErrors.find(error => error._1 == response.status) match {
            case Some(error) =>
              error._2()
              error._3
            case _ =>
              println("Unexpected response received with url : " + url)
              Right(new Exception(response.status + ": " + response.statusText + ", with url " + url))
          }
      })
  }

  def responseTry[T](future: Future[WSResponse], reads: Reads[T]): Future[Try[T]] = {
    future
      .map(response => response.status match {
        case Status.OK =>
          // Not wrapped in Try, so a body that is not JSON fails the returned Future.
          response.json.validate[T](reads) match {
            case JsSuccess(t, _) =>
              Success(t)
            case e: JsError =>
              Failure(new Exception(e.toString))
          }
        case _ =>
          Failure(new Exception(response.status + ": " + response.statusText))
      })
  }

  def simpleGet[T](url: String, nb: Int = 3, timeout: Duration = 5.minutes)(implicit reads: Reads[T], ws: WSClient): Option[T] =
    try{
      response[T](ws.url(url).withRequestTimeout(timeout).get(), url, timeout = timeout)
    } catch {
      // Retries go through getWithAuthOneTry, so they carry the Authorization header and its
      // 2-minute default timeout rather than the timeout given here.
      case _: Throwable if nb > 0 =>
        println(" Error on appel " + url +" "+ nb)
        Thread.sleep(5000)
        getWithAuthOneTry[T](url, nb-1)
      // With nb at 0, the retry gets -1, so getWithAuthOneTry makes exactly one more call and
      // throws if that one fails.
      case _: Throwable if nb == 0 =>
        println(" Error on url  " + url +" "+ nb)
        Thread.sleep(5000)
        getWithAuthOneTry[T](url, nb-1)
      // Reached only when nb starts negative.
      case _: Throwable =>
        None
    }

  def simpleGetWithReads[T](url: String, reads: Reads[T])(implicit ws: WSClient): Future[Either[T, Exception]] =
    responseWithReads(ws.url(url).withRequestTimeout(20.minutes).get(), reads, url)

  def simplePostWithReads[T](url: String, json: JsValue, reads: Reads[T])(implicit ws: WSClient): Future[Either[T, Exception]] =
    responseWithReads(ws.url(url).withRequestTimeout(20.minutes).post(json), reads, url)

  def simpleGetTry[T](url: String, reads: Reads[T])(implicit ws: WSClient): Future[Try[T]] =
    responseTry(ws.url(url).withRequestTimeout(20.minutes).get(), reads)

  def simpleGetWithAuthTry[T](url: String, reads: Reads[T])(implicit ws: WSClient): Future[Try[T]] =
    responseTry(ws.url(url).withHttpHeaders(authorization).withRequestTimeout(20.minutes).get(), reads)

  def simplePostTry[T](url: String, json: JsValue, reads: Reads[T])(implicit ws: WSClient): Future[Try[T]] =
    responseTry(ws.url(url).withRequestTimeout(20.minutes).post(json), reads)

  /**
    * To easily call the API with authentication
    * @param url url of the query
    * @param handledErrors list of handled error (associated with callback function to apply)
    * @tparam T type of the response expected
    * @return the object expected wrapped in option, or None if an error occurred
    */
  def getWithAuth[T](url: String, handledErrors: Seq[(Int, () => Unit, Option[T])] = Nil)
                 (implicit reads: Reads[T], ws: WSClient): Option[T] = getWithAuthOneTry(url, 4, handledErrors)

  // simple get with headers and retry if fail
  def getWithAuthOneTry[T](url: String, nb: Int, handledErrors: Seq[(Int, () => Unit, Option[T])] = Nil,
                           timeout: Duration = 2.minutes)
                          (implicit reads: Reads[T], ws: WSClient): Option[T] =
    try {
      response[T](ws.url(url).withHttpHeaders(authorization).withRequestTimeout(timeout).get(), url, handledErrors, timeout)
    } catch {
      // Only exceptions reach here (timeouts, connection errors, a body that is not JSON);
      // unhandled error statuses return None without a retry. Retries count down to -1, so
      // getWithAuth's 4 allows six calls in all. Retries keep the handledErrors and timeout.
      case t: Throwable if nb >= 0 =>
        println(t)
        println("Error on call " + url + " " + nb)
        Thread.sleep(5000) // Wait 5 seconds
        getWithAuthOneTry[T](url, nb - 1, handledErrors, timeout)
      case _: Throwable =>
        throw new Exception("url not respond with 3 attempts : " + url)
    }

  // post with header call with Aqua6.BO
  def postAqua6BO[T](url: String, body: String, timeout: Duration = 2.minutes, attempt: Int = 1)
                          (implicit reads: Reads[T], ws: WSClient): Option[T] =
    try {
      response[T](ws.url(url).withHttpHeaders(authorization).withRequestTimeout(timeout).post(body), url, timeout = timeout)
    } catch {
      // attempt starts at 1, so three calls are made before giving up.
      case _: Throwable if attempt < 3 =>
        Thread.sleep(5000)
        postAqua6BO[T](url, body, timeout, attempt + 1)
      case _: Throwable =>
        throw new Exception("url not respond with 3 attempts : " + url)
    }

  // post with header call with Aqua6.BO
  def postAqua6BOAsString(url: String, body: String)(implicit ws: WSClient): String = {
    val resp = Await.result(ws.url(url).withHttpHeaders(fr.aquasys.utils.WSUtil.getAqua6BoHeaders: _*).withRequestTimeout(2.minutes).post(body), 2.minutes)
    // Any status other than 200, including 206, throws.
    if(resp.status != Status.OK)
      throw new Exception("Error whith Aqua6BO call : " + url + ", " + resp.status + " : " + resp.statusText)
    resp.body
  }

  def getWithAuthWithReads[T](url: String, reads: Reads[T], auth: Option[(String, String)] = None, handledErrors: Seq[(Int, () => Unit, Either[T, Exception])] = Nil)(implicit ws: WSClient): Future[Either[T, Exception]] =
    // A given auth pair replaces the default Authorization header.
    responseWithReads(ws.url(url).withHttpHeaders(auth.getOrElse(authorization)).withRequestTimeout(20.minutes).get(), reads, url, handledErrors)

  // simple get returning the raw body
  def getAsString(url: String)(implicit ws: WSClient): String =
    // The status is not checked; an error page body is returned like any other.
    Await.result(ws.url(url).withRequestTimeout(20.minutes).get(), 20.minutes).body

}
