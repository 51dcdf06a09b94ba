/*
 * Runs the student's answer board: it tracks which stage is selected, the draft text and an
 * optional photo, and hands them to a layout chosen by screen orientation. Landscape shows a side
 * rail next to the answer area, and portrait shows a header and a chip row above it. Both layouts
 * use one scrolling column, BoardScroll, for the stage and editor. Drafts go to AppState.saveDraft
 * on a debounce after each edit, and also before a stage switch, a submit, a manual refresh and
 * leaving the screen. Entering the screen starts the student pulse and leaving stops it, and a
 * celebration overlay covers everything while AppState asks for it.
 */
package cn.rw.classroom.features.student

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import cn.rw.classroom.core.AppState
import cn.rw.classroom.core.BoardStage
import cn.rw.classroom.core.ZzxColors
import cn.rw.classroom.core.logoutStudent
import cn.rw.classroom.core.draftText
import cn.rw.classroom.core.imeVisible
import cn.rw.classroom.core.refreshBoard
import cn.rw.classroom.core.saveDraft
import cn.rw.classroom.core.startStudentPulse
import cn.rw.classroom.core.stopStudentPulse
import cn.rw.classroom.core.submitStage
import cn.rw.classroom.features.freshness.FreshnessBar
import cn.rw.classroom.ui.Motion
import cn.rw.classroom.ui.Space
import cn.rw.classroom.ui.ZzxEmptyState
import cn.rw.classroom.ui.ZzxPrimaryButton
import cn.rw.classroom.ui.ZzxType
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun StudentBoardScreen(app: AppState) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val fm = LocalFocusManager.current
    val isLandscape =
        LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    // An empty key means no stage is selected, and persistCurrentDraft and the debounced save then
    // write nothing.
    var selectedKey by remember { mutableStateOf("") }
    var draft by remember { mutableStateOf("") }
    // Holds the encoded image bytes from the gallery or camera, or null. Switching stage and a
    // submit for the still-selected stage both clear it.
    var photo by remember { mutableStateOf<ByteArray?>(null) }
    var editorFocused by remember { mutableStateOf(false) }
    // Set only by openCamera, so the permission callback opens the camera only for a request this
    // screen made. The callback resets it after every result.
    var permissionPending by remember { mutableStateOf(false) }
    val compact = imeVisible()
    val editorBring = remember { BringIntoViewRequester() }
    val submitBring = remember { BringIntoViewRequester() }
    val boardScroll = rememberScrollState()

    // Reads the whole chosen file into memory. A cancelled pick, a null stream or any read error
    // yields null, which replaces any photo chosen before.
    val pickPhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        photo = uri?.let { u ->
            runCatching { context.contentResolver.openInputStream(u)?.use { it.readBytes() } }.getOrNull()
        }
    }
    // TakePicturePreview returns a Bitmap rather than a file, so it is encoded here as JPEG at
    // quality 72. A cancelled capture sets photo to null.
    val takePhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicturePreview(),
    ) { bmp ->
        photo = bmp?.let {
            val out = ByteArrayOutputStream()
            it.compress(Bitmap.CompressFormat.JPEG, 72, out)
            out.toByteArray()
        }
    }
    // The camera opens only when the grant and this screen's own request both hold. A denial just
    // clears the pending flag.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted && permissionPending) takePhoto.launch(null)
        permissionPending = false
    }

    fun persistCurrentDraft() {
        if (selectedKey.isNotEmpty()) app.saveDraft(selectedKey, draft)
    }

    // The old stage's draft is saved before selectedKey changes, so the save uses the old key. The
    // new draft comes from app.draftText, given the stage's own content. A key the board does not
    // contain leaves draft as it was.
    fun selectStage(key: String) {
        persistCurrentDraft()
        selectedKey = key
        photo = null
        val stage = app.board?.stages?.firstOrNull { it.key == key }
        if (stage != null) draft = app.draftText(key, stage.content)
    }

    // 已有相机权限则直接拍照，否则先申请，授权回调里再拍。
    fun openCamera() {
        val perm = Manifest.permission.CAMERA
        if (ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED) {
            takePhoto.launch(null)
        } else {
            permissionPending = true
            permissionLauncher.launch(perm)
        }
    }

    // Clearing focus first closes the editor before the draft is saved and sent.
    fun submit() {
        fm.clearFocus()
        persistCurrentDraft()
        // The key is captured before launching, so the submit targets the stage selected at tap
        // time even if the student switches while it runs.
        val key = selectedKey
        scope.launch {
            app.submitStage(key, draft, photo)
            // After submitStage returns, the editor shows the stage content now on the board, or the
            // draft a failed submit kept. A stage picked meanwhile keeps its own draft and photo.
            if (selectedKey != key) return@launch
            photo = null
            val refreshed = app.board?.stages?.firstOrNull { it.key == key }
            if (refreshed != null) draft = app.draftText(key, refreshed.content)
        }
    }

    // Runs once on entry: it selects the board's current stage if a board is already loaded, then
    // starts the pulse.
    LaunchedEffect(Unit) {
        app.board?.let { selectStage(it.currentKey) }
        app.startStudentPulse()
    }
    DisposableEffect(Unit) {
        // Leaving the screen saves at once, so edits made inside the 400 ms window are not lost, and
        // stops the pulse that entering it started.
        onDispose { persistCurrentDraft(); app.stopStudentPulse() }
    }
    // Each new draft value cancels the previous run of this effect, so a save happens only once
    // the text has stayed unchanged for DraftDebounceMs.
    LaunchedEffect(draft) {
        delay(Motion.DraftDebounceMs)
        if (selectedKey.isNotEmpty()) app.saveDraft(selectedKey, draft)
    }
    // Re-runs when the board's current key changes, but it reselects only when nothing is selected
    // or the selected stage no longer exists. A stage the student picked is kept even when the
    // board moves on.
    LaunchedEffect(app.board?.currentKey) {
        val board = app.board ?: return@LaunchedEffect
        if (selectedKey.isEmpty() || board.stages.none { it.key == selectedKey }) {
            selectStage(board.currentKey)
        }
    }
    // After focus arrives, this waits 280 ms and then scrolls the submit area into view. Losing
    // focus within that wait cancels the effect before the scroll happens.
    LaunchedEffect(editorFocused) {
        if (editorFocused) {
            delay(280)
            submitBring.bringIntoView()
        }
    }
    // Hides the overlay after CelebrationVisibleMs. If the student taps the button first, the key
    // turns false and the restarted effect does nothing.
    LaunchedEffect(app.showCelebration) {
        if (app.showCelebration) {
            delay(Motion.CelebrationVisibleMs)
            app.showCelebration = false
        }
    }

    // Null when no stage is selected or the selected key is missing from the board, and
    // BoardScroll then shows the empty state.
    val activeStage = app.board?.stages?.firstOrNull { it.key == selectedKey }

    Box(
        Modifier
            .fillMaxSize()
            .testTag("screen.studentBoard"),
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The rail takes 28% of the width, capped at 260 dp. For example, 800 dp gives 224 dp,
            // while 1000 dp would give 280 and is capped to 260.
            val railWidth = minOf(260.dp, maxWidth * 0.28f)
            if (isLandscape) {
                // ── 三栏：左题单 / 分隔 / 右作答。
                Row(Modifier.fillMaxSize()) {
                    // The rail's refresh saves the current draft before reloading, like the
                    // portrait header does.
                    StageRail(
                        response = app.board,
                        selectedKey = selectedKey,
                        onSelect = ::selectStage,
                        onRefresh = {
                            persistCurrentDraft()
                            scope.launch { app.refreshBoard() }
                        },
                        onLogout = { scope.launch { app.logoutStudent() } },
                        onSupport = { app.showSupport = true },
                        modifier = Modifier.width(railWidth),
                    )
                    VerticalDivider(
                        color = ZzxColors.soft.copy(alpha = 0.30f),
                    )
                    // weight(1f) gives the answer area all the width the rail and divider leave.
                    BoardScroll(
                        activeStage = activeStage,
                        boardScroll = boardScroll,
                        app = app,
                        draft = draft,
                        onDraftChange = { draft = it },
                        photo = photo,
                        isLandscape = true,
                        compact = compact,
                        editorBring = editorBring,
                        submitBring = submitBring,
                        onEditorFocus = { editorFocused = it },
                        onPickPhoto = { pickPhoto.launch("image/*") },
                        onCamera = ::openCamera,
                        onSubmit = ::submit,
                        onRefreshState = { scope.launch { app.refreshBoard() } },
                        modifier = Modifier.weight(1f),
                    )
                }
            } else {
                Column(Modifier.fillMaxSize()) {
                    // Portrait moves the refresh, logout and support actions into this header,
                    // since there is no side rail.
                    PortraitHeader(
                        response = app.board,
                        onRefresh = {
                            persistCurrentDraft()
                            scope.launch { app.refreshBoard() }
                        },
                        onLogout = { scope.launch { app.logoutStudent() } },
                        onSupport = { app.showSupport = true },
                    )
                    // ── 竖屏：紧凑 stage chip rail。
                    StageChipRow(
                        response = app.board,
                        selectedKey = selectedKey,
                        onSelect = ::selectStage,
                    )
                    BoardDivider()
                    // Same content and callbacks as the landscape branch. Only isLandscape
                    // differs, and it is passed on as BoardPane's large flag.
                    BoardScroll(
                        activeStage = activeStage,
                        boardScroll = boardScroll,
                        app = app,
                        draft = draft,
                        onDraftChange = { draft = it },
                        photo = photo,
                        isLandscape = false,
                        compact = compact,
                        editorBring = editorBring,
                        submitBring = submitBring,
                        onEditorFocus = { editorFocused = it },
                        onPickPhoto = { pickPhoto.launch("image/*") },
                        onCamera = ::openCamera,
                        onSubmit = ::submit,
                        onRefreshState = { scope.launch { app.refreshBoard() } },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
        // Drawn after the layout in the same Box, so the overlay sits on top and covers the board.
        if (app.showCelebration) {
            CelebrationOverlay(app)
        }
    }
}

/** 滚动容器：顶部 FreshnessBar 和下方 BoardPane 共享同一滚动层。 */
@Composable
private fun BoardScroll(
    activeStage: BoardStage?,
    boardScroll: ScrollState,
    app: AppState,
    draft: String,
    onDraftChange: (String) -> Unit,
    photo: ByteArray?,
    isLandscape: Boolean,
    compact: Boolean,
    editorBring: BringIntoViewRequester,
    submitBring: BringIntoViewRequester,
    onEditorFocus: (Boolean) -> Unit,
    onPickPhoto: () -> Unit,
    onCamera: () -> Unit,
    onSubmit: () -> Unit,
    onRefreshState: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The FreshnessBar scrolls away together with the stage content instead of staying pinned.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(boardScroll),
    ) {
        FreshnessBar(
            freshness = app.freshness,
            onRefresh = onRefreshState,
        )
        // With no stage to show, the empty state's action triggers the same board refresh as the
        // freshness bar.
        if (activeStage == null) {
            ZzxEmptyState(onAction = onRefreshState)
        } else {
            // app.busy is passed as the pane's loading flag.
            BoardPane(
                stage = activeStage,
                draft = draft,
                onDraftChange = onDraftChange,
                photo = photo,
                loading = app.busy,
                large = isLandscape,
                compact = compact,
                editorBring = editorBring,
                submitBring = submitBring,
                onFocusChanged = onEditorFocus,
                onGallery = onPickPhoto,
                onCamera = onCamera,
                onSubmit = onSubmit,
            )
        }
        // Adds trailing space below the last item so the end of the pane is not flush with the
        // bottom edge.
        Spacer(Modifier.padding(bottom = Space.x6))
    }
}

/**
 * Full-screen dimmed panel with a message, an optional energy line and a dismiss button. It only
 * reads AppState and clears showCelebration.
 */
@Composable
private fun CelebrationOverlay(app: AppState) {
    Box(
        Modifier
            .fillMaxSize()
            .background(ZzxColors.scrim.copy(alpha = 0.45f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("太棒了！", color = ZzxColors.paper, style = ZzxType.display)
            // The energy line appears only for a positive celebrateXP, so zero or negative values
            // show just the message.
            if (app.celebrateXP > 0) {
                Text(
                    "+${app.celebrateXP} 探究能量",
                    color = ZzxColors.celebrationEnergy,
                    style = ZzxType.titleSmall,
                )
            }
            Spacer(Modifier.padding(top = Space.x5))
            // Dismisses at once by clearing the flag, ahead of the timed hide in
            // StudentBoardScreen.
            ZzxPrimaryButton(
                text = "继续",
                onClick = { app.showCelebration = false },
                modifier = Modifier.width(200.dp),
            )
        }
    }
}
