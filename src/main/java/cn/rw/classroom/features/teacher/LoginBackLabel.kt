package cn.rw.classroom.features.teacher

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.rw.classroom.ui.ZzxType

/**
 * Same label and style as the console back action; keep both in step.
 */
internal val LoginBackLabel: @Composable (RowScope.() -> Unit) = { Text("返回", style = ZzxType.callout) }
