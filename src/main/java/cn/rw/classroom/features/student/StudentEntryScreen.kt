/*
 * Renders the student's class-entry screen, where a class code is typed or scanned and then passed
 * to app.fetchRoster(). Shared state lives on AppState: the field edits app.inviteCode directly,
 * the button reads app.busy, and the hint reads app.drafts.lastInviteCode. Only the scanner flag
 * and the scroll, focus and bring-into-view helpers stay local. On first composition the code is
 * prefilled from the drafts before focus is decided, and keyboard visibility drives the spacer
 * sizes and a delayed scroll to the button row. The IME Go action, the Next button and a scan
 * result each launch fetchRoster on the screen's coroutine scope.
 */
package cn.rw.classroom.features.student

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import cn.rw.classroom.core.AppState
import cn.rw.classroom.core.ZzxColors
import cn.rw.classroom.core.applyScannedCode
import cn.rw.classroom.core.fetchRoster
import cn.rw.classroom.core.imeVisible
import cn.rw.classroom.ui.Space
import cn.rw.classroom.ui.ZzxPrimaryButton
import cn.rw.classroom.ui.ZzxSecondaryButton
import cn.rw.classroom.ui.ZzxTextField
import cn.rw.classroom.ui.ZzxType

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Takes the whole AppState and writes to it directly. Every fetchRoster call runs in scope, so it
 * is cancelled when this composable leaves composition.
 */
@Composable
fun StudentEntryScreen(app: AppState) {
    val scope = rememberCoroutineScope()
    val scroll = rememberScrollState()
    val focus = remember { FocusRequester() }
    // entryBring is handed to ZzxTextField. actionBring is attached to the button row and is the
    // target of the keyboard effect.
    val entryBring = remember { BringIntoViewRequester() }
    val actionBring = remember { BringIntoViewRequester() }
    // Held with remember, not in AppState, so it resets to false when the screen leaves
    // composition.
    var scanner by remember { mutableStateOf(false) }
    // A change in this value restarts the first LaunchedEffect and resizes the top and bottom
    // spacers.
    val keyboardUp = imeVisible()
    // When the keyboard opens, pull the lower action row into view (scroll fallback).
    LaunchedEffect(keyboardUp) {
        if (keyboardUp) {
            // If keyboardUp changes again within these 200 ms, LaunchedEffect cancels this
            // coroutine and no bring-into-view request is made.
            delay(200)
            actionBring.bringIntoView()
        }
    }

    // Prefill with the last used code; focus the field only when there is nothing to prefill.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time the screen enters composition. A code already
        // in app.inviteCode is never overwritten by the draft.
        if (app.inviteCode.isEmpty()) {
            app.inviteCode = app.drafts.lastInviteCode
        }
        if (app.inviteCode.isEmpty()) {
            // runCatching keeps an exception from requestFocus, such as one from a requester not
            // yet attached, from escaping the effect.
            runCatching { focus.requestFocus() }
        }
    }

    // ImeAction.Go pairs with the onGo handler on the field. Characters capitalization matches the
    // uppercasing done in onValueChange.
    val inviteOptions = KeyboardOptions(
        capitalization = KeyboardCapitalization.Characters,
        autoCorrectEnabled = false,
        keyboardType = KeyboardType.Ascii,
        imeAction = ImeAction.Go,
    )

    // Full-bleed: centered text, uppercase-only field.
    Box(Modifier.fillMaxSize().testTag("screen.studentEntry"), Alignment.TopStart) {
        Column(
            Modifier.fillMaxSize().verticalScroll(scroll)
                .padding(horizontal = Space.x10, vertical = Space.x5),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // With the keyboard up, the top gap shrinks from Space.x10 to Space.x2, so the field
            // and buttons fit higher on the screen.
            Spacer(Modifier.height(if (keyboardUp) Space.x2 else Space.x10))
            Text("进入课堂", color = ZzxColors.brand, style = ZzxType.headline)
            Spacer(Modifier.height(Space.x6))
            Text("扫码或输入老师写的班级码", color = ZzxColors.soft, style = ZzxType.body)
            Spacer(Modifier.height(Space.x8))
            // Every edit is uppercased before it is stored, so typing "ab12" stores "AB12". Spaces
            // are kept here; only the button's enabled check trims.
            ZzxTextField(
                value = app.inviteCode,
                onValueChange = { app.inviteCode = it.uppercase() },
                placeholder = "请输入班级码",
                modifier = Modifier.width(480.dp).focusRequester(focus).testTag("student.entry.code"),
                textStyle = ZzxType.title.copy(
                    fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.Center,
                ),
                keyboardOptions = inviteOptions,
                keyboardActions = KeyboardActions(onGo = { scope.launch { app.fetchRoster() } }),
                requester = entryBring,
            )
            Spacer(Modifier.height(Space.x6))
            // The keyboard effect scrolls to this row through actionBring, so both buttons come
            // into view together.
            Row(
                horizontalArrangement = Arrangement.spacedBy(Space.x4),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.bringIntoViewRequester(actionBring),
            ) {
                // This only sets the local flag. The dialog itself is composed at the end of the
                // function, outside the Box.
                ZzxSecondaryButton(
                    "扫码进班",
                    { scanner = true },
                    Modifier.width(220.dp),
                    icon = Icons.Filled.QrCodeScanner,
                    testTag = "student.entry.scan",
                )
                // Enabled only when the code has a non-space character, so "  " leaves it
                // disabled. While app.busy, the label changes and loading is shown. Each tap
                // launches a new fetchRoster coroutine.
                ZzxPrimaryButton(
                    if (app.busy) "正在查找…" else "下一步",
                    { scope.launch { app.fetchRoster() } },
                    Modifier.width(220.dp),
                    enabled = app.inviteCode.trim().isNotEmpty(),
                    loading = app.busy,
                    testTag = "student.entry.next",
                )
            }
            // Keep some scroll room below the buttons, smaller while the keyboard is open.
            Spacer(Modifier.height(if (keyboardUp) Space.x2 else Space.x10))
        }
        // Top row overlay: back button left, last-code hint right
        // (doesn't move the centered content).
        Row(
            Modifier.align(Alignment.TopStart).fillMaxWidth()
                .padding(horizontal = Space.x8, vertical = Space.x5),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Navigation back goes through AppState, and the typed code stays in app.inviteCode.
            TextButton(onClick = { app.goRolePick() }, modifier = Modifier.testTag("student.entry.back")) { Text("返回") }
            Spacer(Modifier.weight(1f))
            // Shown only when a draft code exists, the same value the first effect uses for the
            // prefill.
            if (app.drafts.lastInviteCode.isNotEmpty()) {
                Text("记得上次：" + app.drafts.lastInviteCode, color = ZzxColors.soft, style = ZzxType.caption)
            }
        }
    }

    if (scanner) {
        // The scanned code is written into app before app.fetchRoster() is launched, and
        // fetchRoster receives only app. This dialog closes only through onDismiss, because
        // onResult does not clear the scanner flag.
        QrScannerDialog(
            onResult = { raw ->
                app.applyScannedCode(raw)
                scope.launch { app.fetchRoster() }
            },
            onDismiss = { scanner = false },
        )
    }
}
