package cn.rw.classroom.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Elevation = semantic depth steps: low, medium and high.
 */
object Elevation {
    /**
     * Values rise strictly, low < medium < high; keep that order when retuning.
     */
    val low: Dp = 2.dp
    val medium: Dp = 6.dp
    val high: Dp = 12.dp
}
