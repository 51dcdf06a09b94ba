/*
 * Renders the teacher's home screen: a top bar with logout and support actions and the teacher's
 * name and school, a title, then a scrolling list. The list shows an optional resume card, then
 * the classroom items or a single empty-state item. Everything is read from app.teacherHome, which
 * may be null. When it is null, the name, the resume card and the classrooms are all absent, so
 * the empty-state item is what appears. A composition-bound coroutine scope launches openConsole
 * and is passed to each list item.
 */
package cn.rw.classroom.features.teacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import cn.rw.classroom.core.AppState
import cn.rw.classroom.core.ZzxColors
import cn.rw.classroom.core.openConsole
import cn.rw.classroom.core.stopConsolePolling
import cn.rw.classroom.ui.Space
import cn.rw.classroom.ui.ZzxType
import kotlinx.coroutines.launch

// TeacherHomeScreen.kt — 教师课堂卡片列表
@Composable
fun TeacherHomeScreen(app: AppState) {
    val scope = rememberCoroutineScope()
    val home = app.teacherHome
    Column(
        modifier = Modifier.fillMaxSize().testTag("screen.teacherHome"),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = Space.x7, vertical = Space.x5),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
        ) {
            // On logout, console polling stops first, then the cached home data is cleared, then
            // the app returns to role selection.
            TextButton(
                modifier = Modifier.testTag("teacher.home.logout"),
                onClick = { app.stopConsolePolling(); app.teacherHome = null; app.goRolePick() },
            ) { Text("退出登录", color = ZzxColors.muted, style = ZzxType.callout) }
            TextButton(
                modifier = Modifier.testTag("teacher.home.support"),
                onClick = { app.showSupport = true },
            ) { Text("技术支持", color = ZzxColors.muted, style = ZzxType.callout) }
            // The weighted spacer takes the leftover width, pushing the teacher label to the row's
            // end.
            Spacer(Modifier.weight(1f))
            home?.teacher?.let {
                Text(it.name + " · " + it.schoolName, color = ZzxColors.soft, style = ZzxType.callout)
            }
        }
        Text(
            "课堂中控台",
            style = ZzxType.title, color = ZzxColors.brand,
            modifier = Modifier.padding(horizontal = Space.x7).testTag("teacher.home.title"),
        )
        // weight(1f) lets the list fill the height left below the top bar and title.
        LazyColumn(
            modifier = Modifier.weight(1f).padding(horizontal = Space.x7, vertical = Space.x5),
            verticalArrangement = Arrangement.spacedBy(Space.x4),
        ) {
            // 上次课：有 resume 才出卡片，点击后重新打开该作业的中控台
            val resume = home?.resume
            if (resume != null) item {
                // Runs in the remembered scope, so the launched call is cancelled if this screen
                // leaves composition.
                ResumeCard(resume, onOpen = { scope.launch { app.openConsole(resume.assignmentId) } })
            }
            // 课堂列表，以课堂 id 作为 key
            val list = home?.classrooms
            // Room ids serve as item keys and must be unique within the list. A null list and an
            // empty list both show the empty-state item.
            if (!list.isNullOrEmpty()) items(list.size, key = { list[it].room.id }) { i ->
                ClassroomItem(list[i], scope, app)
            } else item { EmptyClassroomsItem(scope, app) }
        }
    }
}
