/*
 * Exposes short-link resolution to the JavaScript side. The plain function takes a Kotlin lambda
 * that receives the JSON result; the ByJs variant adapts a UTSCallback into such a lambda.
 */
package uts.sdk.modules.pzShorturl

import io.dcloud.uts.UTSCallback

fun resolveShortUrl(url: String, callback: (result: String) -> Unit) {
    NativeShortUrl.resolve(url, callback);
}

fun resolveShortUrlByJs(url: String, callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = { result: String -> callback.invoke(result) }
    }
    resolveShortUrl(url, callback.fnJS as (result: String) -> Unit);
}
