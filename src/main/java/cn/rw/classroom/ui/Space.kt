/*
 * Spacing values in dp where each xN equals N times 4 dp.
 */
package cn.rw.classroom.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Four-point spacing scale.
 */
object Space {
    val x1: Dp = 4.dp
    val x2: Dp = 8.dp
    val x3: Dp = 12.dp
    val x4: Dp = 16.dp
    val x5: Dp = 20.dp
    val x6: Dp = 24.dp
    val x7: Dp = 28.dp
    val x8: Dp = 32.dp
    /**
     * There is no x9 or x11, so x10 follows x8 directly.
     */
    val x10: Dp = 40.dp
    val x12: Dp = 48.dp
}
