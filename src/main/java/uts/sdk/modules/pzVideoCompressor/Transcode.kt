/*
 * Picks hardware video encoder settings for a compression request and runs one Media3 Transformer
 * export with them. The companion's select scans hardware AVC or HEVC encoders that accept Surface
 * input and scores each aligned width that keeps the source aspect ratio. It returns a Selection
 * whose Plan fixes the exact size, fps, bitrate, mime type and encoder name; capabilities reports
 * the same encoder set as JSON. A Transcode instance takes that Plan, builds a Transformer on the
 * worker handler's looper that may use only the named encoder, and polls progress every 120 ms.
 * Completion, error, a failed start and cancel all go through complete, which calls finish at most
 * once.
 */
package uts.sdk.modules.pzVideoCompressor

import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Handler
import android.os.SystemClock
import androidx.media3.common.GlObjectsProvider
import androidx.media3.common.GlTextureInfo
import androidx.media3.common.MediaItem
import androidx.media3.common.util.Clock
import androidx.media3.effect.GlEffect
import androidx.media3.effect.PassthroughShaderProgram
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultAssetLoaderFactory
import androidx.media3.transformer.DefaultDecoderFactory
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.EncoderSelector
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.TransformationRequest
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import com.google.common.collect.ImmutableList
import java.io.File
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Media3 requires Transformer methods to be called on the looper passed to setLooper, so start and
 * cancel belong on the worker thread, which is also where tick runs.
 */
internal class Transcode(
    private val context: Context,
    private val worker: Handler,
    private val uri: Uri,
    private val source: MediaProbe,
    private val plan: Plan,
    private val output: File,
    private val progress: (Int) -> Unit,
    private val finish: (ExportResult?, Long, Boolean, Exception?) -> Unit,
) {
    data class Plan(val width: Int, val height: Int, val bitrate: Int, val fps: Int, val mime: String, val encoder: String) {
        /**
         * Any mime other than HEVC is reported as "avc"; select only produces the AVC or HEVC
         * mime.
         */
        val codec: String
            get() = if (mime == MediaFormat.MIMETYPE_VIDEO_HEVC) "hevc" else "avc"

        fun data() = json("width" to width, "height" to height, "bitrate" to bitrate, "fps" to fps, "codec" to codec, "mimeType" to mime, "encoderName" to encoder)
    }

    /**
     * minScale and maxScale are the smallest and largest feasible widths of the chosen encoder, as
     * percentages of the source width. scale is the request clamped into that range. The fps and
     * bitrate bounds belong to the chosen width and encoder.
     */
    data class Selection(
        val plan: Plan,
        val scale: Int,
        val minScale: Int,
        val maxScale: Int,
        val minFps: Int,
        val maxFps: Int,
        val minBitrate: Int,
        val maxBitrate: Int,
    ) {
        fun data() = plan.data()
            .put("scale", scale)
            .put("minResolution", minScale)
            .put("maxResolution", maxScale)
            .put("minFps", minFps)
            .put("maxFps", maxFps)
            .put("minBitrate", minBitrate)
            .put("maxBitrate", maxBitrate)
    }

    /**
     * One holder is reused for every poll.
     */
    private val holder = ProgressHolder()
    private var transformer: Transformer? = null
    private var started = 0L
    /**
     * Starting below any real value makes the first tick always report, including -1.
     */
    private var lastPercent = Int.MIN_VALUE
    /**
     * Set when Transformer reports an applied fallback, and handed to finish.
     */
    private var fallback = false
    /**
     * Once true, complete and cancel do nothing and start does not schedule polling.
     */
    private var stopped = false
    private val tick = object : Runnable {
        override fun run() {
            // complete clears transformer, so a tick that is already queued ends here without
            // posting itself again.
            val current = transformer ?: return
            // -1 is reported while progress is unavailable, so the callback sees each change
            // between -1 and a percentage.
            val next = if (current.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) holder.progress else -1
            if (next != lastPercent) {
                lastPercent = next
                progress(next)
            }
            worker.postDelayed(this, 120L)
        }
    }

    fun start() {
        // The selector offers only the planned encoder for the planned mime and an empty list for
        // any other mime. With both fallbacks off, no other encoder, format or bitrate is
        // substituted.
        val encoderFactory = DefaultEncoderFactory.Builder(context)
            .setVideoEncoderSelector { mime ->
                if (mime != plan.mime) {
                    ImmutableList.of()
                } else {
                    // The planned encoder must still pass the hardware filter in encoders; below
                    // API Q that list is empty.
                    ImmutableList.copyOf(encoders(mime).filter { it.name == plan.encoder })
                }
            }
            .setEnableFallback(false)
            .setEnableFormatFallback(false)
            .setRequestedVideoEncoderSettings(VideoEncoderSettings.Builder().setBitrate(plan.bitrate).build())
            .build()
        val decoders = DefaultDecoderFactory.Builder(context).build()
        // setLooper puts listener callbacks on the worker. Portrait encoding lets the encoder take
        // portrait sizes as planned instead of rotating them to landscape.
        val builder = Transformer.Builder(context)
            .setLooper(worker.looper)
            .setPortraitEncodingEnabled(true)
            .setVideoMimeType(plan.mime)
            .setEncoderFactory(encoderFactory)
            .setAssetLoaderFactory(DefaultAssetLoaderFactory(context, decoders, Clock.DEFAULT, null))
            .addListener(object : Transformer.Listener {
                // The result and elapsed time are passed on in both the success and the error
                // case.
                override fun onCompleted(composition: Composition, result: ExportResult) = complete(result, null)

                override fun onError(composition: Composition, result: ExportResult, error: ExportException) = complete(result, error)

                override fun onFallbackApplied(composition: Composition, requested: TransformationRequest, used: TransformationRequest) {
                    fallback = true
                }
            })
        // AAC is requested only when the probe found an audio track.
        if (source.audio != null) {
            builder.setAudioMimeType(MediaFormat.MIMETYPE_AUDIO_AAC)
        }
        val active = builder.build()
        transformer = active
        // If this check fails, frames are thinned with the GL effect below; otherwise the media
        // item's frame rate is set instead.
        val framesCanBeFiltered = source.canFilterBeforeSurface(plan.fps)
        val effects = mutableListOf<GlEffect>()
        if (!framesCanBeFiltered) {
            effects.add(timestampFrameDrop(plan.fps))
        }
        // The frame-drop effect, when present, runs before this scale-to-fit step, so dropped
        // frames are never scaled.
        effects.add(Presentation.createForWidthAndHeight(plan.width, plan.height, Presentation.LAYOUT_SCALE_TO_FIT))
        val media = EditedMediaItem.Builder(MediaItem.fromUri(uri))
            .setEffects(Effects(emptyList(), effects.toList()))
        if (framesCanBeFiltered) {
            media.setFrameRate(plan.fps)
        }
        // Recorded just before start, so the elapsed time given to finish covers the export
        // itself.
        started = SystemClock.elapsedRealtime()
        try {
            active.start(media.build(), output.absolutePath)
            // If the export already ended inside start, no polling is scheduled.
            if (!stopped) worker.post(tick)
        } catch (error: Exception) {
            // Cancel is best effort and its own failure is ignored; the start exception is what
            // gets reported.
            runCatching { active.cancel() }
            complete(null, error)
        }
    }

    /**
     * After completion this does nothing. If cancelling throws, that exception is reported instead
     * of the cancellation error.
     */
    fun cancel() {
        if (stopped) return
        try {
            transformer?.cancel()
            complete(null, CompressError("CANCELLED", "已取消"))
        } catch (error: Exception) {
            complete(null, error)
        }
    }

    /**
     * This is the single exit point. It removes the queued tick and drops the transformer before
     * reporting elapsed milliseconds since start.
     */
    private fun complete(result: ExportResult?, error: Exception?) {
        if (stopped) return
        stopped = true
        worker.removeCallbacks(tick)
        transformer = null
        finish(result, SystemClock.elapsedRealtime() - started, fallback, error)
    }

    companion object {
        private fun caps(codec: MediaCodecInfo, mime: String): MediaCodecInfo.CodecCapabilities = codec.getCapabilitiesForType(mime)

        /**
         * These MediaCodecInfo flags need API 29, so below Q the list is empty. select then
         * throws, and capabilities lists no encoders.
         */
        private fun encoders(mime: String): List<MediaCodecInfo> {
            if (SDK_INT < Build.VERSION_CODES.Q) return emptyList()
            return EncoderSelector.DEFAULT.selectEncoderInfos(mime)
                .filter {
                    it.isEncoder &&
                        it.isHardwareAccelerated &&
                        !it.isSoftwareOnly &&
                        !it.isAlias &&
                        caps(it, mime).colorFormats.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                }
        }

        /**
         * Rows list AVC encoders first, then HEVC. An encoder with no video or encoder
         * capabilities is skipped, and surfaceInput is always true because encoders already
         * required Surface input.
         */
        fun capabilities(): JSONObject {
            val rows = JSONArray()
            for (mime in listOf(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                for (codec in encoders(mime)) {
                    val support = caps(codec, mime)
                    val video = support.videoCapabilities ?: continue
                    val encoder = support.encoderCapabilities ?: continue
                    rows.put(json(
                        "mimeType" to mime,
                        "name" to codec.name,
                        "widthMin" to video.supportedWidths.lower,
                        "widthMax" to video.supportedWidths.upper,
                        "heightMin" to video.supportedHeights.lower,
                        "heightMax" to video.supportedHeights.upper,
                        "widthAlignment" to video.widthAlignment,
                        "heightAlignment" to video.heightAlignment,
                        "bitrateMin" to video.bitrateRange.lower,
                        "bitrateMax" to video.bitrateRange.upper,
                        "fpsMin" to video.supportedFrameRates.lower,
                        "fpsMax" to video.supportedFrameRates.upper,
                        "surfaceInput" to true,
                        "vbr" to encoder.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR),
                        "cbr" to encoder.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR),
                        "profiles" to JSONArray(support.profileLevels.map { json("profile" to it.profile, "level" to it.level) }),
                    ))
                }
            }
            return json(
                "androidApi" to SDK_INT,
                "hardwareClassificationAvailable" to (SDK_INT >= Build.VERSION_CODES.Q),
                "encoders" to rows,
                "media3Version" to "1.11.1",
            )
        }

        /**
         * codec must be "avc" or "hevc". scale, fps and bitrate must be whole numbers: fps 29.5
         * gives optDouble 29.5 but optInt 29 and is rejected. A missing key gives optInt 0 and
         * fails the range check.
         */
        fun select(input: MediaProbe, options: JSONObject): Selection {
            val mime = when (options.optString("codec")) {
                "avc" -> MediaFormat.MIMETYPE_VIDEO_AVC
                "hevc" -> MediaFormat.MIMETYPE_VIDEO_HEVC
                else -> throw CompressError("INVALID_OPTIONS", "未知编码格式")
            }
            val scale = options.optInt("scale")
            val fps = options.optInt("fps")
            val bitrate = options.optInt("bitrate")
            if (scale !in 1..100 || fps < 1 || bitrate < 1 || listOf("scale", "fps", "bitrate").any { options.optDouble(it) != options.optInt(it).toDouble() }) {
                throw CompressError("INVALID_OPTIONS", "分辨率比例、帧率或码率无效")
            }

            // The requested width is fractional, e.g. 1920 at scale 50 is 960.0.
            val targetWidth = input.width * (scale / 100.0)
            val sourceAspect = input.width.toDouble() / input.height
            // The source fps is floored, e.g. 29.97 becomes 29, and that caps every fps range
            // below.
            val sourceFps = floor(input.video.fps).toInt()
            var best: Selection? = null
            var bestScore = Double.MAX_VALUE

            // An encoder replaces the current best only with a strictly lower best-width score, so
            // on ties the earlier encoder wins.
            for (codec in encoders(mime)) {
                val video = caps(codec, mime).videoCapabilities ?: continue
                val minBitrate = video.bitrateRange.lower
                // The source bitrate caps the maximum; an encoder whose minimum bitrate is above
                // the source bitrate is skipped.
                val maxBitrate = min(video.bitrateRange.upper.toLong(), input.video.bps).toInt()
                if (maxBitrate < minBitrate) continue
                val selectedBitrate = bitrate.coerceIn(minBitrate, maxBitrate)
                // The smallest width is rounded up to the alignment, e.g. lower 2 with alignment
                // 16 gives 16.
                val firstWidth = video.supportedWidths.lower.toInt().alignCeil(video.widthAlignment)
                // Widths never exceed the source, so video is never upscaled.
                val lastWidth = min(input.width, video.supportedWidths.upper.toInt())
                var bestWidth: Selection? = null
                var widthScore = Double.MAX_VALUE
                var feasibleMin = 0
                var feasibleMax = 0
                for (width in firstWidth..lastWidth step video.widthAlignment) {
                    // Height is rounded to the nearest alignment multiple. For 1920x1080 at width
                    // 960 with alignment 2: 960/1.778 is 540, 270 steps, height 540.
                    val height = (width / sourceAspect / video.heightAlignment)
                        .roundToInt() * video.heightAlignment
                    if (height !in 1..input.height || !video.isSizeSupported(width, height)) continue
                    // Relative aspect drift; a 16x10 frame from a 16:9 source drifts about 10
                    // percent and is dropped by the 0.5 percent limit.
                    val aspectError = abs((width / height.toDouble()) / sourceAspect - 1.0)
                    if (aspectError > 0.005) continue
                    // This call throws IllegalArgumentException for sizes the codec rejects, and
                    // those widths are skipped.
                    val rates = try {
                        video.getSupportedFrameRatesFor(width, height)
                    } catch (error: IllegalArgumentException) {
                        continue
                    }
                    // The range is at least 1 and at most the floored source fps, so fps is never
                    // raised above the source.
                    val rateMin = maxOf(1, ceil(rates.lower).toInt())
                    val rateMax = minOf(sourceFps, floor(rates.upper).toInt())
                    if (rateMax < rateMin) continue
                    val selectedFps = fps.coerceIn(rateMin, rateMax)
                    if (!video.areSizeAndRateSupported(width, height, selectedFps.toDouble())) continue
                    // Widths ascend, so the first width that passes every check is the smallest
                    // feasible one.
                    if (feasibleMin == 0) feasibleMin = width
                    // Closeness to the requested width dominates; aspect drift is penalised heavily, fps/bitrate clamping lightly.
                    val score = abs(width / targetWidth - 1.0) +
                        aspectError * 8.0 +
                        abs(selectedFps / fps.toDouble() - 1.0) * 0.02 +
                        abs(selectedBitrate / bitrate.toDouble() - 1.0) * 0.02
                    // Only a strictly lower score replaces the current one, so on ties the smaller
                    // width stays. For a target of 960, width 976 adds about 0.0167. The scale
                    // bounds are filled in after the loop.
                    if (!(score >= widthScore)) {
                        widthScore = score
                        bestWidth = Selection(
                            Plan(width, height, selectedBitrate, selectedFps, mime, codec.name),
                            scale,
                            0,
                            0,
                            rateMin,
                            rateMax,
                            minBitrate,
                            maxBitrate,
                        )
                    }
                    // Ends as the largest width that passed every check, whether or not it scored
                    // best.
                    feasibleMax = width
                }

                val candidate = bestWidth ?: continue
                if (widthScore < bestScore) {
                    // For feasible widths 144 to 1920 on a 1920 source, 7.5 rounds to 8, so
                    // minScale is 8 and maxScale is 100.
                    val minScale = (feasibleMin * 100.0 / input.width).roundToInt().coerceIn(1, 100)
                    val maxScale = (feasibleMax * 100.0 / input.width).roundToInt().coerceIn(minScale, 100)
                    // Only the reported scale is clamped; the plan keeps the width picked by
                    // score.
                    best = candidate.copy(
                        scale = scale.coerceIn(minScale, maxScale),
                        minScale = minScale,
                        maxScale = maxScale,
                    )
                    bestScore = widthScore
                }
            }

            return best ?: throw CompressError("ENCODER_UNSUPPORTED", "该编码器无法在原视频尺寸、码率及帧率范围内压缩")
        }

        /**
         * Rounds up to a multiple, e.g. 100 with alignment 16 gives 112.
         */
        private fun Int.alignCeil(alignment: Int): Int = ((this + alignment - 1) / alignment) * alignment

        // Keeps at most one frame per 1/fps time slot, measured from the first frame of the stream.
        private fun timestampFrameDrop(fps: Int): GlEffect = GlEffect { _, _ ->
            object : PassthroughShaderProgram() {
                // Long.MIN_VALUE means no frame has been seen since creation, flush or end of
                // stream.
                private var firstUs = Long.MIN_VALUE
                private var nextSlot = 0L

                override fun queueInputFrame(glObjectsProvider: GlObjectsProvider, inputTexture: GlTextureInfo, presentationTimeUs: Long) {
                    if (firstUs == Long.MIN_VALUE) firstUs = presentationTimeUs
                    // Integer division picks the slot. At 30 fps, 16_667 us and 33_333 us fall in
                    // slot 0 and 50_000 us in slot 1. Frames earlier than the first are clamped to
                    // slot 0.
                    val slot = max(0L, presentationTimeUs - firstUs) * fps / 1_000_000L
                    // A dropped frame's texture is handed back and readiness is signalled, so
                    // upstream keeps sending frames.
                    if (slot < nextSlot) {
                        inputListener.onInputFrameProcessed(inputTexture)
                        inputListener.onReadyToAcceptInputFrame()
                        return
                    }
                    // Later frames must reach a new slot. From 60 fps input this keeps 0, 50_000
                    // and 66_667 us but drops 16_667 and 33_333.
                    nextSlot = slot + 1L
                    super.queueInputFrame(glObjectsProvider, inputTexture, presentationTimeUs)
                }

                // After a flush, slot timing restarts from the next frame that arrives.
                override fun flush() {
                    firstUs = Long.MIN_VALUE
                    nextSlot = 0L
                    super.flush()
                }

                // The reset comes after the end is passed on, so the next stream is timed from its
                // own first frame.
                override fun signalEndOfCurrentInputStream() {
                    super.signalEndOfCurrentInputStream()
                    firstUs = Long.MIN_VALUE
                    nextSlot = 0L
                }
            }
        }
    }
}
