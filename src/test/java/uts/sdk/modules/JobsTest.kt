/*
 * Drives the plug-in through its ...ByJs entry points under Robolectric, with Device's codec list
 * and gallery and the two media shadows standing in for the phone. Each result is awaited by
 * idling the main looper, because NativeCompress posts every reply there. A single progress
 * observer collects events for all tasks. The tests cover short-link redirect rules, both scripted
 * and through a local HTTP server, the tracing helper, option validation, a start that reaches the
 * export, cancellation, and the release, save and cleanup of ids.
 */
package uts.sdk.modules

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.media.metrics.EditingEndedEvent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.tracing.`Trace$$ExternalSyntheticApiModelOutline0` as Trace
import com.sun.net.httpserver.HttpServer
import io.dcloud.uts.UTSCallback
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import sun.misc.Unsafe
import stubs.device.Device
import stubs.device.MediaExtractorStandIn
import stubs.device.MediaMetadataRetrieverStandIn
import uts.sdk.modules.pzShorturl.ShortUrlRedirects
import uts.sdk.modules.pzShorturl.resolveShortUrlByJs
import uts.sdk.modules.pzVideoCompressor.NativeCompress
import uts.sdk.modules.pzVideoCompressor.cancelCompressByJs
import uts.sdk.modules.pzVideoCompressor.cleanupByJs
import uts.sdk.modules.pzVideoCompressor.getVideoInfoByJs
import uts.sdk.modules.pzVideoCompressor.onCompressProgressByJs
import uts.sdk.modules.pzVideoCompressor.releaseInputByJs
import uts.sdk.modules.pzVideoCompressor.saveOutputByJs
import uts.sdk.modules.pzVideoCompressor.startCompressByJs
import uts.sdk.modules.pzVideoCompressor.validateCompressOptionsByJs

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MediaExtractorStandIn::class, MediaMetadataRetrieverStandIn::class])
class JobsTest {
    /**
     * Filled by the observer that input() registers; each entry is a {taskId, percent} event from
     * whichever task sent it.
     */
    private val progress = mutableListOf<JSONObject>()

    /**
     * The plug-in always hands back one JSON string as the first argument, so it is parsed
     * straight into a JSONObject.
     */
    private fun callback(into: (JSONObject) -> Unit) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? { into(JSONObject(args[0] as String)); return null }
    }

    /**
     * Runs queued main-looper work and sleeps between rounds so background threads can post. After
     * 30 s it stops without failing, so a hung call surfaces as the !! in call or as a later
     * assertion.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    /**
     * Waits for the first result the callback receives; a call that never answers throws at the
     * !!.
     */
    private fun call(start: (UTSCallback) -> Unit): JSONObject {
        var result: JSONObject? = null
        start(callback { result = it })
        idleUntil { result != null }
        return result!!
    }

    /**
     * Installs the stub codecs and gallery, registers the progress observer and probes sample.mp4
     * from the test resources, giving a fresh inputId on each use.
     */
    private fun input(): String {
        Device.install()
        onCompressProgressByJs(callback { progress.add(it) })
        return call { getVideoInfoByJs(javaClass.getResource("/sample.mp4")!!.path, it) }.getString("inputId")
    }

    /**
     * fps is inserted unquoted, so "29.5" becomes a JSON number, not a string; scale, bitrate and
     * the other fields are fixed.
     */
    private fun request(inputId: String, codec: String = "avc", fps: String = "30") =
        """{"inputId":"$inputId","codec":"$codec","scale":50,"fps":$fps,"bitrate":100000}"""

    @Test
    fun shortLinkRules() {
        // The scripted function answers request i with hop[i]; a resolve that succeeds leaves
        // message empty, as the next line expects.
        fun hops(vararg hop: ShortUrlRedirects.Hop) = ShortUrlRedirects.resolve("https://s.example.com/a") { _, i -> hop[i] }.message
        // A relative 302 to /b followed by a 200 resolves with no message.
        assertEquals("", hops(ShortUrlRedirects.Hop(302, listOf("/b")), ShortUrlRedirects.Hop(200)))
        assertEquals("短链接无效或已失效", hops(ShortUrlRedirects.Hop(200)))
        // /a redirects to itself, which is reported as a loop rather than as a hop limit.
        assertEquals("链接出现循环跳转", hops(ShortUrlRedirects.Hop(302, listOf("/a"))))
        assertEquals("链接受到平台访问限制，请稍后重试", hops(ShortUrlRedirects.Hop(403)))
        assertEquals("链接跳转缺少有效地址", hops(ShortUrlRedirects.Hop(302)))
        // A redirect to a host that is not a public address is refused.
        assertEquals("链接指向非公网地址", hops(ShortUrlRedirects.Hop(302, listOf("http://router.home/"))))
        // Every hop points one step further (/1, /2, …), so the chain can only end at the hop
        // limit the message names.
        assertEquals("链接跳转超过 5 次", ShortUrlRedirects.resolve("https://s.example.com/0") { _, i -> ShortUrlRedirects.Hop(302, listOf("/${i + 1}")) }.message)
        // A URL carrying user info is rejected before any hop is fetched, since the hop function
        // here would throw.
        assertEquals("链接地址无效", ShortUrlRedirects.resolve("http://user@s.example.com/") { _, _ -> error("no hop") }.message)
    }

    /** The tests' JVM runs in its own network namespace, where 3ffe::1 is on loopback. */
    @Test
    fun shortLinkThroughServer() {
        // Port 0 lets the system pick a free port, which base then reads back.
        val server = HttpServer.create(InetSocketAddress("3ffe::1", 0), 0)
        val base = "http://[3ffe::1]:${server.address.port}"
        fun page(path: String, status: Int, location: String? = null, body: String = "") = server.createContext(path) { exchange ->
            location?.let { exchange.responseHeaders.add("Location", it) }
            exchange.responseHeaders.add("Content-Type", "text/html")
            // A length of -1 tells HttpServer that no body follows; a positive length announces
            // exactly that many bytes.
            exchange.sendResponseHeaders(status, body.length.toLong().takeIf { it > 0 } ?: -1)
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        // /a goes to /b with a relative Location, and /b goes to /c with an absolute one, so the
        // two redirects end at $base/c.
        page("/a", 302, "/b"); page("/b", 301, "$base/c"); page("/c", 200, body = "<title>ok</title>")
        // /e answers 200 but with a challenge-page title, which must give the access-restriction
        // message with no fallback.
        page("/d", 302, "/e"); page("/e", 200, body = "<title>Just a moment...</title>")
        server.start()
        try {
            val resolved = call { resolveShortUrlByJs("$base/a", it) }
            assertTrue(resolved.getBoolean("success"))
            assertEquals("$base/c", resolved.getString("finalUrl"))
            assertEquals(2, resolved.getInt("redirectCount"))
            val challenged = call { resolveShortUrlByJs("$base/d", it) }
            assertEquals("链接受到平台访问限制，请稍后重试", challenged.getString("message"))
            assertFalse(challenged.getBoolean("fallbackAllowed"))
        } finally {
            server.stop(0)
        }
        // Run after the server has stopped: a loopback literal is refused as non-public whatever
        // listens there.
        val loopback = call { resolveShortUrlByJs("http://127.0.0.1:9/x", it) }
        assertEquals("链接指向非公网地址", loopback.getString("message"))
        assertFalse(loopback.getBoolean("fallbackAllowed"))
    }

    @Test
    fun tracingHelper() {
        // Each builder helper is checked by reading back, from the built object, a value set
        // through it.
        assertEquals(EditingEndedEvent.FINAL_STATE_SUCCEEDED, Trace.m(EditingEndedEvent.FINAL_STATE_SUCCEEDED).build().finalState)
        assertEquals(500L, Trace.m().setDurationMillis(500).build().durationMillis)
        assertEquals(256, Trace.m_2().setTracingMode(256).build().tracingMode)
        val options = BitmapFactory.Options()
        Trace.m(options, ColorSpace.get(ColorSpace.Named.SRGB))
        assertEquals(ColorSpace.get(ColorSpace.Named.SRGB), options.inPreferredColorSpace)
        // With view attribute debugging on, the attributes' sources are kept on the view. Building a
        // RecyclerView needs the R classes of its AARs, which only an app build makes: allocate one.
        ReflectionHelpers.setStaticField(View::class.java, "sDebugViewAttributes", true)
        val view = ReflectionHelpers.getStaticField<Unsafe>(Unsafe::class.java, "theUnsafe").allocateInstance(RecyclerView::class.java) as RecyclerView
        val context = RuntimeEnvironment.getApplication()
        val styleable = intArrayOf(android.R.attr.textSize)
        val style = android.R.style.TextAppearance
        // The typed array comes from TextAppearance, so textSize's source is expected to be
        // recorded as that style.
        Trace.m(view, context, styleable, null, context.obtainStyledAttributes(null, styleable, 0, style), 0, style)
        assertEquals(style, view.attributeSourceResourceMap[android.R.attr.textSize])
    }

    @Test
    fun videoInfoAndPlan() {
        val id = input()
        val plan = call { validateCompressOptionsByJs(request(id), it) }
        // Scale 50 gives a plan width of 160 for this sample.
        assertEquals(160, plan.getInt("width"))
        assertTrue(plan.has("predictedSaving"))
        // A non-integer fps is rejected as invalid options, and so is an unsupported codec on the
        // next line.
        assertEquals("INVALID_OPTIONS", call { validateCompressOptionsByJs(request(id, fps = "29.5"), it) }.getString("code"))
        assertEquals("INVALID_OPTIONS", call { validateCompressOptionsByJs(request(id, codec = "vp9"), it) }.getString("code"))
        // A path that does not exist fails while probing and is reported as INVALID_SOURCE.
        assertEquals("INVALID_SOURCE", call { getVideoInfoByJs("/no/such.mp4", it) }.getString("code"))
    }

    @Test
    fun startReachesTheExport() {
        // The export is expected to fail under Robolectric. The code then comes from
        // ExportException's errorCodeName, and a progress event for the same taskId must have
        // arrived first.
        val result = call { startCompressByJs(request(input()), it) }
        assertEquals(result.getString("taskId"), progress.first().getString("taskId"))
        assertFalse(result.getBoolean("success"))
        assertTrue(result.getString("code").startsWith("ERROR_CODE_"))
    }

    @Test
    fun cancelStopsARunningTask() {
        var result: JSONObject? = null
        startCompressByJs(request(input()), callback { result = it })
        idleUntil { progress.isNotEmpty() }
        val taskId = progress.first().getString("taskId")
        // Only the first cancel of a running task returns true; a repeat, or an unknown id,
        // returns false.
        assertTrue(cancelCompressByJs(taskId))
        assertFalse(cancelCompressByJs(taskId))
        idleUntil { result != null }
        // The cancel must end the task as CANCELLED, not with an export error code.
        assertEquals("CANCELLED", result!!.getString("code"))
        assertFalse(cancelCompressByJs("unknown"))
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun releaseCleanupAndSave() {
        val id = input()
        assertTrue(call { releaseInputByJs(id, it) }.getBoolean("success"))
        // Releasing twice fails the second time, because the first release removed the id.
        assertEquals("INPUT_NOT_FOUND", call { releaseInputByJs(id, it) }.getString("code"))
        // Only a finished export registers an output, and none can finish here: register one.
        val context: Context = RuntimeEnvironment.getApplication()
        val file = File(context.cacheDir, "out.mp4").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Reflection reaches NativeCompress's private outputs map so a file can be registered as a
        // finished output.
        val outputs = NativeCompress::class.java.getDeclaredField("outputs").apply { isAccessible = true }.get(NativeCompress) as MutableMap<String, File>
        outputs["out"] = file
        // The save goes through Device's Gallery provider, and the copied bytes are then read back
        // through the returned uri.
        val saved = Uri.parse(call { saveOutputByJs("out", it) }.getString("uri"))
        assertArrayEquals(byteArrayOf(1, 2, 3), context.contentResolver.openInputStream(saved)!!.use { it.readBytes() })
        assertTrue(call { cleanupByJs("out", it) }.getBoolean("success"))
        // Cleanup deletes the cached file as well as unregistering the id.
        assertFalse(file.exists())
        // Once cleaned up, the id is unknown to both cleanup and save.
        assertEquals("OUTPUT_NOT_FOUND", call { cleanupByJs("out", it) }.getString("code"))
        assertEquals("OUTPUT_NOT_FOUND", call { saveOutputByJs("out", it) }.getString("code"))
    }
}
