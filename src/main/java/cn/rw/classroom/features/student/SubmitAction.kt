package cn.rw.classroom.features.student

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.rw.classroom.core.AppState
import kotlinx.coroutines.CoroutineScope

internal class SubmitAction(
    private val focusManager: FocusManager,
    private val scope: CoroutineScope,
    private val app: AppState,
    private val selectedKey: MutableState<String>,
    private val draft: MutableState<String>,
    private val photoData: MutableState<ByteArray?>,
) : () -> Unit {
    /**
     * Holders are captured rather than values, so each submit sees the current key, draft and
     * photo.
     */
    override fun invoke() {
        studentBoardScreenSubmit(focusManager, scope, app, selectedKey, draft, photoData)
    }
}
