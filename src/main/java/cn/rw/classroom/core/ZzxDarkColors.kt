package cn.rw.classroom.core

import androidx.compose.ui.graphics.Color

/**
 * 深色主题色值。原则：底铺近黑、可读文字整色提亮/反转、
 * 品牌绿整体提亮升为 dark primary。
 */
object ZzxDarkColors {
    val Brand = Color(0xFF7FCBA6)          // → dark primary
    val Bg = Color(0xFF121A16)             // 近黑底
    val Ink = Color(0xFFE8F0E9)            // 主文字反转为浅色
    val Soft = Color(0xFFA9BDB1)           // 次要灰提亮
    /**
     * Lighter than Bg so cards stand apart; it also serves as the dark primaryContainer.
     */
    val Paper = Color(0xFF1D2A23)          // 册面反转为深册面
    val Accent = Color(0xFFF0A468)         // 高光点缀
    val Danger = Color(0xFFF08A85)         // → dark error
    val GradientEnd = Color(0xFF1B3327)    // 渐变终点
}
