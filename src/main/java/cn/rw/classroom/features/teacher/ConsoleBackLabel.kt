/*
 * Provides a RowScope content lambda, the shape Material3 buttons take, showing "back" in callout
 * style.
 */
package cn.rw.classroom.features.teacher

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.rw.classroom.ui.ZzxType

internal val ConsoleBackLabel: @Composable (RowScope.() -> Unit) = { Text("返回", style = ZzxType.callout) }
