/*
 * Holds app-wide Compose state shared across screens: the route, busy, error and toast feedback,
 * the student and teacher session fields, and the API client, draft store and freshness tracker
 * built from the application context. handleForeground starts the student pulse or the console
 * poller only for the current route. Leaving the foreground, disposing or returning to role pick
 * stops both.
 */
package cn.rw.classroom.core

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.rw.classroom.features.freshness.FreshnessTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * 全局态：持有所有跨页面状态与轮询句柄，经 handleForeground/handleBackground 启停轮询。
 */
class AppState(context: Context) {

  /**
   * SupervisorJob keeps one failing child coroutine from cancelling its siblings, and work
   * dispatched on the main thread starts right away.
   */
  internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  val appContext = context.applicationContext
  val api = ApiClient(appContext)
  val drafts = DraftStore(appContext)
  val freshness = FreshnessTracker()

  // 路由 + 全局反馈
  var route by mutableStateOf(AppRoute.ROLE_PICK)
  var busy by mutableStateOf(false)
  var errorMessage by mutableStateOf<String?>(null)
  var toastMessage by mutableStateOf<String?>(null)
  var showSupport by mutableStateOf(false)   // 支持/帮助面板
  var showServer by mutableStateOf(false)    // 服务器切换面板

  // 学生态
  var inviteCode by mutableStateOf(drafts.lastInviteCode)
  var roster by mutableStateOf<RosterResponse?>(null)
  var selectedStudentName by mutableStateOf("")
  var studentPassword by mutableStateOf("")
  var needPassword by mutableStateOf(false)
  var board by mutableStateOf<BoardResponse?>(null)
  var activeAssignmentId by mutableStateOf<String?>(null)
  var celebrateXP by mutableIntStateOf(0)
  var showCelebration by mutableStateOf(false)
  var studentId: String? by mutableStateOf(null)
  // 内部：表扬脉冲基线 + 上次重置作业集（轮询跨调用持久化）
  internal var lastPraiseCount = -1
  internal var pulsePrimed = false
  internal var lastResetKeys: Set<String> = emptySet()

  // 老师态
  var teacherEmail by mutableStateOf("")
  var teacherPassword by mutableStateOf("")
  var teacherHome by mutableStateOf<TeacherHomeResponse?>(null)
  var console by mutableStateOf<ConsolePayload?>(null)
  var activeTeacherAssignmentId by mutableStateOf<String?>(null)

  // 轮询句柄
  internal var studentPoller: Poller? = null
  internal var consolePoller: Poller? = null

  fun showError(error: Throwable) {
    // Uses a generic failure text when the throwable carries no message.
    errorMessage = error.message ?: "操作失败"
    // 信息中含"网络"的错误视作离线。
    if (error is ApiException && error.message?.contains("网络") == true) {
      // Only ApiException messages containing "网络" mark the tracker offline; other errors are only
      // shown.
      freshness.markOffline()
    }
  }
  fun toast(message: String) { toastMessage = message }
  fun clearToast() { toastMessage = null }
  fun dismissError() { errorMessage = null }

  // 返回角色选择与前后台钩子。
  fun goRolePick() {
    // Both pollers stop before the route changes, so none keeps running behind the role picker.
    stopConsolePolling(); stopStudentPulse(); route = AppRoute.ROLE_PICK
  }
  fun handleForeground() {
    when (route) {
      // Polling restarts with an immediate refresh only on the board or console route; any other
      // route does nothing.
      AppRoute.STUDENT_BOARD -> { startStudentPulse(); refreshBoardAsync() }
      AppRoute.TEACHER_CONSOLE -> { startConsolePolling(); refreshConsoleAsync() }
      else -> {}
    }
  }
  fun handleBackground() { stopStudentPulse(); stopConsolePolling() }
  fun onDispose() { stopStudentPulse(); stopConsolePolling() }
}
