package cn.rw.classroom.features.teacher

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import cn.rw.classroom.core.AppState
import cn.rw.classroom.core.ClassroomBundle
import cn.rw.classroom.core.Resume
import cn.rw.classroom.core.ZzxColors
import cn.rw.classroom.core.loadTeacherHome
import cn.rw.classroom.core.openConsole
import cn.rw.classroom.ui.Space
import cn.rw.classroom.ui.ZzxCard
import cn.rw.classroom.ui.ZzxStateBlock
import cn.rw.classroom.ui.ZzxType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 上次打开的中控台：点卡片回到该作业。 */
@Composable
fun ResumeCard(resume: Resume, onOpen: () -> Unit) {
    ZzxCard(Modifier.fillMaxWidth().clickable(onClick = onOpen).testTag("teacher.home.resume")) {
        Text("继续上次课", color = ZzxColors.soft, style = ZzxType.caption)
        Text(resume.title, color = ZzxColors.brand, style = ZzxType.titleSmall)
        Text("${resume.classroomName} · ${resume.inviteCode}", color = ZzxColors.soft, style = ZzxType.callout)
    }
}

/** 一个班级：名称与班级码，每个作业一行，点开其中控台。 */
@Composable
fun ClassroomItem(bundle: ClassroomBundle, scope: CoroutineScope, app: AppState) {
    ZzxCard(Modifier.fillMaxWidth().testTag("teacher.home.room.${bundle.room.id}")) {
        Text("${bundle.room.name} · ${bundle.room.inviteCode}", color = ZzxColors.ink, style = ZzxType.titleSmall)
        if (bundle.assignments.isEmpty()) {
            Text("还没有发布任务", color = ZzxColors.soft, style = ZzxType.callout, modifier = Modifier.padding(top = Space.x2))
        }
        bundle.assignments.forEach { assignment ->
            TextButton(
                onClick = { scope.launch { app.openConsole(assignment.id) } },
                modifier = Modifier.testTag("teacher.home.assignment.${assignment.id}"),
            ) { Text("打开中控台 · ${assignment.title}", style = ZzxType.callout) }
        }
    }
}

/** 还没有班级：提示并可重新加载首页。 */
@Composable
fun EmptyClassroomsItem(scope: CoroutineScope, app: AppState) {
    ZzxStateBlock(
        title = "还没有班级",
        message = "学校在网站为你开通班级后，这里就会出现。",
        icon = Icons.Filled.Inbox,
        actionLabel = "重新加载",
        onAction = { scope.launch { runCatching { app.loadTeacherHome() }.onFailure(app::showError) } },
        modifier = Modifier.fillMaxWidth().testTag("teacher.home.empty"),
    )
}
