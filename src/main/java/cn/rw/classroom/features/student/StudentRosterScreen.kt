/*
 * Shows the classroom roster held in the shared AppState as a grid of student cells, under a
 * header that leads back to the student entry screen. The screen reads and writes AppState fields
 * (roster, route, needPassword, studentPassword, busy), while the request dialog keeps its open
 * flag and fields in local remembered state. Login and registration run in a coroutine scope bound
 * to this composition, and every grid cell receives the same app and scope so it can act when
 * tapped.
 */
package cn.rw.classroom.features.student

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import cn.rw.classroom.core.AppRoute
import cn.rw.classroom.core.AppState
import cn.rw.classroom.core.ZzxColors
import cn.rw.classroom.core.loginStudent
import cn.rw.classroom.core.registerStudent
import cn.rw.classroom.ui.Space
import cn.rw.classroom.ui.ZzxPrimaryButton
import cn.rw.classroom.ui.ZzxTextField
import cn.rw.classroom.ui.ZzxType

import kotlinx.coroutines.launch

@Composable
fun StudentRosterScreen(app: AppState) {
    // The scope is cancelled when the screen leaves composition, so a login or registration still
    // running is cancelled with it.
    val coroutineScope = rememberCoroutineScope()
    // These three values survive recomposition only; leaving the screen discards the dialog's open
    // state and its typed text.
    val showDialog = remember { mutableStateOf(false) }
    val registerName = remember { mutableStateOf("") }
    val registerPassword = remember { mutableStateOf("") }
    val requester = remember { BringIntoViewRequester() }
    Column(
        Modifier.fillMaxSize().testTag("screen.studentRoster"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = Space.x7, vertical = Space.x4),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The roster is cleared as well as the route, so if this screen is shown again before
            // a new roster arrives, its header is hidden and its grid is empty.
            TextButton(onClick = { app.roster = null; app.route = AppRoute.STUDENT_ENTRY }) { Text("返回") }
            Spacer(Modifier.weight(1f))
            // The class name and invite code appear only when both the roster and its classroom
            // are non-null.
            app.roster?.classroom?.let { classroom ->
                Text("${classroom.name} · ${classroom.inviteCode}", color = ZzxColors.soft, style = ZzxType.titleSmall)
            }
        }
        Text("点自己的名字", Modifier.padding(horizontal = Space.x7, vertical = Space.x3).testTag("student.roster.title"), color = ZzxColors.brand, style = ZzxType.title)
        // A null roster becomes an empty list, so the grid draws no cells instead of failing.
        val students = app.roster?.students.orEmpty()
        // Adaptive columns are each at least 144dp wide; for example, about 500dp of width gives 3
        // columns (500 / 144 ≈ 3.47), before spacing. weight(1f) gives the grid the leftover
        // height, so the bottom row stays on screen.
        LazyVerticalGrid(GridCells.Adaptive(144.dp), Modifier.weight(1f).padding(horizontal = Space.x7), verticalArrangement = Arrangement.spacedBy(Space.x4), horizontalArrangement = Arrangement.spacedBy(Space.x4)) {
            // Keying by id ties each cell's state to its student across list changes, so ids must
            // be unique within the list.
            items(students, key = { it.id }) { student ->
                StudentRosterItem(student = student, app = app, coroutineScope = coroutineScope)
            }
        }
        // When AppState asks for a password, the password row takes the place of the request link.
        if (app.needPassword) {
            Row(Modifier.fillMaxWidth().padding(Space.x5), horizontalArrangement = Arrangement.spacedBy(Space.x4), verticalAlignment = Alignment.CenterVertically) {
                ZzxTextField(app.studentPassword, { app.studentPassword = it }, "重名需要密码", Modifier.width(280.dp).testTag("student.roster.password"), textStyle = ZzxType.callout, visualTransformation = PasswordVisualTransformation(), requester = requester)
                // The button is disabled while app.busy is true, which blocks repeated taps from
                // launching more logins during that time.
                ZzxPrimaryButton("确认进入", { coroutineScope.launch { app.loginStudent() } }, enabled = !app.busy, testTag = "student.roster.confirm")
            }
        } else {
            // Both fields are reset before the dialog opens, so it never shows text from an
            // earlier attempt.
            TextButton(
                onClick = {
                    registerName.value = ""
                    registerPassword.value = ""
                    showDialog.value = true
                },
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = Space.x4),
            ) { Text("没有我的名字？让老师添加") }
        }
    }
    // The dialog is declared outside the Column and appears as a window over the whole screen.
    if (showDialog.value) {
        AlertDialog(
            onDismissRequest = { showDialog.value = false },
            title = { Text("没有我的名字？让老师添加") },
            text = {
                Column {
                    Text("请确认班级码正确，姓名与日常称呼一致。", color = ZzxColors.soft, style = ZzxType.callout)
                    Spacer(Modifier.height(Space.x3))
                    ZzxTextField(registerName.value, { registerName.value = it }, "真实姓名", Modifier.fillMaxWidth(), textStyle = ZzxType.callout)
                    Spacer(Modifier.height(Space.x3))
                    ZzxTextField(registerPassword.value, { registerPassword.value = it }, "可选密码", Modifier.fillMaxWidth(), textStyle = ZzxType.callout, visualTransformation = PasswordVisualTransformation())
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    coroutineScope.launch {
                        // The dialog closes only after registerStudent returns; if the call
                        // throws, the close step never runs and the dialog stays open.
                        app.registerStudent(registerName.value, registerPassword.value)
                        showDialog.value = false
                    }
                }) { Text("提交申请") }
            },
            dismissButton = { TextButton(onClick = { showDialog.value = false }) { Text("取消") } },
        )
    }
}
