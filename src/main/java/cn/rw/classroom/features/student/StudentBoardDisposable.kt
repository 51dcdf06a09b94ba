package cn.rw.classroom.features.student

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import cn.rw.classroom.core.AppState
import cn.rw.classroom.core.stopStudentPulse

/** Saves the current draft and stops the student pulse when the board leaves composition. */
class StudentBoardDisposable(
    private val app: AppState,
    private val selectedKey: MutableState<String?>,
    private val draft: MutableState<String>
) : DisposableEffectResult {
    override fun dispose() {
        // The draft is saved before the pulse stops, so it is already persisted even if stopping
        // the pulse throws.
        persistCurrentDraft(app, selectedKey, draft)
        stopStudentPulse(app)
    }
}
