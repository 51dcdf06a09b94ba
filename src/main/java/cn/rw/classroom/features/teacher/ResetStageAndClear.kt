/*
 * Resets a student's chosen stage with the typed reason, then deselects the student.
 */
package cn.rw.classroom.features.teacher

import androidx.compose.runtime.MutableState

import cn.rw.classroom.core.AppState
import cn.rw.classroom.core.resetStage

suspend fun resetStageAndClear(
    app: AppState,
    sid: String,
    resetStageKey: MutableState<String?>,
    resetReason: MutableState<String>,
    selectedStudentId: MutableState<String?>,
) {
    // With no stage chosen it returns early, so nothing is reset and the selection stays.
    app.resetStage(sid, resetStageKey.value ?: return, resetReason.value)
    selectedStudentId.value = null
}
