/*
 * Provides a RowScope lambda showing a true minus sign (U+2212, not a hyphen) in titleSmall style.
 */
package cn.rw.classroom.features.teacher

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.rw.classroom.ui.ZzxType

internal val ConsoleMinusLabel: @Composable (RowScope.() -> Unit) = { Text("−", style = ZzxType.titleSmall) }
