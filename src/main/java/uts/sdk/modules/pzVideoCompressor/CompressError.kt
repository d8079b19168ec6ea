/*
 * A failure with a code the JavaScript side can branch on; NativeCompress reports it as
 * {"success":false,"code":...,"message":...}.
 */
package uts.sdk.modules.pzVideoCompressor

import org.json.JSONObject

class CompressError(val code: String, message: String) : Exception(message)

/**
 * Builds a JSON object from pairs; a null value is stored as JSON null, so the key stays present.
 */
internal fun json(vararg pairs: Pair<String, Any?>): JSONObject =
    JSONObject().apply { for ((key, value) in pairs) put(key, value ?: JSONObject.NULL) }

internal fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
