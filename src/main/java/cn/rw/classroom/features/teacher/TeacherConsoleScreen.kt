/*
 * Renders the teacher's live classroom console from app.console. It shows a scrolling toolbar,
 * then either an inline loader while the payload is null or a freshness bar, summary counts and a
 * student-by-stage matrix. TeacherConsoleScreen holds the screen's UI state: the selected student,
 * the redo stage and reason, the countdown minutes and the menu flag. It passes these down as
 * values plus callbacks, so Toolbar, Matrix and StudentActions keep nothing beyond scroll
 * positions. Tapping a matrix row selects a student and opens a bottom sheet whose buttons launch
 * AppState suspend calls, then clear the selection to close it.
 */
package cn.rw.classroom.features.teacher

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import cn.rw.classroom.core.AppRoute
import cn.rw.classroom.core.AppState
import cn.rw.classroom.core.ConsolePayload
import cn.rw.classroom.core.nudge
import cn.rw.classroom.core.praise
import cn.rw.classroom.core.resetStage
import cn.rw.classroom.core.setLessonBoard
import cn.rw.classroom.core.toggleCast
import cn.rw.classroom.core.refreshConsoleAsync
import cn.rw.classroom.core.stopConsolePolling
import cn.rw.classroom.core.ZzxColors
import cn.rw.classroom.features.freshness.FreshnessBar
import cn.rw.classroom.ui.Space
import cn.rw.classroom.ui.ZzxInlineLoading
import cn.rw.classroom.ui.ZzxPrimaryButton
import cn.rw.classroom.ui.ZzxSecondaryButton
import cn.rw.classroom.ui.ZzxType
import cn.rw.classroom.ui.resetReasons
import cn.rw.classroom.ui.stageTitles

import kotlinx.coroutines.launch

@Composable
fun TeacherConsoleScreen(app: AppState) {
    // Coroutines launched here belong to this composition, so a board, praise or redo call still
    // running when the screen leaves composition is cancelled with it.
    val scope = rememberCoroutineScope()
    val console = app.console
    // Id of the student whose action sheet is open; null keeps the sheet hidden. Matrix sets it,
    // and dismiss, cancel or a finished action clears it.
    var actionStudentId by remember { mutableStateOf<String?>(null) }
    // The redo stage and reason are not reset when the sheet closes, so the next student's sheet
    // starts with whatever was last picked rather than these defaults.
    var actionStageKey by remember { mutableStateOf("question") }
    var actionReason by remember { mutableStateOf("写具体一点") }
    // Starts at 10; the toolbar keeps it within 0..40, and onSetBoard sends the current value
    // separately from the menu item.
    var timerMinutes by remember { mutableIntStateOf(10) }
    var stageMenuExpanded by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize().testTag("screen.teacherConsole")) {
        // onSetBoard reads timerMinutes when it runs, and the lambda is rebuilt on each
        // recomposition; pressing + three times from 10 and then picking a menu item sends 13.
        Toolbar(
            app = app,
            console = console,
            boardMinutes = timerMinutes,
            onMinutesChange = { timerMinutes = it },
            showStageMenu = stageMenuExpanded,
            onStageMenuChange = { stageMenuExpanded = it },
            onSetBoard = { key -> scope.launch { app.setLessonBoard(key, timerMinutes) } },
        )

        // Until the first payload arrives, the loader takes the rest of the column through
        // weight(1f). The freshness bar, summary and matrix need a non-null payload, so they
        // appear only after it.
        if (console == null) {
            ZzxInlineLoading(modifier = Modifier.weight(1f).fillMaxWidth())
        } else {
            FreshnessBar(app.freshness, onRefresh = { app.refreshConsoleAsync() })
            SummaryBar(console)
            Matrix(console, onOpenActions = { actionStudentId = it })
        }
    }

    // Copying the delegated state into a local lets the null check smart-cast it and gives the
    // sheet's lambdas a fixed id, so each action targets the student the sheet was opened for.
    val sid = actionStudentId
    if (sid != null && console != null) {
        ModalBottomSheet(onDismissRequest = { actionStudentId = null }) {
            // The row is looked up again on each recomposition of the sheet. If the refreshed
            // matrix no longer has this id, the header falls back to an empty name while the
            // actions still use sid.
            val row = console.matrix.rows.firstOrNull { it.studentId == sid }
            // Praise and redo close the sheet only after their suspend call returns; cancel and
            // dismissing the sheet close it at once without calling AppState.
            StudentActions(
                studentName = row?.name ?: "",
                currentStageKey = actionStageKey,
                currentReason = actionReason,
                onStage = { actionStageKey = it },
                onReason = { actionReason = it },
                onPraise = { kind -> scope.launch { app.praise(sid, kind); actionStudentId = null } },
                onConfirmRedo = {
                    scope.launch {
                        // The stage and reason are read from state when the coroutine starts, so
                        // they match the chips highlighted at the moment of confirming.
                        app.resetStage(sid, actionStageKey, actionReason)
                        actionStudentId = null
                    }
                },
                onCancel = { actionStudentId = null },
            )
        }
    }
}

@Composable
private fun Toolbar(
    app: AppState,
    console: ConsolePayload?,
    boardMinutes: Int,
    onMinutesChange: (Int) -> Unit,
    showStageMenu: Boolean,
    onStageMenuChange: (Boolean) -> Unit,
    onSetBoard: (String) -> Unit,
) {
    // This scope is separate from the screen's and runs nudge and toggleCast fire-and-forget; no
    // result or progress from either call is shown here.
    val scope = rememberCoroutineScope()
    // 顶部工具条
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = ZzxColors.paper.copy(alpha = 0.9f),
    ) {
        // horizontalScroll lets the toolbar run past the screen edge on narrow devices instead of
        // squeezing its buttons.
        Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = Space.x5, vertical = Space.x3),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.x3),
        ) {
            TextButton(
                onClick = { app.stopConsolePolling(); app.route = AppRoute.TEACHER_HOME },
                modifier = Modifier.testTag("teacher.console.back"),
            ) { Text("‹ 班级") }

            // The class name, assignment title and invite code appear only once a payload has
            // loaded, while the buttons after them are shown even when it is null.
            if (console != null) {
                Text(
                    console.classroom.name,
                    modifier = Modifier.testTag("teacher.console.classroom"),
                    style = ZzxType.titleSmall,
                )
                Text(console.assignment.title, style = ZzxType.callout, color = ZzxColors.soft)
                Text("码 ${console.classroom.inviteCode}", style = ZzxType.callout.copy(fontFamily = FontFamily.Monospace))
            }

            Spacer(Modifier.width(Space.x2))
            ZzxSecondaryButton("催交", onClick = { scope.launch { app.nudge() } })

            // A null console, lesson or closedAt all give closed = false, so the label offers
            // closing until a closing time is known; both labels call toggleCast the same way.
            val closed = console?.lesson?.closedAt != null
            ZzxSecondaryButton(if (closed) "重新开屏" else "下课关屏", onClick = {
                scope.launch { app.toggleCast() }
            })

            Column {
                ZzxSecondaryButton("环节牌", onClick = { onStageMenuChange(true) })
                DropdownMenu(expanded = showStageMenu, onDismissRequest = { onStageMenuChange(false) }) {
                    // Each value is a prefixed key for setLessonBoard: two fixed entries, then one
                    // "stage:" entry per stageTitles key, so a key k becomes stage:k. The
                    // countdown label is rebuilt with the current minutes.
                    val items: List<Pair<String, String>> = listOf(
                        "黑板回到待机屏" to "board:blank",
                        "黑板显示倒计时 $boardMinutes 分" to "countdown:timer",
                    ) + stageTitles.map { (key, title) -> "环节牌：$title" to "stage:$key" }
                    // The menu is closed before onSetBoard is called, and onSetBoard only launches
                    // a coroutine, so the menu hides without waiting for the board call.
                    items.forEach { (label, value) ->
                        DropdownMenuItem(
                            text = { Text(label) },
                            onClick = {
                                onStageMenuChange(false)
                                onSetBoard(value)
                            },
                        )
                    }
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                // Both steps clamp with coerceIn: − at 0 computes -1 and stays 0, and + at 40
                // computes 41 and stays 40.
                TextButton(onClick = { onMinutesChange((boardMinutes - 1).coerceIn(0, 40)) }) { Text("−") }
                Text("倒计时 ${boardMinutes} 分", style = ZzxType.callout)
                TextButton(onClick = { onMinutesChange((boardMinutes + 1).coerceIn(0, 40)) }) { Text("+") }
            }
        }
    }
}

@Composable
private fun SummaryBar(payload: ConsolePayload) {
    // summary may be null; each count then shows 0 instead of the bar being hidden.
    val summary = payload.matrix.summary
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = Space.x5, vertical = Space.x2),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.x6),
    ) {
        Text("闭环 ${summary?.closedCount ?: 0}", style = ZzxType.callout)
        Text("进行中 ${summary?.inProgressCount ?: 0}", style = ZzxType.callout)
        Text("待重做 ${summary?.redoStudentCount ?: 0}", style = ZzxType.callout)
        Text(
            "投屏 ${payload.lesson.castUrl}",
            style = ZzxType.caption.copy(fontFamily = FontFamily.Monospace),
            color = ZzxColors.soft,
            maxLines = 1,
        )
    }
}

@Composable
private fun Matrix(payload: ConsolePayload, onOpenActions: (String) -> Unit) {
    // The grid scrolls both ways inside one Column. Every column has a fixed width (120 for names,
    // 72 per stage, 80 for the button), so the header and rows line up without a table layout.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .horizontalScroll(rememberScrollState())
            .padding(Space.x3),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("学生", modifier = Modifier.width(120.dp).padding(Space.x2), style = ZzxType.caption)
            // Header titles come from stageTitles, while each row's cells come from row.cells in
            // their given order. The columns line up only when every row has one cell per stage
            // title, in the same order.
            stageTitles.forEach { (_, title) ->
                Text(title, modifier = Modifier.width(72.dp), style = ZzxType.caption)
            }
            Text("操作", modifier = Modifier.width(80.dp), style = ZzxType.caption)
        }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = ZzxColors.brandWash,
            content = {},
        )
        for (row in payload.matrix.rows) {
            // Only a row whose doneCount is exactly 6 gets the closedRow background; any other
            // count, higher or lower, uses the plain background.
            Surface(modifier = Modifier.fillMaxWidth(), color = if (row.doneCount == 6) ZzxColors.closedRow else ZzxColors.bg) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(row.name, modifier = Modifier.width(120.dp).padding(Space.x2), style = ZzxType.callout)
                    for (cell in row.cells) {
                        Text(
                            text = cellGlyph(cell.state),
                            modifier = Modifier.width(72.dp),
                            color = cellColor(cell.state),
                            style = ZzxType.body,
                        )
                    }
                    // Opens the action sheet for this student, which holds both praise and redo.
                    TextButton(onClick = { onOpenActions(row.studentId) }, modifier = Modifier.width(80.dp)) { Text("表扬") }
                }
            }
        }
    }
}

@Composable
private fun StudentActions(
    studentName: String,
    currentStageKey: String,
    currentReason: String,
    onStage: (String) -> Unit,
    onReason: (String) -> Unit,
    onPraise: (String) -> Unit,
    onConfirmRedo: () -> Unit,
    onCancel: () -> Unit,
) {
    // The sheet is stateless: chip highlights come from the values passed in, and taps only report
    // a choice upward, so a selection shows only after the parent updates its state.
    Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(Space.x6), verticalArrangement = Arrangement.spacedBy(Space.x3)) {
        Text("巡场操作 · $studentName", style = ZzxType.titleSmall, color = ZzxColors.brand)
        Row(horizontalArrangement = Arrangement.spacedBy(Space.x3)) {
            ZzxPrimaryButton("小星星表扬", onClick = { onPraise("star") })
            ZzxPrimaryButton("贴纸表扬", onClick = { onPraise("sticker") })
        }
        Text("打回重做 · 环节", style = ZzxType.callout)
        Row(horizontalArrangement = Arrangement.spacedBy(Space.x2)) {
            // A chip is selected only when its key equals currentStageKey. If the starting key is
            // not among stageTitles, no stage chip is highlighted until one is tapped.
            stageTitles.forEach { (key, title) ->
                FilterChip(selected = currentStageKey == key, onClick = { onStage(key) }, label = { Text(title, style = ZzxType.caption) })
            }
        }
        Text("打回重做 · 原因", style = ZzxType.callout)
        Column {
            // Reasons are matched and stored by their label text, so the label itself is what
            // resetStage later receives.
            resetReasons.forEach { label ->
                FilterChip(selected = currentReason == label, onClick = { onReason(label) }, label = { Text(label, style = ZzxType.caption) })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(Space.x3)) {
            // Confirming sends whatever stage and reason the parent holds; nothing here checks
            // that the teacher actually picked either.
            ZzxPrimaryButton("确认打回", onClick = onConfirmRedo, danger = true)
            ZzxSecondaryButton("关闭", onClick = onCancel)
        }
        Spacer(Modifier.width(Space.x6))
    }
}

/**
 * Any string other than the three known states, including an empty one, falls back to a neutral
 * dot instead of failing.
 */
private fun cellGlyph(state: String): String = when (state) {
    "done" -> "●"
    "todo" -> "○"
    "redo" -> "!"
    else -> "·"
}

@Composable
private fun cellColor(state: String): Color = when (state) {
    "done" -> ZzxColors.brand
    "todo" -> ZzxColors.accent
    "redo" -> ZzxColors.danger
    else -> ZzxColors.softDim
}
