/*
 * Stand-in for the device's MediaExtractor (Robolectric's own selects one track and has no
 * sample times): a Robolectric shadow that hands the parsing on to Media3's MediaExtractorCompat.
 */
package stubs.device

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import androidx.media3.inspector.MediaExtractorCompat
import java.nio.ByteBuffer
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaExtractor::class)
class MediaExtractorStandIn {
    private val compat = MediaExtractorCompat(RuntimeEnvironment.getApplication())

    @Implementation
    fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) = compat.setDataSource(context, uri, headers)

    @Implementation
    fun getTrackCount(): Int = compat.trackCount

    @Implementation
    fun getTrackFormat(index: Int): MediaFormat = compat.getTrackFormat(index).apply {
        // A device reports the frame rate as an integer; MediaExtractorCompat gives a float.
        if (containsKey(MediaFormat.KEY_FRAME_RATE)) setInteger(MediaFormat.KEY_FRAME_RATE, getNumber(MediaFormat.KEY_FRAME_RATE)!!.toInt())
    }

    @Implementation
    fun selectTrack(index: Int) = compat.selectTrack(index)

    @Implementation
    fun getSampleTrackIndex(): Int = compat.sampleTrackIndex

    @Implementation
    fun getSampleTime(): Long = compat.sampleTime

    @Implementation
    fun getSampleSize(): Long = compat.sampleSize

    @Implementation
    fun readSampleData(buffer: ByteBuffer, offset: Int): Int = compat.readSampleData(buffer, offset)

    @Implementation
    fun advance(): Boolean = compat.advance()

    @Implementation
    fun release() = compat.release()
}
