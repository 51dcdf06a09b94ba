/*
 * Builds one light and one dark Material 3 color scheme from the app palettes, and ZzxTheme picks
 * one by its darkTheme flag, defaulting to light.
 */
package cn.rw.classroom.core

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * surfaceVariant is set to paper, so variant surfaces match plain surfaces; roles not named keep
 * the lightColorScheme defaults.
 */
private val LightScheme = lightColorScheme(
    primary = ZzxColors.brand,
    onPrimary = ZzxColors.paper,
    primaryContainer = ZzxColors.brandWash,
    background = ZzxColors.bg,
    onBackground = ZzxColors.ink,
    surface = ZzxColors.paper,
    onSurface = ZzxColors.ink,
    surfaceVariant = ZzxColors.paper,
    onSurfaceVariant = ZzxColors.soft,
    error = ZzxColors.danger,
    onError = ZzxColors.paper,
    outline = ZzxColors.soft,
)

/**
 * surfaceVariant and onError are not set here, so they keep the darkColorScheme defaults;
 * onPrimary uses the near-black background against the lightened brand green.
 */
private val DarkScheme = darkColorScheme(
    primary = ZzxDarkColors.Brand,
    onPrimary = ZzxDarkColors.Bg,
    primaryContainer = ZzxDarkColors.Paper,
    background = ZzxDarkColors.Bg,
    onBackground = ZzxDarkColors.Ink,
    surface = ZzxDarkColors.Paper,
    onSurface = ZzxDarkColors.Ink,
    onSurfaceVariant = ZzxDarkColors.Soft,
    error = ZzxDarkColors.Danger,
    outline = ZzxDarkColors.Soft,
)

/**
 * 自主应用主题。
 * 品牌主色用 primary，自定义语义色经 [ZzxColors] / [ZzxDarkColors] 取用。
 */
@Composable
fun ZzxTheme(darkTheme: Boolean = false, content: @Composable () -> Unit) {
    // The system dark-mode setting is not read here, so callers must pass darkTheme themselves.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkScheme else LightScheme,
        content = content,
    )
}
