package cn.rw.classroom

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import cn.rw.classroom.core.ApiEnvironment
import cn.rw.classroom.core.AppRoute
import cn.rw.classroom.core.AppState
import cn.rw.classroom.core.ZzxColors
import cn.rw.classroom.core.ZzxTheme
import cn.rw.classroom.core.zzxSafeArea
import cn.rw.classroom.features.rolepick.RolePickScreen
import cn.rw.classroom.features.student.StudentBoardScreen
import cn.rw.classroom.features.student.StudentEntryScreen
import cn.rw.classroom.features.student.StudentRosterScreen
import cn.rw.classroom.features.support.SupportSheet
import cn.rw.classroom.features.teacher.TeacherConsoleScreen
import cn.rw.classroom.features.teacher.TeacherHomeScreen
import cn.rw.classroom.features.teacher.TeacherLoginScreen
import cn.rw.classroom.ui.Motion
import cn.rw.classroom.ui.Radius
import cn.rw.classroom.ui.Space
import cn.rw.classroom.ui.ZzxType
import kotlinx.coroutines.delay

/** 入口：一个 AppState，按 route 显示页面，其上是支持面板、错误对话框与 toast。 */
class MainActivity : ComponentActivity() {
    lateinit var app: AppState
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ApiEnvironment.init(this)
        app = AppState(this)
        setContent {
            ZzxTheme {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    Box(Modifier.fillMaxSize().zzxSafeArea()) {
                        when (app.route) {
                            AppRoute.ROLE_PICK -> RolePickScreen(app)
                            AppRoute.STUDENT_ENTRY -> StudentEntryScreen(app)
                            AppRoute.STUDENT_ROSTER -> StudentRosterScreen(app)
                            AppRoute.STUDENT_BOARD -> StudentBoardScreen(app)
                            AppRoute.TEACHER_LOGIN -> TeacherLoginScreen(app)
                            AppRoute.TEACHER_HOME -> TeacherHomeScreen(app)
                            AppRoute.TEACHER_CONSOLE -> TeacherConsoleScreen(app)
                        }
                        app.toastMessage?.let { message ->
                            LaunchedEffect(message) {
                                delay(Motion.ToastVisibleMs)
                                app.clearToast()
                            }
                            Surface(
                                Modifier.align(Alignment.BottomCenter).padding(bottom = Space.x10).testTag("app.toast"),
                                shape = RoundedCornerShape(Radius.l),
                                color = ZzxColors.ink.copy(alpha = 0.88f),
                            ) { Text(message, Modifier.padding(Space.x4), color = ZzxColors.paper, style = ZzxType.callout) }
                        }
                    }
                    if (app.showSupport) SupportSheet(app) { app.showSupport = false }
                    app.errorMessage?.let { message ->
                        AlertDialog(
                            onDismissRequest = { app.dismissError() },
                            text = { Text(message, Modifier.testTag("app.error")) },
                            confirmButton = { TextButton(onClick = { app.dismissError() }) { Text("知道了") } },
                        )
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        app.handleForeground()
    }

    override fun onStop() {
        app.handleBackground()
        super.onStop()
    }

    override fun onDestroy() {
        app.onDispose()
        super.onDestroy()
    }
}
