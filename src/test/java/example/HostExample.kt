/*
 * Plays the uni-app host's part: under Robolectric it calls the ...ByJs functions named by -Dcall
 * (comma-separated, in order) with the arguments in -Dargs (space-separated, taken in turn), prints
 * what the JavaScript side would receive, and runs the main looper until each call has answered
 * (a start: its first progress event) and every result has come, at most 60 s. "@key" in an
 * argument stands for the latest value of "key" in what came back, e.g. @inputId or @taskId.
 */
package example

import android.os.Looper
import io.dcloud.uts.UTSCallback
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.device.Device
import stubs.device.MediaExtractorStandIn
import stubs.device.MediaMetadataRetrieverStandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MediaExtractorStandIn::class, MediaMetadataRetrieverStandIn::class])
class HostExample {
    @Test
    fun run() {
        Device.install()
        val calls = System.getProperty("call")?.split(',') ?: error("name the calls with -Dcall=...ByJs")
        val args = ArrayDeque(System.getProperty("args").orEmpty().split(' ').filter { it.isNotEmpty() })
        val values = mutableMapOf<String, String>()
        var waiting = 0
        var answered = false
        fun callback(label: String) = object : UTSCallback() {
            override fun invoke(vararg args: Any?): Any? {
                println("$label: ${args.joinToString()}")
                val reply = JSONObject(args[0] as String)
                reply.keys().forEach { values[it] = reply.get(it).toString() }
                if (label == "result") waiting--
                answered = true
                return null
            }
        }
        fun idleUntil(done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 60_000
            while (!done() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
        uts.sdk.modules.pzVideoCompressor.onCompressProgressByJs(callback("progress"))
        for (call in calls) {
            val method = listOf("uts.sdk.modules.pzShorturl.IndexKt", "uts.sdk.modules.pzVideoCompressor.IndexKt")
                .flatMap { Class.forName(it).methods.toList() }.firstOrNull { it.name == call } ?: error("no call named $call")
            answered = false
            val given = method.parameterTypes.map {
                if (it == UTSCallback::class.java) callback("result").also { waiting++ }
                else Regex("@(\\w+)").replace(args.removeFirst()) { values[it.groupValues[1]] ?: it.value }
            }
            val returned = method.invoke(null, *given.toTypedArray())
            if (method.returnType != Void.TYPE) println("$call returned: $returned") else idleUntil { answered }
        }
        idleUntil { waiting == 0 }
    }
}
