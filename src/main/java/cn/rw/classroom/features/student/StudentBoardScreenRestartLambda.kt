package cn.rw.classroom.features.student

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import cn.rw.classroom.core.AppState
import cn.rw.classroom.core.BoardStage

// Captures the board content arguments so the content can be recomposed with a new composer.
class StudentBoardScreenRestartLambda(
    private val stage: BoardStage?, private val scrollState: ScrollState,
    private val appState: AppState, private val selectedKey: String,
    private val onSelectStage: (String) -> Unit,
    private val photoData: ByteArray?, private val isLoading: Boolean,
    private val isSubmitting: Boolean,
    private val photoRequester: BringIntoViewRequester,
    private val draftRequester: BringIntoViewRequester,
    private val onDraftChange: (String) -> Unit,
    private val onSubmit: () -> Unit,
    private val onOpenCamera: () -> Unit,
    private val onLogout: () -> Unit, private val onRefresh: () -> Unit,
    private val modifier: Modifier, private val changed: Int,
    private val changed1: Int, private val changed2: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The arguments go out in the same order they were captured, including the three changed
     * bitmasks. Reordering either list would silently hand values to the wrong parameters of
     * studentBoardScreenRecompose.
     */
    override fun invoke(p1: Composer, p2: Int) {
        // The composer and the int arrive fresh on each call; only the captured arguments stay
        // fixed.
        studentBoardScreenRecompose(
            stage, scrollState, appState, selectedKey, onSelectStage, photoData, isLoading,
            isSubmitting, photoRequester, draftRequester, onDraftChange, onSubmit, onOpenCamera,
            onLogout, onRefresh, modifier, changed, changed1, changed2, p1, p2,
        )
    }
}
