package cn.rw.classroom.features.student

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import cn.rw.classroom.core.AppState

import kotlinx.coroutines.CoroutineScope

internal class SubmitAction(
    private val focusManager: FocusManager,
    private val scope: CoroutineScope,
    private val app: AppState,
    private val selectedKey: MutableState<String?>,
    private val draft: MutableState<String>,
    private val photoData: MutableState<ByteArray?>
) : () -> Unit {
    /**
     * Passes the MutableState holders themselves rather than snapshots of their values, so submit
     * gets the live state objects.
     */
    override fun invoke() {
        submit(focusManager, scope, app, selectedKey, draft, photoData)
    }
}
