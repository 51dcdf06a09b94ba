/*
 * Emits one dropdown entry per stage title, all showing the same board minutes; the caller owns
 * the menu's open state and the board update.
 */
package cn.rw.classroom.features.teacher

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cn.rw.classroom.ui.ZzxType
import cn.rw.classroom.ui.stageTitles

@Composable
fun ColumnScope.StageMenuItems(
    onStageMenuChange: (Boolean) -> Unit,
    onSetBoard: (String) -> Unit,
    boardMinutes: Int,
) {
    // One item per stage; choosing one closes the menu and puts that stage on the board.
    stageTitles.forEach { (key, title) ->
        val onClick = remember(onStageMenuChange, onSetBoard, key) {
            {
                onStageMenuChange(false)
                onSetBoard(key)
            }
        }
        // The click handler is remembered against both callbacks and the stage key, so it is
        // rebuilt only when one of them changes.
        DropdownMenuItem(
            { Text(text = "$title · $boardMinutes 分钟", style = ZzxType.callout) },
            onClick
        )
    }
}
