/*
 * Provides a RowScope lambda showing "exit to role" in callout style, the same style as the back
 * label.
 */
package cn.rw.classroom.features.teacher

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.rw.classroom.ui.ZzxType

internal val HomeExitLabel: @Composable (RowScope.() -> Unit) = { Text("退出到角色", style = ZzxType.callout) }
