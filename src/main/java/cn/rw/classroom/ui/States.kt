/*
 * Chooses what a page shows from a PageState. CONTENT draws the caller's content directly, and
 * every other state draws a centered placeholder block. PageStateCopy supplies the placeholder
 * text and the action callback, and some states fall back to built-in text when those fields are
 * empty. Two small helpers draw a brand-colored spinner and a soft caption line.
 */
package cn.rw.classroom.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircleOutline
import androidx.compose.material.icons.filled.HorizontalRule
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cn.rw.classroom.core.ZzxColors

@Composable
fun PageStateHost(
    state: PageState,
    copy: PageStateCopy = PageStateCopy(),
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // CONTENT returns before the Box is built, so the content is drawn without the wrapper and
    // `modifier` is not applied to it.
    if (state == PageState.CONTENT) {
        content()
        return
    }
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        when (state) {
            PageState.CONTENT -> content()
            // Loading stacks three full-width skeleton rows instead of a spinner.
            PageState.LOADING -> Column { repeat(3) { ZzxSkeletonRow(Modifier.fillMaxWidth()) } }
            PageState.OFFLINE -> ZzxOfflineState(onRetry = copy.onAction)
            PageState.ERROR -> ZzxErrorState(message = copy.message, onRetry = copy.onAction)
            PageState.EMPTY -> ZzxEmptyState(onAction = copy.onAction)
            // The copy's action callback is used here as the open-settings handler.
            PageState.NO_PERMISSION -> ZzxPermissionState(message = copy.message, onOpenSettings = copy.onAction)
            // List end uses fixed text and takes only the callback from the copy.
            PageState.LIST_END -> ZzxStateBlock(
                title = "已经到底了",
                message = "没有更多内容了。",
                actionLabel = "回到顶部",
                onAction = copy.onAction,
                icon = Icons.Filled.HorizontalRule,
            )
            // The title stays fixed, while the message and label use the copy's values unless they
            // are empty strings.
            PageState.ZERO -> ZzxStateBlock(
                title = "还没有数据",
                message = copy.message.ifEmpty { "当前筛选下是 0 条，换个条件看看。" },
                actionLabel = copy.actionLabel.ifEmpty { "刷新" },
                onAction = copy.onAction,
                icon = Icons.Filled.HorizontalRule,
            )
            // The message is passed as given, so an empty copy message is not replaced, unlike the
            // title and label.
            PageState.FEEDBACK -> ZzxStateBlock(
                title = copy.title.ifEmpty { "操作成功" },
                message = copy.message,
                actionLabel = copy.actionLabel.ifEmpty { "继续" },
                onAction = copy.onAction,
                icon = Icons.Filled.CheckCircleOutline,
            )
        }
    }
}

@Composable
fun ZzxInlineLoading(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = ZzxColors.brand)
    }
}

@Composable
fun ZzxSyncLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier,
        color = ZzxColors.soft,
        style = ZzxType.caption,
    )
}
