package cn.rw.classroom.core

import androidx.compose.ui.graphics.Color

/**
 * 自主应用色值。
 * 品牌主色走 Material 的 primary。
 * 浅色主题取自 [ZzxColors]；深色主题取自 [ZzxDarkColors]。
 */
object ZzxColors {
    // ── 品牌 ──────────────────────────────────────────
    val Brand = Color(0xFF1F6B4A)          // 品牌绿
    /**
     * Wash colors are translucent Brand, so their look depends on what lies beneath; on white
     * Paper, 0.12 alpha gives a pale green.
     */
    val BrandWash = Brand.copy(alpha = 0.12f)   // 品牌淡底
    val GradientEnd = Color(0xFFC7E0CC)         // 渐变终点

    // ── 底与墨 ────────────────────────────────────────
    val Bg = Color(0xFFE8F0E3)             // 底色
    val Paper = Color(0xFFFFFFFF)          // 册面白
    val Ink = Color(0xFF19241F)            // 深墨（主文字）
    val Soft = Color(0xFF596B61)           // 灰绿（次要文字）
    val BrandWashStrong = Brand.copy(alpha = 0.15f) // 加深的品牌淡底
    val ClosedRow = Brand.copy(alpha = 0.06f)       // 收起行底色
    val SoftDim = Soft.copy(alpha = 0.4f)  // 弱化的次要文字
    /**
     * Fully opaque; a see-through scrim needs its own alpha.
     */
    val Scrim = Color(0xFF000000)          // 纯黑遮罩

    // ── 语义 ──────────────────────────────────────────
    val Accent = Color(0xFFD9661F)         // 高光点缀
    val Danger = Color(0xFFBF2E29)         // 错误
    val CelebrationEnergy = Color(0xFFFFD54F) // 庆祝光效
}
