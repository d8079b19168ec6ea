/*
 * Plays the uni-app host's part: under Robolectric it calls the ...ByJs function named by -Dcall
 * with the arguments in -Dargs (space-separated), prints what the JavaScript side would receive,
 * and runs the main looper until the result has come (at most 60 s).
 */
package example

import android.os.Looper
import io.dcloud.uts.UTSCallback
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
        val call = System.getProperty("call") ?: error("name the call with -Dcall=...ByJs")
        val args = ArrayDeque(System.getProperty("args").orEmpty().split(' ').filter { it.isNotEmpty() })
        var results = 0
        fun callback(label: String) = object : UTSCallback() {
            override fun invoke(vararg args: Any?): Any? {
                println("$label: ${args.joinToString()}")
                if (label == "result") results++
                return null
            }
        }
        val method = listOf("uts.sdk.modules.pzShorturl.IndexKt", "uts.sdk.modules.pzVideoCompressor.IndexKt")
            .flatMap { Class.forName(it).methods.toList() }.firstOrNull { it.name == call } ?: error("no call named $call")
        if (call == "startCompressByJs") uts.sdk.modules.pzVideoCompressor.onCompressProgressByJs(callback("progress"))
        val returned = method.invoke(null, *method.parameterTypes.map { if (it == UTSCallback::class.java) callback("result") else args.removeFirst() }.toTypedArray())
        if (method.returnType != Void.TYPE) println("returned: $returned") else {
            val deadline = System.currentTimeMillis() + 60_000
            while (results == 0 && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
    }
}
