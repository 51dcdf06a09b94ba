/*
 * Compose modifiers that pad content clear of system bars, display cutouts and the keyboard. The
 * top and sides use safe-drawing insets; the bottom uses whichever of the keyboard or navigation
 * bar is taller.
 */
package cn.rw.classroom.core

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity

/**
 * Combines zzxSafeTop and zzxSafeBottom in one call. The two paddings cover separate sides, so
 * neither is counted twice.
 */
@Composable
fun Modifier.zzxSafeArea(): Modifier = this
    .windowInsetsPadding(
        WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal),
    )
    .windowInsetsPadding(
        WindowInsets.ime.union(WindowInsets.navigationBars).only(WindowInsetsSides.Bottom),
    )

@Composable
fun Modifier.zzxSafeTop(): Modifier = windowInsetsPadding(
    WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal),
)

@Composable
fun Modifier.zzxSafeBottom(): Modifier = windowInsetsPadding(
    WindowInsets.ime.union(WindowInsets.navigationBars).only(WindowInsetsSides.Bottom),
)

/**
 * True whenever the keyboard takes up any bottom space, including partway through its show or hide
 * animation.
 */
@Composable
fun imeVisible(): Boolean {
    val ime = WindowInsets.ime
    val density = LocalDensity.current
    return ime.getBottom(density) > 0
}
