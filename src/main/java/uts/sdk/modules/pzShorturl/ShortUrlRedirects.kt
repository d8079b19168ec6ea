package uts.sdk.modules.pzShorturl

import java.net.InetAddress
import java.net.URI
import java.net.URISyntaxException
import java.net.UnknownHostException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ShortUrlRedirects {
	class Rejected(message: String): Exception(message)
	class NonPublicDns: UnknownHostException()
	data class Hop(val status: Int, val locations: List<String> = emptyList(), val challenge: Boolean = false)

	private val redirectCodes = setOf(301, 302, 303, 307, 308)
	private val localSuffixes = listOf(".localhost", ".local", ".internal", ".home", ".home.arpa", ".onion")
	private val challengePath = Regex("(?:^|/)(?:captcha|verifycenter|verify|challenge|security[-_]?verify|cdn-cgi/challenge-platform)(?:/|$)", RegexOption.IGNORE_CASE)

	data class Result(val finalUrl: String = "", val count: Int = 0, val message: String = "")

	fun resolve(original: String, read: (HttpUrl, Int) -> Hop): Result {
		var count = 0
		try {
			var url = target(URI(original))
			val seen = mutableSetOf<String>()
			while (seen.add(url.newBuilder().fragment(null).build().toString())) {
				if (challengePath.containsMatchIn(url.encodedPath)) throw Rejected("")
				val r = read(url, count)
				if (r.status == 403 || r.status == 429 || r.challenge) throw Rejected("链接受到平台访问限制，请稍后重试")
				if (r.status !in redirectCodes) {
					if (r.status !in 200..299 || r.status == 204 || count <= 0) throw Rejected("短链接无效或已失效")
					return Result(finalUrl = url.toString(), count = count)
				}
				if (count == 5) throw Rejected("链接跳转超过 5 次")
				val location = r.locations.singleOrNull()?.takeIf { it.isNotBlank() }?.trim() ?: throw Rejected("链接跳转缺少有效地址")
				url = target(URI(location), url)
				count += 1
			}
			throw Rejected("链接出现循环跳转")
		} catch (e: Rejected) { return Result(count = count, message = e.message ?: "") }
		  catch (_: URISyntaxException) { return Result(count = count, message = "链接地址无效") }
	}

	private fun target(uri: URI, base: HttpUrl? = null): HttpUrl {
		val authority = uri.rawAuthority
		if ((uri.isAbsolute && authority == null) || authority?.contains('@') == true) throw Rejected("链接地址无效")
		if (authority?.startsWith('[') == true) {
			val host = authority.substringAfter('[').substringBefore(']')
			if ('%' in host || InetAddress.getByName(host).let { it.address.size != 16 || !isPublic(it) }) throw Rejected("链接指向非公网地址")
		}
		val url = (if (base == null) uri.toASCIIString().toHttpUrlOrNull() else base.resolve(uri.toASCIIString()))
			?: throw Rejected("")
		val host = url.host.trimEnd('.')
		if (':' in host) {
			if (!isPublic(InetAddress.getByName(host))) throw Rejected("链接指向非公网地址")
			return url
		}
		// Domain names need a dot and must not end in a local-only suffix
		if (host.any { !it.isDigit() && it != '.' }) {
			if ('.' in host && localSuffixes.none { host.endsWith(it) }) return url
			throw Rejected("链接指向非公网地址")
		}
		// Numeric hosts must be a canonical dotted IPv4 address
		val parts = host.split('.')
		if (parts.size != 4 || !parts.all { part -> part.toIntOrNull()?.let { it in 0..255 && it.toString() == part } == true }) throw Rejected("链接地址无效")
		if (!isPublic(InetAddress.getByAddress(parts.map { it.toInt().toByte() }.toByteArray()))) throw Rejected("链接指向非公网地址")
		return url
	}

	fun lookup(host: String): List<InetAddress> = InetAddress.getAllByName(host).toList().takeIf { it.isNotEmpty() && it.all(::isPublic) } ?: throw NonPublicDns()

	internal fun isPublic(address: InetAddress): Boolean {
		val value = address.address.map { it.toInt() and 0xff }
		val a = value[0]
		val b = value[1]
		val c = value[2]
		return when (value.size) {
			4 -> a != 0 && a != 10 && a != 127 && a < 224 && !(a == 100 && b in 64..127) && !(a == 169 && b == 254) && !(a == 172 && b in 16..31) && !(a == 192 && b == 168) && !(a == 192 && b == 0 && c in listOf(0, 2)) && !(a == 192 && b == 88 && c == 99) && !(a == 198 && (b == 18 || b == 19)) && !(a == 198 && b == 51 && c == 100) && !(a == 203 && b == 0 && c == 113)
			16 -> a in 32..63 && !(a == 32 && b == 2) && !(a == 32 && b == 1 && !(c > 1 && !(c == 13 && value[3] == 184))) && !(a == 63 && b == 255)
			else -> false
		}
	}
}
