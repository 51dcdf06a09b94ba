/*
 * Supplies the shared building blocks of the classroom UI: filled and outlined buttons, a styled
 * text field, a card, a set of full-area status blocks for empty, error, offline and permission
 * cases, and a placeholder row. Colours come from ZzxColors and sizes and text styles from Radius,
 * Space, Elevation and ZzxType, so screens that call these get one consistent look instead of
 * styling raw Material3 widgets. The four status wrappers all delegate to ZzxStateBlock, which in
 * turn reuses ZzxSecondaryButton for its action. Every control with a testTag parameter adds the
 * tag only when it is non-null, leaving the modifier chain unchanged otherwise.
 */
package cn.rw.classroom.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import cn.rw.classroom.core.ZzxColors
import kotlinx.coroutines.delay

/**
 * Filled main-action button whose colours are picked from the danger and wash flags and which can
 * show a spinner in place of its label.
 */
@Composable
fun ZzxPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    wash: Boolean = false,
    danger: Boolean = false,
    testTag: String? = null,
) {
    // danger is checked first, so danger = true with wash = true still gives the danger container;
    // the content colour below looks only at wash, so that combination draws brand-coloured
    // content on the danger fill.
    val container = when {
        danger -> ZzxColors.danger
        wash -> ZzxColors.brandWashStrong
        else -> ZzxColors.brand
    }
    val content = if (wash) ZzxColors.brand else ZzxColors.paper
    // Passing enabled && !loading means a loading button ignores taps even when enabled is true,
    // and both cases fall back to the disabled colours.
    Button(
        onClick = onClick,
        enabled = enabled && !loading,
        shape = RoundedCornerShape(Radius.m),
        colors = ButtonDefaults.buttonColors(
            containerColor = container,
            contentColor = content,
            disabledContainerColor = ZzxColors.soft.copy(alpha = 0.25f),
            disabledContentColor = ZzxColors.soft,
        ),
        modifier = modifier
            .heightIn(min = 48.dp)
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
    ) {
        // While loading, the caller's text is replaced by a fixed wait message beside a 20 dp
        // spinner tinted with the same content colour as the label.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = content,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(Space.x2))
            Text("请稍候…", style = ZzxType.callout)
        } else {
            Text(text, style = ZzxType.callout)
        }
    }
}

/**
 * Outlined counterpart of ZzxPrimaryButton with a 1 dp brand border and an optional leading icon;
 * it has no loading state, so enabled alone decides whether taps are accepted.
 */
@Composable
fun ZzxSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    testTag: String? = null,
) {
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(Radius.m),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = ZzxColors.brand,
            disabledContentColor = ZzxColors.soft,
        ),
        border = BorderStroke(1.dp, ZzxColors.brand),
        modifier = modifier
            .heightIn(min = 48.dp)
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
    ) {
        // The icon has a null content description, and its spacer is added only together with it,
        // so a button without an icon has no leading gap.
        if (icon != null) {
            Icon(icon, null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(Space.x2))
        }
        Text(text, style = ZzxType.callout)
    }
}

/**
 * Outlined text field in the app's colours that, when given a BringIntoViewRequester, scrolls
 * itself into view after gaining focus.
 */
@Composable
fun ZzxTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isError: Boolean = false,
    singleLine: Boolean = true,
    textStyle: TextStyle = ZzxType.body,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    requester: BringIntoViewRequester? = null,
    testTag: String? = null,
) {
    // The field's own interaction source is remembered here and handed to OutlinedTextField, so
    // focus can be observed through focused without the caller supplying a source.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    if (requester != null) {
        // Scroll the field into view shortly after it gains focus.
        LaunchedEffect(focused) {
            // Because the effect is keyed on focused, it restarts on every focus change; losing
            // focus within the 80 ms delay cancels the pending coroutine, so no scroll happens.
            if (focused) {
                delay(80)
                requester.bringIntoView()
            }
        }
    }
    // All four container colours are paper, so the background stays the same in every state and
    // only the border colour changes. The requester modifier is attached only when a requester is
    // given, matching the effect above.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        singleLine = singleLine,
        textStyle = textStyle,
        placeholder = { Text(placeholder, style = textStyle, color = ZzxColors.soft) },
        shape = RoundedCornerShape(Radius.l),
        isError = isError,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        interactionSource = interactionSource,
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = ZzxColors.brand,
            unfocusedBorderColor = ZzxColors.soft.copy(alpha = 0.5f),
            disabledBorderColor = ZzxColors.soft.copy(alpha = 0.3f),
            errorBorderColor = ZzxColors.danger,
            focusedContainerColor = ZzxColors.paper,
            unfocusedContainerColor = ZzxColors.paper,
            disabledContainerColor = ZzxColors.paper,
            errorContainerColor = ZzxColors.paper,
        ),
        modifier = modifier
            .heightIn(min = 56.dp)
            .then(if (requester != null) Modifier.bringIntoViewRequester(requester) else Modifier)
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
    )
}

/**
 * Rounded paper surface with low elevation that lays its content out as a padded column, so
 * callers write ColumnScope content directly.
 */
@Composable
fun ZzxCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        shape = RoundedCornerShape(Radius.l),
        color = ZzxColors.paper,
        shadowElevation = Elevation.low,
        modifier = modifier,
    ) {
        Column(Modifier.padding(Space.x4), content = content)
    }
}

/**
 * Centred icon, title and message with an optional action button, shared by the fixed-text state
 * wrappers below.
 */
@Composable
fun ZzxStateBlock(
    title: String,
    message: String,
    icon: ImageVector,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.padding(Space.x8),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, tint = ZzxColors.soft, modifier = Modifier.size(48.dp))
        Spacer(Modifier.heightIn(min = Space.x4))
        Text(title, style = ZzxType.titleSmall, color = ZzxColors.ink)
        Spacer(Modifier.heightIn(min = Space.x2))
        Text(message, style = ZzxType.callout, color = ZzxColors.soft)
        // The button appears only when both actionLabel and onAction are non-null; a label without
        // a handler, or a handler without a label, shows no button.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.heightIn(min = Space.x5))
            ZzxSecondaryButton(actionLabel, onAction)
        }
    }
}

/**
 * Empty-content block with fixed title and message; its reload action calls onAction.
 */
@Composable
fun ZzxEmptyState(onAction: () -> Unit, modifier: Modifier = Modifier) =
    ZzxStateBlock("这里还空着", "老师发布任务后，这里就会出现内容。", Icons.Filled.Inbox, "重新加载", onAction, modifier)

/**
 * Error block whose title and retry label are fixed while the message comes from the caller.
 */
@Composable
fun ZzxErrorState(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) =
    ZzxStateBlock("没能加载成功", message, Icons.Filled.ErrorOutline, "重试", onRetry, modifier)

/**
 * Offline block with fixed text and a Wi-Fi-off icon; its reconnect action calls onRetry.
 */
@Composable
fun ZzxOfflineState(onRetry: () -> Unit, modifier: Modifier = Modifier) =
    ZzxStateBlock("现在没有网络", "课堂可以照常用纸质任务单继续，联网后再同步。", Icons.Filled.WifiOff, "重试连接", onRetry, modifier)

/**
 * Camera-permission block with a lock icon; the title and the settings action label are fixed, the
 * message comes from the caller, and the action calls onOpenSettings.
 */
@Composable
fun ZzxPermissionState(message: String, onOpenSettings: () -> Unit, modifier: Modifier = Modifier) =
    ZzxStateBlock("需要相机权限", message, Icons.Filled.Lock, "去设置开启", onOpenSettings, modifier)

/**
 * Static placeholder shaped like a list item: a 48 dp square and a thin bar, both in translucent
 * soft colour, with no animation.
 */
@Composable
fun ZzxSkeletonRow(modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth().padding(vertical = Space.x2), verticalAlignment = Alignment.Top) {
        Surface(Modifier.size(48.dp), shape = RoundedCornerShape(Radius.s), color = ZzxColors.soft.copy(alpha = 0.15f)) {}
        Spacer(Modifier.width(Space.x3))
        // weight(1f) gives the bar all the width left after the square and its spacer; the top
        // padding of Space.x2 lowers the bar below the square's top edge, since the row aligns
        // children to the top.
        Box(Modifier.weight(1f).heightIn(min = Space.x5).padding(top = Space.x2)) {
            Surface(Modifier.fillMaxWidth().heightIn(min = Space.x3), shape = RoundedCornerShape(Radius.s), color = ZzxColors.soft.copy(alpha = 0.12f)) {}
        }
    }
}
