/*
 * Teacher-side actions on AppState: logging in, loading the teacher home, opening one assignment's
 * progress console and sending classroom commands for it. Opening a console stores
 * activeTeacherAssignmentId, which the refresh, polling and command functions read; each of these
 * returns silently while it is null. Every command posts through okOnly and then reloads the
 * console, so the screen reflects the change.
 */
package cn.rw.classroom.core

import kotlinx.coroutines.launch

/**
 * The response text is returned but no caller reads it; failures reach callers only as exceptions.
 */
private suspend fun AppState.okOnly(path: String, body: Map<String, Any?>): String = api.postJsonRaw(path, body)

suspend fun AppState.loginTeacher() {
    busy = true
    try {
        // If login throws, loading the home and the route change are skipped, so the route moves
        // only after both succeed.
        okOnly("api/auth/login", mapOf("email" to teacherEmail.trim(), "password" to teacherPassword))
        loadTeacherHome()
        route = AppRoute.TEACHER_HOME
        freshness.markSuccess()
    } catch (error: Exception) {
        showError(error)
    } finally {
        busy = false
    }
}

suspend fun AppState.loadTeacherHome() {
    teacherHome = api.get("api/classroom/teacher-home") { DtoParser.teacherHome(it) }
    freshness.markSuccess()
}

suspend fun AppState.openConsole(assignmentId: String) {
    busy = true
    try {
        // Set before refreshing because refreshConsole reads it; it stays set even when the
        // refresh throws.
        activeTeacherAssignmentId = assignmentId
        refreshConsole()
        route = AppRoute.TEACHER_CONSOLE
        // Polling starts only after the first refresh has succeeded.
        startConsolePolling()
    } catch (error: Exception) {
        showError(error)
    } finally {
        busy = false
    }
}

suspend fun AppState.refreshConsole() {
    val assignmentId = activeTeacherAssignmentId ?: return
    console = api.get("api/classroom/progress", mapOf("assignmentId" to assignmentId), DtoParser::console)
    freshness.markSuccess()
}

fun AppState.refreshConsoleAsync() {
    // Failures are dropped here and never reach showError.
    scope.launch { runCatching { refreshConsole() } }
}

fun AppState.startConsolePolling() {
    // Stopping first keeps a repeated call from leaving an earlier poller running.
    stopConsolePolling()
    // Each tick reads the current assignment id, so a changed selection is picked up; tick
    // failures are ignored.
    consolePoller = Poller(scope, TeacherPollIntervalMs) { runCatching { refreshConsole() } }.also { it.start() }
}

fun AppState.stopConsolePolling() {
    consolePoller?.stop()
    consolePoller = null
}

suspend fun AppState.praise(studentId: String, kind: String) {
    val assignmentId = activeTeacherAssignmentId ?: return
    try {
        okOnly("api/classroom/praise", mapOf("assignmentId" to assignmentId, "studentId" to studentId, "kind" to kind))
        // The refresh sits inside the try, so its failure is also shown.
        refreshConsole()
    } catch (error: Exception) {
        showError(error)
    }
}

suspend fun AppState.resetStage(studentId: String, stageKey: String, reason: String) {
    val assignmentId = activeTeacherAssignmentId ?: return
    try {
        okOnly(
            "api/classroom/reset",
            mapOf("assignmentId" to assignmentId, "studentId" to studentId, "stageKey" to stageKey, "reason" to reason)
        )
        refreshConsole()
    } catch (error: Exception) {
        showError(error)
    }
}

suspend fun AppState.nudge() {
    val assignmentId = activeTeacherAssignmentId ?: return
    try {
        okOnly("api/classroom/nudge", mapOf("assignmentId" to assignmentId))
        refreshConsole()
    } catch (error: Exception) {
        showError(error)
    }
}

suspend fun AppState.setLessonBoard(stageKey: String, minutes: Int) {
    val assignmentId = activeTeacherAssignmentId ?: return
    try {
        okOnly(
            "api/classroom/lesson-board",
            mapOf("assignmentId" to assignmentId, "currentStageKey" to stageKey, "countdownMinutes" to minutes)
        )
        refreshConsole()
    } catch (error: Exception) {
        showError(error)
    }
}

suspend fun AppState.toggleCast() {
    val assignmentId = activeTeacherAssignmentId ?: return
    // An open cast (no closedAt yet) gets closed, a closed one gets reopened.
    val action = if (console?.lesson?.closedAt == null) "close" else "open"
    try {
        // With no console loaded yet, closedAt reads as null and the action sent is "close".
        okOnly("api/classroom/cast-close", mapOf("assignmentId" to assignmentId, "action" to action))
        refreshConsole()
    } catch (error: Exception) {
        showError(error)
    }
}
