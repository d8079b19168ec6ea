/*
 * Probes a video by walking every sample of its first video track and first audio track with
 * MediaExtractor, then reads duration, rotation and container MIME from MediaMetadataRetriever.
 * inspect builds a Track from each chosen track's format and appends each sample's byte count and
 * timestamp to it. It hashes the audio payload and calls finish on each track, which sorts
 * timestamps and derives frame intervals, bitrate and frame rate; only then is a MediaProbe
 * constructed. The finished probe gives rotated display size, HDR and bit-depth flags, a
 * frame-dropping check, a discontinuous-start check, a size-saving estimate and a JSON summary.
 */
package uts.sdk.modules.pzVideoCompressor

import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToLong
import org.json.JSONObject

internal class MediaProbe(
	val video: Track,
	val audio: Track?,
	val size: Long,
	val durationMs: Long,
	val rotation: Int,
	val container: String?
) {
	/**
	 * Format-derived fields are 0 when their key is absent; the lists and counters are filled by
	 * inspect, and finish must run only after all samples are appended.
	 */
	class Track(format: MediaFormat) {
		val mime = requireNotNull(format.getString(MediaFormat.KEY_MIME))
		val width = format.integer(MediaFormat.KEY_WIDTH)
		val height = format.integer(MediaFormat.KEY_HEIGHT)
		val rotation = format.integer("rotation-degrees")
		val nominalFps = format.integer("frame-rate")
		val profile = format.integer(MediaFormat.KEY_PROFILE)
		val level = format.integer(MediaFormat.KEY_LEVEL)
		val standard = format.integer("color-standard")
		val transfer = format.integer("color-transfer")
		val range = format.integer("color-range")
		val sampleRate = format.integer(MediaFormat.KEY_SAMPLE_RATE)
		val channelCount = format.integer(MediaFormat.KEY_CHANNEL_COUNT)
		val aacConfig = if (mime == AAC_MIME) format.getByteBuffer("csd-0")?.asReadOnlyBuffer() else null
		/**
		 * Zero here makes finish fall back to the timestamp span.
		 */
		private val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L
		val pts = ArrayList<Long>()
		/**
		 * Maps an audio sample index to the SHA-256 hex of the audio payload from that sample to
		 * the end.
		 */
		val prerollSuffixHashes = HashMap<Int, String>()
		val aacSampleSizes = ArrayList<Int>()
		var payloadHash: String? = null
		var validAacTimeline = false
			private set
		var bytes = 0L
		var bps = 0L
		var fps = 0.0
		var medianDeltaUs = 0L
		var p95DeltaUs = 0L

		fun finish() {
			if (pts.isEmpty()) return
			if (mime == AAC_MIME) {
				// This runs before the sort because it tests arrival order: the first non-negative
				// timestamp must sit within the allowed preroll (a missing one gives -1 and
				// fails), every sample must have a recorded size, and timestamps must strictly
				// increase.
				val first = pts.indexOfFirst { it >= 0 }
				validAacTimeline = first in 0..MAX_AAC_PREROLL_SAMPLES &&
					aacSampleSizes.size == pts.size &&
					pts.zipWithNext().all { (previous, current) -> current > previous }
			}
			pts.sort()
			val deltas = pts.zipWithNext { first, second -> second - first }
				.sorted()
			if (deltas.isNotEmpty()) {
				// Example: sorted deltas [33, 33, 34, 40, 100] give median index 2 → 34 and p95
				// index 4*95/100 = 3 → 40.
				medianDeltaUs = deltas[deltas.size / 2]
				p95DeltaUs = deltas[(deltas.lastIndex * 95) / 100]
			}
			// Adding one median interval counts N samples as N intervals: 30 frames spaced 33333
			// µs give 29*33333 + 33333 ≈ 1 s, so fps is 30.
			val duration = durationUs.takeIf { it > 0L }
				?: (pts.last() - pts.first() + medianDeltaUs)
			if (duration > 0L) {
				// Bytes times 8 over seconds; with duration in µs that is bytes * 8e6 / duration.
				bps = (bytes * 8_000_000.0 / duration).roundToLong()
				fps = pts.size * 1_000_000.0 / duration
			}
		}

		private fun MediaFormat.integer(key: String): Int =
			if (containsKey(key)) getInteger(key) else 0
	}

	/**
	 * At 90 or 270 degrees the coded width and height trade places for display.
	 */
	private val swapped = rotation == 90 || rotation == 270
	val width = if (swapped) video.height else video.width
	val height = if (swapped) video.width else video.height
	val hdr = video.transfer == MediaFormat.COLOR_TRANSFER_ST2084 ||
		video.transfer == MediaFormat.COLOR_TRANSFER_HLG
	val highBitDepth = if (video.mime == MediaFormat.MIMETYPE_VIDEO_HEVC) {
		video.profile in listOf(
			MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10,
			MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10,
			MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10Plus
		)
	} else {
		video.mime == MediaFormat.MIMETYPE_VIDEO_AVC &&
			video.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10
	}

	/**
	 * p95 spacing must be within 5% of the median or 1 ms, whichever is larger; a 33333 µs median
	 * allows up to 1666 µs of difference.
	 */
	private val stableIntervals =
		video.medianDeltaUs > 0L &&
			abs(video.p95DeltaUs - video.medianDeltaUs) <=
			max(1_000L, video.medianDeltaUs / 20)

	/**
	 * Needs a declared rate above the target, stable spacing, and measured fps within 1.5% of the
	 * declared rate (at least 0.25); for 60 fps the allowance is 0.9.
	 */
	fun canFilterBeforeSurface(targetFps: Int): Boolean =
		video.nominalFps > targetFps &&
			stableIntervals &&
			abs(video.fps - video.nominalFps) <= max(0.25, video.nominalFps * 0.015)

	// Detects video starting well after audio with a leading run of samples packed less than 1 ms apart.
	fun hasDiscontinuousStart(): Boolean {
		val audio = audio ?: return false
		val audioStart = audio.pts.firstOrNull() ?: return false
		// video.pts is already sorted by finish, so first() is the earliest frame; at least 200
		// frames and a start 2 s after audio are required.
		if (video.pts.size < 200 || video.pts.first() - audioStart < 2_000_000L) return false
		val staleSamples = video.pts.zipWithNext().takeWhile { (current, next) -> next - current < 1_000L }.size
		// The tight leading run must hold at least 100 samples and at least a fifth of all video
		// samples.
		return staleSamples >= 100 && staleSamples * 5 >= video.pts.size
	}

	/**
	 * Returns the fraction of size saved if the video bytes become bitrate times duration while
	 * audio and container overhead stay. Example: size 10 MB, video 9 MB, audio 0.5 MB, bitrate
	 * 2_000_000 and 10_000 ms give 2.5 MB + 0.5 MB + 0.5 MB = 3.5 MB, a saving of 0.65.
	 */
	fun predictedSaving(bitrate: Int): Double {
		if (size <= 0L || durationMs <= 0L) return Double.NaN
		val audioBytes = audio?.bytes ?: 0L
		val containerBytes = max(0L, size - video.bytes - audioBytes)
		val predictedVideoBytes = bitrate * (durationMs / 8_000.0)
		val predictedSize = predictedVideoBytes + audioBytes + containerBytes
		return (size - predictedSize) / size
	}

	/**
	 * Values where 0 means the key was absent map to null.
	 */
	fun data(): JSONObject = json(
		"sizeBytes" to size.takeIf { it >= 0L },
		"durationMs" to durationMs,
		"containerMime" to container,
		"width" to width,
		"height" to height,
		"codedWidth" to video.width,
		"codedHeight" to video.height,
		"rotation" to rotation,
		"mimeType" to video.mime,
		"videoBitrateBps" to video.bps.takeIf { it > 0L },
		"fps" to video.fps.takeIf { it > 0.0 },
		"nominalFps" to video.nominalFps.takeIf { it > 0 },
		"videoSamples" to video.pts.size,
		"variableFrameSpacing" to if (video.pts.size > 1) !stableIntervals else null,
		"containerBitrateBps" to if (size >= 0L && durationMs > 0L) size * 8_000 / durationMs else null,
		"hasAudio" to (audio != null),
		"audioMimeType" to audio?.mime,
		"audioBitrateBps" to audio?.bps,
		"audioSamples" to audio?.pts?.size,
		"audioSha256" to audio?.payloadHash,
		"profile" to video.profile.takeIf { it != 0 },
		"level" to video.level.takeIf { it != 0 },
		"hdr" to hdr.takeIf { video.transfer != 0 },
		"highBitDepthProfile" to highBitDepth.takeIf { video.profile != 0 },
		"colorStandard" to video.standard.takeIf { it != 0 },
		"colorTransfer" to video.transfer.takeIf { it != 0 },
		"colorRange" to video.range.takeIf { it != 0 }
	)

	companion object {
		const val AAC_MIME = "audio/mp4a-latm"
		private const val MAX_AAC_PREROLL_SAMPLES = 32
		const val LIMIT_BYTES = 200L * 1024 * 1024

		// check runs every 128 samples and once after the loop, and anything it throws propagates.
		// A knownSize skips the file or descriptor length lookup.
		@Throws(IOException::class, NoSuchAlgorithmException::class)
		fun inspect(
			context: Context,
			uri: Uri,
			knownSize: Long? = null,
			check: () -> Unit = {}
		): MediaProbe {
			val size = knownSize ?: if (uri.scheme == "file") {
				File(requireNotNull(uri.path)).takeIf { it.isFile && it.canRead() }?.length()
					?: throw IOException("无法读取视频文件")
			} else {
				context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length }
					?: throw IOException("无法打开视频")
			}
			val extractor = MediaExtractor()
			val metadata = MediaMetadataRetriever()
			try {
				extractor.setDataSource(context, uri, null)
				val tracks = HashMap<Int, Track>()
				var video: Track? = null
				var audio: Track? = null
				// Only the first video and first audio track are selected, so the extractor yields
				// no samples from the others.
				for (index in 0 until extractor.trackCount) {
					val format = extractor.getTrackFormat(index)
					val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
					when {
						video == null && mime.startsWith("video/") -> {
							video = Track(format).also {
								tracks[index] = it
								extractor.selectTrack(index)
							}
						}
						audio == null && mime.startsWith("audio/") -> {
							audio = Track(format).also {
								tracks[index] = it
								extractor.selectTrack(index)
							}
						}
					}
				}
				val selectedVideo = video ?: throw IOException("找不到有效视频轨")
				if (selectedVideo.width <= 0 || selectedVideo.height <= 0) {
					throw IOException("找不到有效视频轨")
				}
				val payload = MessageDigest.getInstance("SHA-256")
				val payloadSuffixes = HashMap<Int, MessageDigest>()
				var trackingAacPayloads = true
				// On API 28+ video sizes come from sampleSize without a read, so only audio is
				// copied and the buffer grows on demand; earlier versions must read every sample,
				// hence the large fixed buffer.
				val sampleBufferSize = if (Build.VERSION.SDK_INT >= 28) 64 * 1024 else 8 * 1024 * 1024
				var buffer = ByteBuffer.allocate(sampleBufferSize)
				var inspectedSamples = 0
				while (true) {
					val trackIndex = extractor.sampleTrackIndex
					if (trackIndex < 0) break
					if (inspectedSamples++ % 128 == 0) check()
					val track = checkNotNull(tracks[trackIndex])
					val time = extractor.sampleTime
					val sampleSize = if (Build.VERSION.SDK_INT >= 28 && track !== audio) {
						extractor.sampleSize
					} else {
						if (
							Build.VERSION.SDK_INT >= 28 &&
							extractor.sampleSize > buffer.capacity()
						) {
							buffer = ByteBuffer.allocate(Math.toIntExact(extractor.sampleSize))
						}
						buffer.clear()
						val readSize = extractor.readSampleData(buffer, 0)
						if (readSize > 0 && track === audio) {
							buffer.position(0)
							buffer.limit(readSize)
							payload.update(buffer)
							if (track.mime == AAC_MIME) {
							// Equals the number of earlier audio samples, because pts is appended
							// after this block.
							val sampleIndex = track.pts.size
							if (
								trackingAacPayloads &&
								sampleIndex in 1..MAX_AAC_PREROLL_SAMPLES
							) {
								// Each new digest receives this sample and every later one,
								// yielding a hash of the payload from that index onward.
								payloadSuffixes[sampleIndex] = MessageDigest.getInstance("SHA-256")
							}
							// New suffix digests stop once a non-negative timestamp or the preroll
							// limit is reached.
							if (time >= 0L || sampleIndex >= MAX_AAC_PREROLL_SAMPLES) {
								trackingAacPayloads = false
							}
							track.aacSampleSizes.add(readSize)
						}
							for (suffix in payloadSuffixes.values) {
								buffer.position(0)
								buffer.limit(readSize)
								suffix.update(buffer)
							}
						}
						readSize.toLong()
					}
					// A negative size from either path means the sample could not be read.
					if (sampleSize < 0L) throw IOException("读取媒体样本失败")
					track.bytes += sampleSize
					track.pts += time
					if (!extractor.advance()) break
				}
				if (selectedVideo.pts.isEmpty()) throw IOException("视频轨为空")
				check()
				// finish must follow the whole loop; the digests are finalized only after it.
				selectedVideo.finish()
				audio?.finish()
				audio?.let {
					it.payloadHash = payload.digest().hex()
					it.prerollSuffixHashes.putAll(
						payloadSuffixes.mapValues { (_, digest) -> digest.digest().hex() }
					)
				}
				// A missing duration is fatal, while rotation falls back to the track's
				// rotation-degrees.
				metadata.setDataSource(context, uri)
				val durationMs = metadata.extractMetadata(
					MediaMetadataRetriever.METADATA_KEY_DURATION
				)?.toLongOrNull()
					?: throw IOException("无法读取视频时长")
				return MediaProbe(
					selectedVideo,
					audio,
					size,
					durationMs,
					metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
						?.toIntOrNull() ?: selectedVideo.rotation,
					metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
				)
			} finally {
				// Both readers are released even when probing throws.
				extractor.release()
				metadata.release()
			}
		}
	}
}
