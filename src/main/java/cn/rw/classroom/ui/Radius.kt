/*
 * Corner radii in dp, rising from 8 at s to 28 at xl.
 */
package cn.rw.classroom.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Corner radius tokens.
 */
object Radius {
    val s: Dp = 8.dp
    val m: Dp = 12.dp
    val l: Dp = 16.dp
    val xl: Dp = 28.dp
}
