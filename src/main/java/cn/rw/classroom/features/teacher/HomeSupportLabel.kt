/*
 * Provides a RowScope lambda showing "about and customer service" in callout style, like the other
 * home label.
 */
package cn.rw.classroom.features.teacher

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.rw.classroom.ui.ZzxType

internal val HomeSupportLabel: @Composable (RowScope.() -> Unit) = { Text("关于与客服", style = ZzxType.callout) }
