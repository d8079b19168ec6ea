/*
 * Resolves a short link by walking its redirect chain through ShortUrlRedirects on a background
 * thread, issuing one tightly configured OkHttp request per hop, and posts the outcome to the main
 * thread as a JSON string. A single ten-second deadline covers the whole chain. A scheduled timer
 * reports a timeout when it expires, and each hop checks the same deadline and shrinks its call
 * timeout to the time left. The timer, the worker and the submit failure path all race to call
 * finish, whose compare-and-set lets only the first one post the callback; it also cancels the
 * timer and any in-flight call.
 */
package uts.sdk.modules.pzShorturl

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.IOException
import java.io.InterruptedIOException
import java.net.Proxy
import java.net.UnknownServiceException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLException
import okhttp3.Authenticator
import okhttp3.Call
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import org.json.JSONObject

object NativeShortUrl {
  private const val TOTAL_MS = 10_000L

  private val handler = Handler(Looper.getMainLooper())
  /**
   * At most two resolutions run at once. The SynchronousQueue holds no tasks, so a third
   * concurrent submission is rejected and reported as busy rather than queued. Idle threads exit
   * after 30 seconds.
   */
  private val worker =
    ThreadPoolExecutor(
      0,
      2,
      30L,
      TimeUnit.SECONDS,
      SynchronousQueue()
    ) { r -> Thread(r, "pz-shorturl-network") }
  private val deadlines =
    ScheduledThreadPoolExecutor(1) { r -> Thread(r, "pz-shorturl-deadline") }.apply {
      // Cancelled deadline tasks are removed from the queue at once, so finished resolutions don't
      // leave pending ten-second tasks behind.
      setRemoveOnCancelPolicy(true)
    }
  /**
   * Redirects, retries, cookies, proxy and authentication are all off, so each hop is one plain
   * request and the resolver follows Location itself. Host lookups go through
   * ShortUrlRedirects.lookup.
   */
  private val client: OkHttpClient by lazy {
    OkHttpClient.Builder()
      .dns { host -> ShortUrlRedirects.lookup(host) }
      .proxy(Proxy.NO_PROXY)
      .cookieJar(CookieJar.NO_COOKIES)
      .authenticator(Authenticator.NONE)
      .followRedirects(false)
      .followSslRedirects(false)
      .retryOnConnectionFailure(false)
      .protocols(listOf(Protocol.HTTP_1_1))
      .connectTimeout(3, TimeUnit.SECONDS)
      .readTimeout(5, TimeUnit.SECONDS)
      .build()
  }
  private val challengeTitle =
    Regex(
      "<title[^>]*>[^<]*(captcha|security check|just a moment|attention required|人机验证|安全验证|访问验证)",
      RegexOption.IGNORE_CASE
    )

  fun resolve(original: String, callback: (String) -> Unit) {
    val deadline = SystemClock.elapsedRealtime() + TOTAL_MS
    val done = AtomicBoolean(false)
    val attempts = AtomicInteger(0)
    val activeCall = AtomicReference<Call?>()
    val timer = AtomicReference<ScheduledFuture<*>?>()
    // Later calls from the timer or the worker return without posting. fallbackAllowed is true
    // only for timeouts, network or unexpected failures and a busy pool; definitive outcomes leave
    // it false.
    fun finish(result: ShortUrlRedirects.Result, fallbackAllowed: Boolean = false) {
      if (!done.compareAndSet(false, true)) return
      timer.get()?.cancel(false)
      activeCall.getAndSet(null)?.cancel()
      val json =
        JSONObject()
          .put("success", result.finalUrl.isNotEmpty())
          .put("originalUrl", original)
          .put("finalUrl", result.finalUrl)
          .put("redirectCount", result.count)
          .put("message", result.message)
          .put("fallbackAllowed", fallbackAllowed)
          .toString()
      handler.post { callback(json) }
    }
    fun timeout() =
      ShortUrlRedirects.Result(count = attempts.get(), message = "短链接解析超时，请重试")
    fun retryable(message: String) {
      finish(ShortUrlRedirects.Result(count = attempts.get(), message = message), true)
    }
    // The timer is armed before the work is submitted, so a hung hop still ends in a timeout
    // report.
    timer.set(deadlines.schedule({ finish(timeout(), true) }, TOTAL_MS, TimeUnit.MILLISECONDS))
    try {
      worker.execute {
        val result = try {
          ShortUrlRedirects.resolve(original) { url, hop ->
            attempts.set(hop)
            // This check runs before each request, so a chain that was already finished or has
            // passed the deadline stops here. The exception lands in the timeout branch.
            if (done.get() || SystemClock.elapsedRealtime() >= deadline) throw InterruptedIOException()
            val request = Request.Builder().url(url).get().header("Connection", "close").build()
            val call = client.newCall(request)
            activeCall.set(call)
            try {
              if (done.get()) throw InterruptedIOException()
              // The call's timeout is set to the time left; for example, 2,400 ms left gives a
              // 2,400 ms call timeout. coerceAtLeast(1) avoids zero, which OkHttp treats as no
              // timeout.
              call.timeout().timeout((deadline - SystemClock.elapsedRealtime()).coerceAtLeast(1), TimeUnit.MILLISECONDS)
              call.execute().use { response ->
                try {
                  // A hop is flagged as a challenge by the cf-mitigated header, or by an HTML
                  // page after a redirect whose title looks like a captcha / security check.
                  ShortUrlRedirects.Hop(
                    response.code,
                    response.headers("Location"),
                    response.header("cf-mitigated").equals("challenge", ignoreCase = true) ||
                      (
                        response.code == 200 &&
                          hop > 0 &&
                          response.body?.contentType()?.subtype.equals("html", ignoreCase = true) &&
                          challengeTitle.containsMatchIn(response.peekBody(8192).string())
                      )
                  )
                } finally {
                  call.cancel()
                }
              }
            } finally {
              // The field is cleared only if it still holds this call, so the slot is not left
              // pointing at a finished request.
              activeCall.compareAndSet(call, null)
            }
          }
        } catch (_: ShortUrlRedirects.NonPublicDns) {
          ShortUrlRedirects.Result(count = attempts.get(), message = "链接指向非公网地址")
        } catch (_: SSLException) {
          ShortUrlRedirects.Result(count = attempts.get(), message = "链接未通过 HTTPS 安全验证")
        } catch (_: UnknownServiceException) {
          ShortUrlRedirects.Result(count = attempts.get(), message = "链接受到系统网络安全限制")
        } catch (_: SecurityException) {
          ShortUrlRedirects.Result(count = attempts.get(), message = "链接受到系统网络安全限制")
        } catch (_: IllegalArgumentException) {
          ShortUrlRedirects.Result(count = attempts.get(), message = "链接地址无效")
        } catch (_: InterruptedIOException) {
          // Deadline checks, call timeouts and cancellation by finish all arrive here and are
          // reported as a timeout; if finish already ran, this is a no-op.
          finish(timeout(), true)
          return@execute
        } catch (_: IOException) {
          retryable("短链接解析失败，请检查网络后重试")
          return@execute
        } catch (_: Exception) {
          retryable("短链接解析失败，请重试")
          return@execute
        }
        // A final URL reached after the deadline is still reported as a timeout, which matches
        // what the timer reports.
        if (result.finalUrl.isNotEmpty() && SystemClock.elapsedRealtime() >= deadline) {
          finish(timeout(), true)
        } else {
          finish(result)
        }
      }
    } catch (_: RejectedExecutionException) {
      // Both worker threads are busy, so the request ends at once with a retryable message.
      retryable("链接解析忙，请稍后重试")
    }
  }
}
