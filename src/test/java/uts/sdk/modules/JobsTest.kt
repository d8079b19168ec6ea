package uts.sdk.modules

import android.os.Looper
import io.dcloud.uts.UTSCallback
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.device.Device
import stubs.device.MediaExtractorStandIn
import stubs.device.MediaMetadataRetrieverStandIn
import uts.sdk.modules.pzShorturl.ShortUrlRedirects
import uts.sdk.modules.pzShorturl.resolveShortUrlByJs
import uts.sdk.modules.pzVideoCompressor.cancelCompressByJs
import uts.sdk.modules.pzVideoCompressor.getVideoInfoByJs
import uts.sdk.modules.pzVideoCompressor.validateCompressOptionsByJs

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MediaExtractorStandIn::class, MediaMetadataRetrieverStandIn::class])
class JobsTest {
    private fun call(start: (UTSCallback) -> Unit): JSONObject {
        var result: String? = null
        start(object : UTSCallback() {
            override fun invoke(vararg args: Any?): Any? { result = args[0] as String; return null }
        })
        val deadline = System.currentTimeMillis() + 20_000
        while (result == null && System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        return JSONObject(result!!)
    }

    @Test
    fun shortLinkRules() {
        fun hops(vararg hop: ShortUrlRedirects.Hop) = ShortUrlRedirects.resolve("https://s.example.com/a") { _, i -> hop[i] }.message
        assertEquals("", hops(ShortUrlRedirects.Hop(302, listOf("/b")), ShortUrlRedirects.Hop(200)))
        assertEquals("链接出现循环跳转", hops(ShortUrlRedirects.Hop(302, listOf("/a"))))
        assertEquals("链接受到平台访问限制，请稍后重试", hops(ShortUrlRedirects.Hop(403)))
        assertEquals("链接跳转缺少有效地址", hops(ShortUrlRedirects.Hop(302)))
        assertEquals("链接跳转超过 5 次", ShortUrlRedirects.resolve("https://s.example.com/0") { _, i -> ShortUrlRedirects.Hop(302, listOf("/${i + 1}")) }.message)
    }

    @Test
    fun shortLinkToLoopbackIsRefused() {
        val result = call { resolveShortUrlByJs("http://127.0.0.1:9/x", it) }
        assertEquals("链接指向非公网地址", result.getString("message"))
        assertFalse(result.getBoolean("fallbackAllowed"))
    }

    @Test
    fun videoInfoAndPlan() {
        Device.install()
        val info = call { getVideoInfoByJs(javaClass.getResource("/sample.mp4")!!.path, it) }
        assertEquals(60, info.getInt("videoSamples"))
        val id = info.getString("inputId")
        val plan = call { validateCompressOptionsByJs("""{"inputId":"$id","codec":"avc","scale":50,"fps":30,"bitrate":100000}""", it) }
        assertEquals(160, plan.getInt("width"))
        val bad = call { validateCompressOptionsByJs("""{"inputId":"$id","codec":"avc","scale":50,"fps":29.5,"bitrate":100000}""", it) }
        assertEquals("INVALID_OPTIONS", bad.getString("code"))
        assertFalse(cancelCompressByJs("unknown"))
    }
}
