/*
 * Provides a RowScope lambda showing the word for "praise" in the smaller caption style.
 */
package cn.rw.classroom.features.teacher

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.rw.classroom.ui.ZzxType

internal val ConsolePraiseLabel: @Composable (RowScope.() -> Unit) = { Text("表扬", style = ZzxType.caption) }
