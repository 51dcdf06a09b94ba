package cn.rw.classroom.features.student

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import cn.rw.classroom.core.AppState
import cn.rw.classroom.core.RosterStudent
import cn.rw.classroom.core.ZzxColors
import cn.rw.classroom.ui.Radius

import kotlinx.coroutines.CoroutineScope

/**
 * Content for one roster grid item: a clickable card for the student at the given index,
 * disabled while the app is busy.
 */
private class RosterItemContent(
    private val items: List<RosterStudent>,
    private val app: AppState,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
        val student = items[index]
        val enabled = !app.busy
        val shape = RoundedCornerShape(Radius.L)
        val containerColor = ZzxColors.Paper
        // The tag comes from the student's name, so students with equal names share a tag.
        val modifier = Modifier
            .height(72.dp)
            .testTag("student.roster.${student.name}")
        // Keyed on app, student and scope, so the same click lambda is reused across
        // recompositions and rebuilt only when one of them changes.
        val onClick = remember(app, student, scope) { { rosterStudentClick(app, student, scope) } }
        Surface(
            onClick = onClick,
            enabled = enabled,
            shape = shape,
            color = containerColor,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            modifier = modifier,
        ) {
            StudentRosterScreenContent(student)
        }
    }
}
