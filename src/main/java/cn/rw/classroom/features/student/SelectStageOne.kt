package cn.rw.classroom.features.student

import androidx.compose.runtime.MutableState
import cn.rw.classroom.core.AppState

internal class SelectStageOne(
    private val app: AppState,
    private val selectedKey: MutableState<String>,
    private val draft: MutableState<String>,
    private val photoData: MutableState<ByteArray?>,
) : (String) -> Unit {
    /**
     * The state holders themselves are passed, so the callee can replace selection, draft and
     * photo.
     */
    override fun invoke(key: String) {
        studentBoardScreenSelectStage(app, selectedKey, draft, photoData, key)
    }
}
