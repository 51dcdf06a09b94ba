package cn.rw.classroom.features.student

import androidx.compose.runtime.MutableState
import cn.rw.classroom.core.AppState

internal class SelectStageTwo(
    private val app: AppState,
    private val selectedKey: MutableState<String>,
    private val draft: MutableState<String>,
    private val photoData: MutableState<ByteArray?>,
) : (String) -> Unit {
    /**
     * Same callee and arguments as SelectStageOne, so both selection callbacks behave identically.
     */
    override fun invoke(key: String) {
        studentBoardScreenSelectStage(app, selectedKey, draft, photoData, key)
    }
}
