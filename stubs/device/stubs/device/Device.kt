/*
 * Stand-in for the phone's media stack: one hardware AVC and one HEVC encoder in the codec list,
 * and a MediaStore provider that keeps saved videos in a folder.
 */
package stubs.device

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

object Device {
    fun install() {
        encoder("stub.hw.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel51)
        encoder("stub.hw.hevc.encoder", MediaFormat.MIMETYPE_VIDEO_HEVC, CodecProfileLevel.HEVCProfileMain, CodecProfileLevel.HEVCMainTierLevel51)
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
    }

    private fun encoder(name: String, mime: String, profile: Int, level: Int) {
        val format = MediaFormat().apply {
            setString(MediaFormat.KEY_MIME, mime)
            setString("size-range", "64x64-4096x2304")
            setString("alignment", "2x2")
            setString("bitrate-range", "10000-40000000")
            setString("frame-rate-range", "1-60")
            setString("bitrate-modes", "VBR,CBR")
        }
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format)
            .setIsEncoder(true)
            .setProfileLevels(arrayOf(CodecProfileLevel().also { it.profile = profile; it.level = level }))
            .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatSurface))
            .build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true).setIsVendor(true)
                .setIsHardwareAccelerated(true).setIsSoftwareOnly(false).setCapabilities(caps).build()
        )
    }

    /** The gallery: each inserted row is a file in the app's files/gallery folder. */
    class Gallery : ContentProvider() {
        private val folder by lazy { File(RuntimeEnvironment.getApplication().filesDir, "gallery").apply { mkdirs() } }

        override fun onCreate() = true

        /**
         * The given values are ignored, so DISPLAY_NAME and MIME_TYPE are not stored here, unlike
         * the platform MediaStore, which records them.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val id = (folder.list()?.size ?: 0) + 1
            File(folder, id.toString()).writeBytes(ByteArray(0))
            return Uri.withAppendedPath(uri, id.toString())
        }

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(folder, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))

        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (File(folder, uri.lastPathSegment!!).delete()) 1 else 0

        /**
         * Always gives null here, whereas the platform MediaStore answers a query with a Cursor.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor? = null

        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        override fun getType(uri: Uri) = "video/mp4"
    }
}
