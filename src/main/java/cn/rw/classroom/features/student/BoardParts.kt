/*
 * Compose pieces for a student's assignment board: two header layouts, two ways to pick a stage,
 * the editing pane for one stage, and small shared helpers. None of them holds state of its own.
 * The board response, the selected stage key, the draft text, the chosen photo and the loading
 * flag all come from the caller, and every tap or edit goes back through a callback. stageDot and
 * shortTitle are shared by the rail and the chips, so both show the same status colours. BoardPane
 * takes two BringIntoViewRequesters from the caller, one passed into the text field and one
 * attached to the submit button.
 */
package cn.rw.classroom.features.student

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cn.rw.classroom.core.BoardResponse
import cn.rw.classroom.core.BoardStage
import cn.rw.classroom.core.ZzxColors
import cn.rw.classroom.ui.Radius
import cn.rw.classroom.ui.Space
import cn.rw.classroom.ui.ZzxPrimaryButton
import cn.rw.classroom.ui.ZzxSecondaryButton
import cn.rw.classroom.ui.ZzxTextField
import cn.rw.classroom.ui.ZzxType

/**
 * One-row header. Logout sits at the left, and the title block and the refresh and support buttons
 * sit at the right. The progress line divides doneCount by a fixed 6, not by the number of stages.
 */
@Composable
fun PortraitHeader(
    response: BoardResponse?,
    onLogout: () -> Unit,
    onRefresh: () -> Unit,
    onSupport: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Space.x4, vertical = Space.x3),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(
            onClick = onLogout,
            modifier = Modifier.testTag("student.board.logout"),
        ) {
            Text(text = "退出", style = ZzxType.callout)
        }
        // The weighted spacer takes all spare width, which pushes everything after it to the right
        // edge.
        Spacer(Modifier.weight(1f))
        // With a null response the title column is skipped, and the spacer still keeps refresh and
        // support at the right.
        response?.let {
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = it.assignment.title,
                    modifier = Modifier.testTag("student.board.title"),
                    color = ZzxColors.brand,
                    maxLines = 1,
                    style = ZzxType.titleSmall,
                )
                Text(
                    text = "${it.student.name} · ${it.doneCount}/6",
                    color = ZzxColors.soft,
                    style = ZzxType.caption,
                )
            }
        }
        TextButton(onClick = onRefresh) { Text(text = "刷新", style = ZzxType.callout) }
        TextButton(
            onClick = onSupport,
            modifier = Modifier.testTag("student.board.support"),
        ) {
            Text(text = "求助", style = ZzxType.callout)
        }
    }
}

/**
 * Side panel with the same three actions above the title, a progress line, one row per stage and
 * up to three praise labels. The logout and support buttons carry the same test tags as in
 * PortraitHeader.
 */
@Composable
fun StageRail(
    response: BoardResponse?,
    selectedKey: String,
    onSelect: (String) -> Unit,
    onLogout: () -> Unit,
    onRefresh: () -> Unit,
    onSupport: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .background(ZzxColors.paper.copy(alpha = 0.7f))
            .verticalScroll(rememberScrollState())
            .padding(Space.x4),
        verticalArrangement = Arrangement.spacedBy(Space.x3),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(
                onClick = onLogout,
                modifier = Modifier.testTag("student.board.logout"),
            ) {
                Text(text = "退出", style = ZzxType.callout)
            }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onRefresh) { Text(text = "刷新", style = ZzxType.callout) }
            TextButton(
                onClick = onSupport,
                modifier = Modifier.testTag("student.board.support"),
            ) {
                Text(text = "求助", style = ZzxType.callout)
            }
        }
        response?.let {
            Text(text = it.assignment.title, color = ZzxColors.brand, style = ZzxType.titleSmall)
            Text(
                text = "${it.student.name} · 已完成 ${it.doneCount}/6",
                color = ZzxColors.soft,
                style = ZzxType.callout,
            )
            // A row is highlighted only when its key equals selectedKey. An unknown key highlights
            // nothing, and duplicate keys would highlight every matching row.
            it.stages.forEach { stage ->
                StageRailItem(
                    stage = stage,
                    selected = selectedKey == stage.key,
                    onClick = { onSelect(stage.key) },
                )
            }
            // The praise heading appears only when there is at least one praise. Only the first
            // three are listed. A kind of "sticker" shows the sticker label, and any other kind
            // shows the star label.
            if (it.praises.isNotEmpty()) {
                Text(text = "老师表扬", color = ZzxColors.soft, style = ZzxType.caption)
                it.praises.take(3).forEach { praise ->
                    Text(
                        text = if (praise.kind == "sticker") "贴纸表扬" else "小星星",
                        style = ZzxType.caption,
                    )
                }
            }
        }
    }
}

/**
 * Whole-width clickable row for one stage. It is tinted brandWash when selected and transparent
 * otherwise. It shows a 12dp status dot, and a red redo caption when the stage is marked for redo.
 */
@Composable
private fun StageRailItem(
    stage: BoardStage,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(Radius.m)
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        color = if (selected) ZzxColors.brandWash else Color.Transparent,
    ) {
        Row(
            modifier = Modifier.padding(Space.x3),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.x3),
        ) {
            // The content lambda is empty, so this Surface only draws a filled circle in the
            // status colour.
            Surface(
                modifier = Modifier.size(12.dp),
                shape = CircleShape,
                color = stageDot(stage),
            ) {}
            Column {
                Text(text = stage.title, color = ZzxColors.ink, style = ZzxType.callout)
                if (stage.redo) {
                    Text(text = "请重做", color = ZzxColors.danger, style = ZzxType.caption)
                }
            }
        }
    }
}

/**
 * Horizontally scrolling strip of pill-shaped chips, one per stage. Each chip is at least 48dp
 * tall. The selected chip uses the stronger brand wash, and titles are cut by shortTitle.
 */
@Composable
fun StageChipRow(
    response: BoardResponse?,
    selectedKey: String,
    onSelect: (String) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = Space.x4, vertical = Space.x2),
        horizontalArrangement = Arrangement.spacedBy(Space.x2),
        verticalAlignment = Alignment.Top,
    ) {
        // orEmpty turns a null response into an empty list, so the row still composes, just with
        // no chips.
        response?.stages.orEmpty().forEach { stage ->
            Surface(
                onClick = { onSelect(stage.key) },
                modifier = Modifier.heightIn(min = 48.dp),
                shape = RoundedCornerShape(50.dp),
                color = if (selectedKey == stage.key) {
                    ZzxColors.brandWashStrong
                } else {
                    ZzxColors.paper
                },
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = Space.x3, vertical = Space.x2),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Space.x2),
                ) {
                    Surface(
                        modifier = Modifier.size(8.dp),
                        shape = CircleShape,
                        color = stageDot(stage),
                    ) {}
                    Text(text = shortTitle(stage.title), style = ZzxType.callout)
                    if (stage.redo) {
                        Text(text = "重做", color = ZzxColors.danger, style = ZzxType.caption)
                    }
                }
            }
        }
    }
}

/**
 * Editor for one stage. It shows the title, hint and an optional redo reason, then a text field,
 * photo buttons with a status label, and the submit button. large raises padding and title size.
 * compact shrinks the editor and drops the trailing spacer.
 */
@Composable
fun BoardPane(
    stage: BoardStage,
    draft: String,
    onDraftChange: (String) -> Unit,
    photo: ByteArray?,
    loading: Boolean,
    large: Boolean,
    compact: Boolean,
    editorBring: BringIntoViewRequester,
    submitBring: BringIntoViewRequester,
    onFocusChanged: (Boolean) -> Unit,
    onGallery: () -> Unit,
    onCamera: () -> Unit,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.padding(if (large) Space.x7 else Space.x4),
        verticalArrangement = Arrangement.spacedBy(Space.x4),
    ) {
        Text(
            text = stage.title,
            color = ZzxColors.brand,
            style = if (large) ZzxType.title else ZzxType.titleSmall,
        )
        Text(text = stage.hint, color = ZzxColors.soft, style = ZzxType.body)
        // A redo stage with an empty reason shows no reason line.
        if (stage.redo && stage.redoReason.isNotEmpty()) {
            Text(
                text = "老师说：${stage.redoReason}",
                color = ZzxColors.danger,
                style = ZzxType.callout,
            )
        }
        // The text field is disabled when the stage cannot be edited. The draft is still shown but
        // cannot be changed.
        ZzxTextField(
            value = draft,
            onValueChange = onDraftChange,
            placeholder = "写下你的发现…",
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = if (compact) 120.dp else if (large) 180.dp else 220.dp)
                .onFocusChanged { onFocusChanged(it.isFocused) }
                .testTag("student.board.editor"),
            enabled = stage.canEdit,
            singleLine = false,
            requester = editorBring,
            textStyle = ZzxType.body,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(Space.x3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The gallery and camera buttons stay enabled even when the stage cannot be edited.
            ZzxSecondaryButton(text = "相册", onClick = onGallery)
            ZzxSecondaryButton(text = "拍照", onClick = onCamera)
            // A newly chosen photo takes precedence over existing media. With no photo and two
            // media URLs the label reads "已有 2 张". With neither, no label is shown.
            if (photo != null) {
                Text(text = "已选照片", color = ZzxColors.accent, style = ZzxType.callout)
            } else if (stage.mediaUrls.isNotEmpty()) {
                Text(
                    text = "已有 ${stage.mediaUrls.size} 张",
                    color = ZzxColors.soft,
                    style = ZzxType.callout,
                )
            }
        }
        ZzxPrimaryButton(
            text = if (stage.done && !stage.redo) "更新提交" else "提交本环节",
            onClick = onSubmit,
            enabled = stage.canEdit && draft.isNotBlank(),
            loading = loading,
            modifier = Modifier
                .fillMaxWidth()
                .bringIntoViewRequester(submitBring)
                .testTag("student.board.submit"),
        )
        if (!compact) {
            Spacer(Modifier.width(Space.x6))
        }
    }
}

// Status colour of a stage: redo first, then done, then editable, otherwise locked.
fun stageDot(stage: BoardStage): Color = when {
    // Because redo is checked first, a stage that is both redo and done gets the danger colour.
    stage.redo -> ZzxColors.danger
    stage.done -> ZzxColors.brand
    stage.canEdit -> ZzxColors.accent
    else -> ZzxColors.softDim
}

/**
 * Keeps at most the first four characters, counted as Kotlin string chars. "abcdef" becomes
 * "abcd", and titles of four or fewer chars are returned unchanged.
 */
fun shortTitle(title: String): String =
    if (title.length > 4) title.take(4) else title

/**
 * Shared thin divider in the soft colour at 30% opacity.
 */
@Composable
fun BoardDivider() {
    HorizontalDivider(color = ZzxColors.soft.copy(alpha = 0.3f))
}
