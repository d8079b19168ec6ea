/*
 * Exposes video compression to the JavaScript side by forwarding each call to NativeCompress,
 * passing the application context to the calls that take one. The plain functions take Kotlin
 * lambdas that receive a single String result. Each ByJs variant adapts a UTSCallback into such a
 * lambda and then calls the matching plain function. Only cancellation returns its answer directly
 * instead of through a callback.
 */
package uts.sdk.modules.pzVideoCompressor

import android.content.Context
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError

/**
 * Five operations call this before reaching NativeCompress: capabilities, video info, start,
 * cleanup and save. If there is no app context, the caller gets a UTSError thrown synchronously
 * and the callback is never invoked.
 */
fun requireAppContext(): Context {
    return UTSAndroid.getAppContext() ?: throw UTSError("无法获取 Android 应用环境")
}

fun getCapabilities(callback: (result: String) -> Unit) {
    NativeCompress.getCapabilities(requireAppContext(), callback);
}

fun getVideoInfo(src: String, callback: (result: String) -> Unit) {
    NativeCompress.getVideoInfo(requireAppContext(), src, callback);
}

/**
 * Unlike startCompress, this passes no context, so it never reaches requireAppContext and cannot
 * throw its error.
 */
fun validateCompressOptions(request: String, callback: (result: String) -> Unit) {
    NativeCompress.validateOptions(request, callback);
}

/**
 * Progress events go to the observer registered here, which is separate from the result callback
 * given to startCompress.
 */
fun onCompressProgress(callback: (event: String) -> Unit) {
    NativeCompress.setProgressObserver(callback);
}

fun startCompress(request: String, callback: (result: String) -> Unit) {
    NativeCompress.start(requireAppContext(), request, callback);
}

/**
 * The Boolean comes back synchronously from NativeCompress.cancel; no callback is involved.
 */
fun cancelCompress(taskId: String): Boolean {
    return NativeCompress.cancel(taskId);
}

fun releaseInput(inputId: String, callback: (result: String) -> Unit) {
    NativeCompress.releaseInput(inputId, callback);
}

fun cleanup(outputId: String, callback: (result: String) -> Unit) {
    NativeCompress.cleanup(requireAppContext(), outputId, callback);
}

fun saveOutput(outputId: String, callback: (result: String) -> Unit) {
    NativeCompress.saveOutput(requireAppContext(), outputId, callback);
}

fun getCapabilitiesByJs(callback: UTSCallback) {
    // Cache the JS-side wrapper on the callback so repeated calls reuse it
    if (callback.fnJS == null) {
        // The wrapper forwards the single String to callback.invoke. The cast on the next line
        // relies on fnJS holding a lambda with this one-String shape.
        callback.fnJS = { result: String -> callback.invoke(result) }
    }
    getCapabilities(callback.fnJS as (result: String) -> Unit);
}

fun getVideoInfoByJs(src: String, callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = { result: String -> callback.invoke(result) }
    }
    getVideoInfo(src, callback.fnJS as (result: String) -> Unit);
}

fun validateCompressOptionsByJs(request: String, callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = { result: String -> callback.invoke(result) }
    }
    validateCompressOptions(request, callback.fnJS as (result: String) -> Unit);
}

fun onCompressProgressByJs(callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = { event: String -> callback.invoke(event) }
    }
    onCompressProgress(callback.fnJS as (event: String) -> Unit);
}

fun startCompressByJs(request: String, callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = { result: String -> callback.invoke(result) }
    }
    startCompress(request, callback.fnJS as (result: String) -> Unit);
}

/**
 * There is no UTSCallback here because the result is returned directly.
 */
fun cancelCompressByJs(taskId: String): Boolean {
    return cancelCompress(taskId)
}

fun releaseInputByJs(inputId: String, callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = { result: String -> callback.invoke(result) }
    }
    releaseInput(inputId, callback.fnJS as (result: String) -> Unit);
}

fun cleanupByJs(outputId: String, callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = { result: String -> callback.invoke(result) }
    }
    cleanup(outputId, callback.fnJS as (result: String) -> Unit);
}

fun saveOutputByJs(outputId: String, callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = { result: String -> callback.invoke(result) }
    }
    saveOutput(outputId, callback.fnJS as (result: String) -> Unit);
}
