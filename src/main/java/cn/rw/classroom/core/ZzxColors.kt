package cn.rw.classroom.core

import androidx.compose.ui.graphics.Color

/**
 * 自主应用色值。
 * 品牌主色走 Material 的 primary。
 * 浅色主题取自 [ZzxColors]；深色主题取自 [ZzxDarkColors]。
 */
object ZzxColors {
    // ── 品牌 ──────────────────────────────────────────
    val brand = Color(0xFF1F6B4A)          // 品牌绿
    /**
     * Wash colors are translucent Brand, so their look depends on what lies beneath; on white
     * Paper, 0.12 alpha gives a pale green.
     */
    val brandWash = brand.copy(alpha = 0.12f)   // 品牌淡底
    val gradientEnd = Color(0xFFC7E0CC)         // 渐变终点

    // ── 底与墨 ────────────────────────────────────────
    val bg = Color(0xFFE8F0E3)             // 底色
    val paper = Color(0xFFFFFFFF)          // 册面白
    val ink = Color(0xFF19241F)            // 深墨（主文字）
    val soft = Color(0xFF596B61)           // 灰绿（次要文字）
    val brandWashStrong = brand.copy(alpha = 0.15f) // 加深的品牌淡底
    val closedRow = brand.copy(alpha = 0.06f)       // 收起行底色
    val softDim = soft.copy(alpha = 0.4f)  // 弱化的次要文字
    val muted = soft                       // 弱化的操作文字
    /**
     * Fully opaque; a see-through scrim needs its own alpha.
     */
    val scrim = Color(0xFF000000)          // 纯黑遮罩

    // ── 语义 ──────────────────────────────────────────
    val accent = Color(0xFFD9661F)         // 高光点缀
    val danger = Color(0xFFBF2E29)         // 错误
    val celebrationEnergy = Color(0xFFFFD54F) // 庆祝光效
}
