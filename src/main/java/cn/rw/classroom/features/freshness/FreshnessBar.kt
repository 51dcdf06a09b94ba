package cn.rw.classroom.features.freshness

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import cn.rw.classroom.core.ZzxColors
import cn.rw.classroom.ui.Space
import cn.rw.classroom.ui.ZzxType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 一行状态：数据最近更新于何时；网络失败后显示离线，并可重试（onRefresh）。 */
@Composable
fun FreshnessBar(freshness: FreshnessTracker, onRefresh: () -> Unit) {
    val time = freshness.lastSuccessAt?.let { SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(it)) }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Space.x4, vertical = Space.x1).testTag("freshness.bar"),
        horizontalArrangement = Arrangement.spacedBy(Space.x2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (freshness.offline) {
            Text("网络已断开，显示的是离线数据" + (time?.let { "（$it）" } ?: ""), color = ZzxColors.danger, style = ZzxType.caption)
            TextButton(onClick = onRefresh, modifier = Modifier.testTag("freshness.retry")) { Text("重试", style = ZzxType.caption) }
        } else {
            Text(time?.let { "数据更新于 $it" } ?: "等待数据…", color = ZzxColors.soft, style = ZzxType.caption)
        }
    }
}
