/*
 * Holds the server base URL the app calls. init loads it from private shared preferences, and
 * setBaseUrl and reset change it and write it back; blank or missing stored values fall back to
 * Prod.
 */
package cn.rw.classroom.core

import android.content.Context
import java.net.URI
import kotlin.jvm.Volatile

/**
 * 应用内切换服务器。默认使用生产地址。
 */
object ApiEnvironment {
  const val Prod = "https://classroom.example"

  val presets: List<Pair<String, String>> = listOf(
    "生产 classroom.example" to Prod,
    "本机模拟器" to "http://10.0.2.2:3847",
    "本机局域网" to "http://192.168.0.121:3847",
  )

  @Volatile
  var baseUrl: String = Prod
    private set

  private const val PrefsName = "zzx.api"
  private const val KeyBaseUrl = "baseURL"
  private const val KeyUiTestReset = "uiTestReset"

  fun init(context: Context) {
    baseUrl = context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
      .getString(KeyBaseUrl, Prod)?.takeIf { it.isNotBlank() } ?: Prod
  }

  /** 返回是否合法（http/https）。 */
  fun setBaseUrl(context: Context, url: String): Boolean {
    val u = url.trim()
    // Only http and https URLs pass; anything else returns false and leaves baseUrl and storage
    // unchanged.
    if (!u.startsWith("http://") && !u.startsWith("https://")) return false
    val normalized = u.trimEnd('/')
    baseUrl = normalized
    context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE).edit().putString(KeyBaseUrl, normalized).apply()
    return true
  }

  fun reset(context: Context) {
    baseUrl = Prod
    context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE).edit().clear().apply()
  }

  /**
   * Returns an empty string when the URL fails to parse or has no host.
   */
  fun host(): String = runCatching { URI(baseUrl).host ?: "" }.getOrDefault("")
}
