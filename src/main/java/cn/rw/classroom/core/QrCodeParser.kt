/*
 * Turns scanned QR text into an invite code. A known query parameter wins. Otherwise the letters
 * and digits are used if 4 to 12 remain, else the trimmed text.
 */
package cn.rw.classroom.core

import java.net.URLDecoder
import java.util.Locale

/**
 * 提取二维码里的邀请码。
 *  - 优先从 URL query 里找 invite / inviteCode / code / c
 *  - 否则取转大写后的字母数字字符，长度 4..12 时视为邀请码
 *  - 其它情况回退到去空白并转大写后的原始字符串
 */
object QrCodeParser {
    /**
     * Kept lower-case because each parameter name is lower-cased before matching, so inviteCode
     * and INVITE both match.
     */
    private val keys = listOf("invite", "invitecode", "code", "c")

    fun extract(raw: String): String {
        val trimmed = raw.trim()
        val query = trimmed.substringAfter('?', "").substringBefore('#')
        if (query.isNotEmpty()) {
            query.split('&').forEach { pair ->
                val key = pair.substringBefore('=').lowercase()
                val value = pair.substringAfter('=', "")
                if (key in keys && value.isNotEmpty()) {
                    return decode(value).uppercase()
                }
            }
        }
        // 没有匹配的参数，退化到：纯字母数字 + 4~12 位 -> 视为邀请码
        val alnum = trimmed.uppercase().filter { it.isLetterOrDigit() }
        // For example, "ab-12 cd" gives AB12CD (6 characters), while a 20-character string comes
        // back upper-cased with its punctuation kept.
        return if (alnum.length in 4..12) alnum else trimmed.uppercase()
    }

    /**
     * Malformed percent escapes throw, and then the raw value is kept.
     */
    private fun decode(value: String): String = try {
        URLDecoder.decode(value, "UTF-8")
    } catch (_: Throwable) {
        value
    }
}
