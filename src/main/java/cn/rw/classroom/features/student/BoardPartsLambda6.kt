package cn.rw.classroom.features.student

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds every argument of BoardPartsLambda so the same call can be replayed with a new Composer
 * and change mask.
 */
class BoardPartsLambda6(private val stage: cn.rw.classroom.core.BoardStage, 
    private val text: String, 
    private val onSelect: (cn.rw.classroom.core.BoardStage) -> Unit, 
    private val bytes: ByteArray, 
    private val flag1: Boolean, 
    private val flag2: Boolean, 
    private val flag3: Boolean, 
    private val requester: BringIntoViewRequester, 
    private val requester2: BringIntoViewRequester, 
    private val onValue: (String) -> Unit, 
    private val onDone: () -> Unit, 
    private val onCancel: () -> Unit, 
    private val onClose: () -> Unit, 
    private val modifier: Modifier, 
    private val index: Int, 
    private val index2: Int, 
    private val index3: Int) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Arguments are positional and the flags and indices share types, so reordering would
        // compile yet swap values.
        return BoardPartsLambda(stage, text, onSelect, bytes, flag1, flag2, flag3, requester, requester2, onValue, onDone, onCancel, onClose, modifier, index, index2, index3, composer, changed)
    }
}
