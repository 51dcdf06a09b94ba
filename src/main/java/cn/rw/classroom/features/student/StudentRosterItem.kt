package cn.rw.classroom.features.student

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import cn.rw.classroom.core.AppState
import cn.rw.classroom.core.RosterStudent
import cn.rw.classroom.core.ZzxColors
import cn.rw.classroom.core.loginStudent
import cn.rw.classroom.ui.Radius
import cn.rw.classroom.ui.Space
import cn.rw.classroom.ui.ZzxType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content for one roster grid item: a clickable card for the given student, disabled while the
 * app is busy.
 */
@Composable
fun StudentRosterItem(
    student: RosterStudent,
    app: AppState,
    coroutineScope: CoroutineScope,
) {
    // The tag comes from the student's name, so students with equal names share a tag.
    val modifier = Modifier
        .height(72.dp)
        .testTag("student.roster.${student.name}")
    // Keyed on app, student and scope, so the same click lambda is reused across
    // recompositions and rebuilt only when one of them changes.
    val onClick = remember(app, student, coroutineScope) { { rosterStudentClick(app, student, coroutineScope) } }
    Surface(
        onClick = onClick,
        enabled = !app.busy,
        shape = RoundedCornerShape(Radius.l),
        color = ZzxColors.paper,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        modifier = modifier,
    ) {
        RosterCardName(student)
    }
}

/**
 * Selects the tapped name and logs it in; a name that needs a password opens the password row.
 * A password typed for another name is not sent; a second tap on the same name keeps it.
 */
fun rosterStudentClick(app: AppState, student: RosterStudent, scope: CoroutineScope) {
    if (app.selectedStudentName != student.name) app.studentPassword = ""
    app.selectedStudentName = student.name
    scope.launch { app.loginStudent() }
}

/** The student's name, centred in the roster card. */
@Composable
fun RosterCardName(student: RosterStudent) {
    Box(Modifier.fillMaxSize().padding(horizontal = Space.x3), contentAlignment = Alignment.Center) {
        Text(student.name, color = ZzxColors.ink, style = ZzxType.titleSmall, maxLines = 1)
    }
}
