/*
 * Runs the video compressor's calls off the main thread and posts each JSON result back on the
 * main looper, as NativeShortUrl does. Probed inputs are kept under an input id, finished files
 * under an output id; each compression runs one Transcode on a HandlerThread of its own, writing
 * into the app's cache. Failures reach the callback as {"success":false,"code":...,"message":...}.
 */
package uts.sdk.modules.pzVideoCompressor

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.MediaStore
import androidx.media3.transformer.ExportException
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object NativeCompress {
    /**
     * Pairs the Uri a probe was read from with the probe itself. start and validateOptions find it
     * by inputId, and it stays until releaseInput removes it.
     */
    private class Input(val uri: Uri, val probe: MediaProbe)

    /**
     * One running compression. The task is put into tasks before transcode is assigned, so
     * transcode can still be null when cancel looks at it.
     */
    private class Task(val worker: HandlerThread) {
        /**
         * Set to true at most once, by cancel; verify polls it so a cancel during the output probe
         * ends as CANCELLED.
         */
        val cancelled = AtomicBoolean(false)
        var transcode: Transcode? = null
    }

    /**
     * Every JSON reply and every progress event is posted through this handler, so the JavaScript
     * side is only called on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A cached pool: each run call and each start's setup use a thread named pz-compress, and idle
     * threads are reused.
     */
    private val background = Executors.newCachedThreadPool { r -> Thread(r, "pz-compress") }
    /**
     * Keyed by random UUID strings and touched from pool threads, task threads and cancel's
     * caller, hence concurrent maps.
     */
    private val inputs = ConcurrentHashMap<String, Input>()
    private val outputs = ConcurrentHashMap<String, File>()
    private val tasks = ConcurrentHashMap<String, Task>()
    /**
     * Volatile because it is set by the host and read on task threads. Only one observer is kept,
     * and a later call replaces it.
     */
    @Volatile
    private var observer: ((String) -> Unit)? = null

    private fun reply(callback: (String) -> Unit, result: JSONObject) {
        // The JSON is turned into text on the calling thread, so the JSONObject itself is never
        // shared with the main thread.
        val text = result.toString()
        main.post { callback(text) }
    }

    /**
     * The code is the CompressError's own code if there is one, else a Media3 ExportException's
     * errorCodeName, else fallbackCode. A null message falls back to a fixed text.
     */
    private fun failure(error: Exception, fallbackCode: String): JSONObject =
        json("success" to false, "code" to ((error as? CompressError)?.code ?: (error as? ExportException)?.errorCodeName ?: fallbackCode), "message" to (error.message ?: "压缩失败"))

    /** Runs work in the background; its JSON, or its failure, goes to the callback. */
    private fun run(callback: (String) -> Unit, fallbackCode: String, work: () -> JSONObject) {
        // On success, success:true is added to whatever work returned; any Exception becomes
        // failure JSON instead. Either way one reply is posted to the callback.
        background.execute {
            val result = try {
                work().put("success", true)
            } catch (error: Exception) {
                failure(error, fallbackCode)
            }
            reply(callback, result)
        }
    }

    /**
     * An unknown id throws INPUT_NOT_FOUND, which run or start then reports under that code.
     */
    private fun input(id: String?): Input = inputs[id] ?: throw CompressError("INPUT_NOT_FOUND", "找不到该视频")

    private fun output(id: String): File = outputs[id] ?: throw CompressError("OUTPUT_NOT_FOUND", "找不到该压缩结果")

    /**
     * Any parse failure, including text that is not a JSON object, is rethrown as INVALID_OPTIONS.
     */
    private fun options(request: String): JSONObject = try {
        JSONObject(request)
    } catch (error: Exception) {
        throw CompressError("INVALID_OPTIONS", "压缩参数无效")
    }

    private fun select(request: JSONObject): Pair<Input, Transcode.Selection> {
        val source = input(request.optString("inputId"))
        // Returns the stored input together with whatever Transcode.select derives from its probe
        // and the request.
        return source to Transcode.select(source.probe, request)
    }

    fun getCapabilities(context: Context, callback: (String) -> Unit) =
        run(callback, "CAPABILITIES_FAILED") { Transcode.capabilities() }

    fun getVideoInfo(context: Context, src: String, callback: (String) -> Unit) = run(callback, "INVALID_SOURCE") {
        val uri = if (src.startsWith("/")) Uri.fromFile(File(src)) else Uri.parse(src)
        if (uri.scheme != "file" && uri.scheme != "content") throw CompressError("INVALID_SOURCE", "不支持的视频地址")
        val probe = try {
            MediaProbe.inspect(context, uri)
        } catch (error: IOException) {
            throw CompressError("INVALID_SOURCE", error.message ?: "无法读取视频")
        }
        if (probe.size > MediaProbe.LIMIT_BYTES) throw CompressError("FILE_TOO_LARGE", "视频超过 200MB")
        // The input is stored only after every check has passed. Each call gets a fresh id, so
        // probing the same src twice leaves two entries to release.
        val id = UUID.randomUUID().toString()
        inputs[id] = Input(uri, probe)
        probe.data().put("inputId", id).put("discontinuousStart", probe.hasDiscontinuousStart())
    }

    fun validateOptions(request: String, callback: (String) -> Unit) = run(callback, "INVALID_OPTIONS") {
        val (source, selection) = select(options(request))
        // A NaN or infinite saving becomes JSON null, because org.json refuses non-finite doubles.
        selection.data().put("predictedSaving", source.probe.predictedSaving(selection.plan.bitrate).takeIf { it.isFinite() } ?: JSONObject.NULL)
    }

    fun setProgressObserver(callback: (String) -> Unit) {
        observer = callback
    }

    /**
     * Does not use run, because even an INVALID_OPTIONS failure must carry the taskId. The final
     * reply comes later, from finish on the task's thread.
     */
    fun start(context: Context, request: String, callback: (String) -> Unit) = background.execute {
        // The taskId is created before the request is parsed, so every reply from this start can
        // name it.
        val taskId = UUID.randomUUID().toString()
        val (source, selection) = try {
            select(options(request))
        } catch (error: Exception) {
            reply(callback, failure(error, "INVALID_OPTIONS").put("taskId", taskId))
            return@execute
        }
        val outputId = UUID.randomUUID().toString()
        // The output goes to cacheDir/pz-compress/<outputId>.mp4; mkdirs is repeated on each start
        // and changes nothing if the folder exists.
        val file = File(File(context.cacheDir, "pz-compress").apply { mkdirs() }, "$outputId.mp4")
        // Each task gets its own HandlerThread, and worker, a Handler on it, is used to post both
        // start and cancel.
        val task = Task(HandlerThread("pz-compress-$taskId").apply { start() })
        val worker = Handler(task.worker.looper)
        // Registered before the Transcode exists, so cancel can find the task from this point on.
        tasks[taskId] = task
        // Unregisters the task, lets its thread end after the messages already queued, and posts
        // the result with taskId. After this, cancel returns false for the id.
        fun finish(result: JSONObject) {
            tasks.remove(taskId)
            task.worker.quitSafely()
            reply(callback, result.put("taskId", taskId))
        }
        // Progress goes to whichever observer is set at that moment, as {taskId, percent}. On
        // completion, a non-null error is rethrown into the catch so it is handled like any other
        // failure.
        val transcode = Transcode(context, worker, source.uri, source.probe, selection.plan, file,
            { percent -> observer?.let { reply(it, json("taskId" to taskId, "percent" to percent)) } },
            { _, elapsedMs, fallback, error ->
                try {
                    if (error != null) throw error
                    // Verified before registering, so an output that fails the audio check is
                    // deleted and never gets an outputId.
                    verify(context, source.probe, file, task)
                    outputs[outputId] = file
                    finish(json("success" to true, "outputId" to outputId, "inputBytes" to source.probe.size,
                        "outputBytes" to file.length(), "elapsedMs" to elapsedMs, "fallback" to fallback, "plan" to selection.plan.data()))
                } catch (failed: Exception) {
                    // Every failure path, including CANCELLED from verify, deletes the partial
                    // output before replying.
                    file.delete()
                    finish(failure(failed, "COMPRESS_FAILED"))
                }
            })
        // Assigned before start is posted, so anything queued on the worker after start sees the
        // Transcode.
        task.transcode = transcode
        worker.post { transcode.start() }
    }

    /**
     * Probes the finished file with its known size and checks that AAC audio came through as
     * the input had it: same config, a valid timeline, and the same payload from the first sample
     * or after dropped preroll samples. A cancel during the probe ends it.
     */
    private fun verify(context: Context, input: MediaProbe, file: File, task: Task) {
        val probe = MediaProbe.inspect(context, Uri.fromFile(file), file.length()) {
            if (task.cancelled.get()) throw CompressError("CANCELLED", "已取消")
        }
        // An input without audio needs no check, but an input with audio requires the output to
        // have audio too.
        val before = input.audio ?: return
        val after = probe.audio ?: throw CompressError("OUTPUT_INVALID", "压缩结果缺少音轨")
        // Only AAC audio is compared further; other audio passes once it is present.
        if (before.mime != MediaProbe.AAC_MIME) return
        // dropped counts samples missing at the output's start. For example, 431 input samples and
        // 429 output samples give 2, so the expected hash is prerollSuffixHashes[2] and the output
        // sizes must equal the input sizes minus the first 2.
        val dropped = before.aacSampleSizes.size - after.aacSampleSizes.size
        val expected = if (dropped == 0) before.payloadHash else before.prerollSuffixHashes[dropped]
        if (!after.validAacTimeline || after.aacConfig != before.aacConfig || expected == null ||
            after.payloadHash != expected || after.aacSampleSizes != before.aacSampleSizes.drop(dropped)) {
            throw CompressError("OUTPUT_INVALID", "压缩结果音频与原视频不一致")
        }
    }

    fun cancel(taskId: String): Boolean {
        val task = tasks[taskId] ?: return false
        // The compareAndSet lets only one of several racing cancels return true.
        if (!task.cancelled.compareAndSet(false, true)) return false
        // The cancel runs on the task's own thread, in order with the rest of its work there.
        Handler(task.worker.looper).post { task.transcode?.cancel() }
        return true
    }

    fun releaseInput(inputId: String, callback: (String) -> Unit) = run(callback, "INPUT_NOT_FOUND") {
        // Removal also checks existence, so releasing twice fails with INPUT_NOT_FOUND.
        inputs.remove(inputId) ?: throw CompressError("INPUT_NOT_FOUND", "找不到该视频")
        json("inputId" to inputId)
    }

    fun cleanup(context: Context, outputId: String, callback: (String) -> Unit) = run(callback, "OUTPUT_NOT_FOUND") {
        // The result of delete is not checked; the id is unregistered either way.
        output(outputId).delete()
        outputs.remove(outputId)
        json("outputId" to outputId)
    }

    /**
     * Copies rather than moves: the output stays in the cache and registered until cleanup.
     */
    fun saveOutput(context: Context, outputId: String, callback: (String) -> Unit) = run(callback, "SAVE_FAILED") {
        val file = output(outputId)
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, file.name)
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
        }
        val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw CompressError("SAVE_FAILED", "无法写入相册")
        try {
            // A null stream from openOutputStream becomes an IOException, so it is handled like a
            // failed copy.
            resolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
                ?: throw IOException("无法写入相册")
        } catch (error: Exception) {
            // Removes the row just inserted, so a failed copy leaves no empty gallery entry, then
            // reports SAVE_FAILED with the cause's message.
            resolver.delete(uri, null, null)
            throw CompressError("SAVE_FAILED", error.message ?: "无法写入相册")
        }
        json("outputId" to outputId, "uri" to uri.toString())
    }
}
