/*
 * Provides a RowScope lambda showing a full-width plus sign in titleSmall, the same style as the
 * minus label.
 */
package cn.rw.classroom.features.teacher

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.rw.classroom.ui.ZzxType

internal val ConsolePlusLabel: @Composable (RowScope.() -> Unit) = { Text("＋", style = ZzxType.titleSmall) }
