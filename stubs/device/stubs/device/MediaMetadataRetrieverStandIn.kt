/*
 * Stand-in for the device's MediaMetadataRetriever: duration, rotation and container type read
 * through Media3's MediaExtractorCompat.
 */
package stubs.device

import android.content.Context
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.media3.inspector.MediaExtractorCompat
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaMetadataRetriever::class)
class MediaMetadataRetrieverStandIn {
    private val values = HashMap<Int, String>()

    @Implementation
    fun setDataSource(context: Context, uri: Uri) {
        val extractor = MediaExtractorCompat(context)
        try {
            extractor.setDataSource(context, uri, null)
            val formats = (0 until extractor.trackCount).map { extractor.getTrackFormat(it) }
            formats.filter { it.containsKey(MediaFormat.KEY_DURATION) }.maxOfOrNull { it.getLong(MediaFormat.KEY_DURATION) }
                ?.let { values[MediaMetadataRetriever.METADATA_KEY_DURATION] = (it / 1000).toString() }
            formats.firstOrNull { it.getString(MediaFormat.KEY_MIME)!!.startsWith("video/") }
                ?.takeIf { it.containsKey(MediaFormat.KEY_ROTATION) }
                ?.let { values[MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION] = it.getInteger(MediaFormat.KEY_ROTATION).toString() }
            extractor.metrics.getString("android.media.mediaextractor.mime")
                ?.let { values[MediaMetadataRetriever.METADATA_KEY_MIMETYPE] = it }
        } finally {
            extractor.release()
        }
    }

    /**
     * Only duration, rotation and MIME type are ever filled; any other key gives null here,
     * whereas a device's retriever also reports keys such as video width.
     */
    @Implementation
    fun extractMetadata(key: Int): String? = values[key]

    @Implementation
    fun release() {}
}
