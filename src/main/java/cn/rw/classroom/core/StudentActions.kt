/*
 * Runs the student side of the app on the shared AppState: entering a class code, loading the
 * roster, logging in or registering, loading and submitting the assignment board, and logging out.
 * Control runs fetchRoster, then loginStudent, then loadBoard; after that the route is
 * STUDENT_BOARD and a Poller calls pollStudentPulse, which reloads the board and shows a toast
 * when the teacher gives praise or asks for a redo. Local drafts are keyed by student, assignment
 * and stage, and text that fails to submit is saved to them. Logout and account deletion stop the
 * poller before clearing local student state.
 */
package cn.rw.classroom.core

import java.io.IOException
import java.net.UnknownHostException
import kotlinx.coroutines.launch

fun AppState.applyScannedCode(raw: String) {
    inviteCode = QrCodeParser.extract(raw)
}

suspend fun AppState.fetchRoster() {
    // Input such as " ab12 " becomes "AB12"; blank input sets an error and makes no network call.
    val code = inviteCode.trim().uppercase()
    if (code.isEmpty()) {
        errorMessage = "请输入老师给的班级码"
        return
    }
    busy = true
    try {
        val loaded = api.postJson("api/classroom/roster", mapOf("inviteCode" to code)) { DtoParser.roster(it) }
        // 保存班级码，下次打开免重输
        inviteCode = loaded.classroom.inviteCode
        drafts.lastInviteCode = loaded.classroom.inviteCode
        roster = loaded
        route = AppRoute.STUDENT_ROSTER
        freshness.markSuccess()
    } catch (e: Exception) {
        showError(e)
    } finally {
        busy = false
    }
}

suspend fun AppState.loginStudent(register: Boolean = false) {
    // Does nothing if no roster is loaded.
    val currentRoster = roster ?: return
    busy = true
    try {
        val body = buildMap<String, Any> {
            put("inviteCode", currentRoster.classroom.inviteCode)
            put("name", selectedStudentName)
            // A password is sent only when non-empty, and the register flag only when true.
            if (studentPassword.isNotEmpty()) put("password", studentPassword)
            if (register) put("register", true)
        }
        val login = api.postJson("api/classroom/student-login", body) { DtoParser.studentLogin(it) }
        studentId = login.student.id
        val home = api.get("api/classroom/student-home") { DtoParser.studentHome(it) }
        // Only the first assignment is opened; with none, the route stays unchanged but freshness
        // is still marked successful.
        val first = home.assignments.firstOrNull()
        if (first == null) {
            errorMessage = "老师还没发布今天的任务"
        } else {
            activeAssignmentId = first.id
            // A failure here skips the route change and goes to the catch below.
            loadBoard(first.id)
            route = AppRoute.STUDENT_BOARD
            // Must follow the route change, because startStudentPulse returns early unless the
            // route is STUDENT_BOARD.
            startStudentPulse()
        }
        freshness.markSuccess()
    } catch (e: Exception) {
        // 错误信息提到「密码」时，要求学生输入密码
        if ((e.message ?: "").contains("密码")) needPassword = true
        showError(e)
    } finally {
        busy = false
    }
}

suspend fun AppState.loadBoard(assignmentId: String) {
    // Does not catch errors; callers such as refreshBoard, loginStudent and pollStudentPulse
    // handle them.
    val loaded = api.get("api/classroom/board", mapOf("assignmentId" to assignmentId)) { DtoParser.board(it) }
    board = loaded
    activeAssignmentId = assignmentId
    // 还没有 studentId 时从面板里取
    if (studentId == null) studentId = loaded.student.id
    freshness.markSuccess()
}

suspend fun AppState.refreshBoard() {
    val assignmentId = activeAssignmentId ?: return
    try {
        loadBoard(assignmentId)
    } catch (e: Exception) {
        showError(e)
    }
}

fun AppState.refreshBoardAsync() {
    // Fire-and-forget; errors are shown inside refreshBoard.
    scope.launch { refreshBoard() }
}

/**
 * 取某一环的输入文本：本地有草稿用草稿，否则用服务端内容。
 */
fun AppState.draftText(stageKey: String, serverContent: String): String =
    studentId?.let { id ->
        activeAssignmentId?.let { drafts.load(id, it, stageKey) }
    } ?: serverContent

/** 保存本地草稿。 */
fun AppState.saveDraft(stageKey: String, text: String) {
    // Silently skipped when there is no student or active assignment.
    val id = studentId ?: return
    val assignment = activeAssignmentId ?: return
    drafts.save(id, assignment, stageKey, text)
}

/**
 * 提交一环的文字和可选的图片证据。
 */
suspend fun AppState.submitStage(stageKey: String, content: String, imageData: ByteArray?) {
    val assignmentId = activeAssignmentId ?: return
    busy = true
    try {
        val file = imageData?.let { UploadFile("media", "evidence.jpg", "image/jpeg", it) }
        val files = if (file != null) listOf(file) else emptyList()
        // 不传新图时，把该环已有的证据 URL 带上
        val keepUrls = if (file == null) {
            board?.stages?.firstOrNull { it.key == stageKey }?.mediaUrls ?: emptyList()
        } else {
            emptyList()
        }
        val fields = mapOf(
            "assignmentId" to assignmentId,
            "stageKey" to stageKey,
            "content" to content,
        )
        val result = api.postMultipart(
            "api/classroom/board-submit",
            fields,
            keepUrls,
            files,
        ) { DtoParser.submitBoard(it) }
        // 提交成功后清掉本地草稿
        studentId?.let { drafts.clear(it, assignmentId, stageKey) }
        // A null xpGain celebrates 0 XP.
        celebrateXP = result.xpGain ?: 0
        showCelebration = true
        loadBoard(assignmentId)
        freshness.markSuccess()
    } catch (e: Exception) {
        // 提交失败：把文本存为本地草稿
        saveDraft(stageKey, content)
        showError(e)
    } finally {
        busy = false
    }
}

suspend fun AppState.logoutStudent() {
    busy = true
    try {
        stopStudentPulse()
        // Server logout errors are swallowed so that local state is still cleared.
        runCatching { api.delete("api/classroom/student-home") }
        clearStudentSessionLocally()
        route = AppRoute.STUDENT_ENTRY
    } finally {
        busy = false
    }
}

/**
 * 注销学生账号，并清掉本机的学生态。
 */
suspend fun AppState.deleteStudentAccount() {
    busy = true
    try {
        // If this fails, nothing is cleared locally and the route stays the same.
        api.delete("api/classroom/student-account")
        api.clearSession()
        stopStudentPulse()
        clearStudentSessionLocally()
        route = AppRoute.ROLE_PICK
        toast("学生账号已注销")
    } catch (e: Exception) {
        showError(e)
    } finally {
        busy = false
    }
}

fun AppState.clearStudentSessionLocally() {
    // Must run before studentId is nulled below.
    studentId?.let { drafts.clearStudent(it) }
    roster = null
    board = null
    selectedStudentName = ""
    studentPassword = ""
    needPassword = false
    activeAssignmentId = null
    studentId = null
    // Prefills the entry screen with the last saved class code.
    inviteCode = drafts.lastInviteCode
    // -1 and pulsePrimed=false make the next poller treat its first pulse as a fresh baseline.
    lastPraiseCount = -1
    lastResetKeys = emptySet()
    pulsePrimed = false
}

/** 学生端每 8 秒轮询脉搏（老师表扬/重做），变化时 toast。 */
fun AppState.startStudentPulse() {
    // Stopping first keeps at most one poller running.
    stopStudentPulse()
    if (route != AppRoute.STUDENT_BOARD || activeAssignmentId == null) return
    val poller = Poller(scope, StudentPulseIntervalMs) { pollStudentPulse() }
    poller.start()
    studentPoller = poller
}

fun AppState.stopStudentPulse() {
    studentPoller?.stop()
    studentPoller = null
}

private suspend fun AppState.pollStudentPulse() {
    val assignmentId = activeAssignmentId ?: return
    // Skips polls that arrive after the user leaves the board.
    if (route != AppRoute.STUDENT_BOARD) return
    try {
        val pulse = api.get("api/classroom/student-pulse", mapOf("assignmentId" to assignmentId)) {
            DtoParser.pulse(it)
        }
        freshness.markSuccess()
        val resetKeys = pulse.resets.map { it.stageKey }.toSet()
        val praiseCount = pulse.praises.size
        if (!pulsePrimed) {
            // 首次拉脉搏只记基线，不弹 toast
            pulsePrimed = true
            lastPraiseCount = praiseCount
            lastResetKeys = resetKeys
            return
        }
        // Only newly added reset keys count: {a} to {a,b} triggers a toast, while {a,b} to {a} or
        // praises going from 3 to 2 only reloads the board silently.
        val changedReset = resetKeys.minus(lastResetKeys).isNotEmpty()
        val changedPraise = praiseCount > lastPraiseCount
        // 无变化：既不 toast 也不重拉面板
        val unchanged = !changedReset && !changedPraise &&
            resetKeys == lastResetKeys && praiseCount == lastPraiseCount
        if (!unchanged) {
            loadBoard(assignmentId)
            // When both change, the redo toast takes priority over the praise toast.
            if (changedReset) toast("老师请你重做某一环，看红点提示")
            else if (changedPraise) toast("收到老师的表扬！")
        }
        lastPraiseCount = praiseCount
        lastResetKeys = resetKeys
    } catch (e: Exception) {
        // 网络错误时标记离线
        if (e is UnknownHostException || e is IOException) {
            freshness.markOffline()
        }
    }
}

/** 名单里没有自己：用填写的姓名和可选密码注册并登录。 */
suspend fun AppState.registerStudent(name: String, password: String) {
    // loginStudent does nothing unless a roster is already loaded.
    selectedStudentName = name
    studentPassword = password
    loginStudent(register = true)
}
