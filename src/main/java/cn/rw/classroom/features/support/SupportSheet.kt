/*
 * Shows an about-and-support bottom sheet with contact details, external legal and website links,
 * a fixed description of the classroom content, the client version and, only while a student is
 * signed in, an entry for deleting the student account. The sheet and the confirmation dialog
 * share one remembered confirmDelete flag: the delete button inside the sheet sets it, and the
 * dialog drawn after the sheet reads and clears it. Confirming runs the deletion in this
 * composable's coroutine scope. The sheet is closed through onDismiss only if the student id has
 * become null afterwards. Section and Labeled give each group a uniform card and a label-value
 * row.
 */
package cn.rw.classroom.features.support

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.rw.classroom.R
import cn.rw.classroom.core.AppState
import cn.rw.classroom.core.ZzxColors
import cn.rw.classroom.core.deleteStudentAccount
import cn.rw.classroom.features.freshness.FreshnessTracker
import cn.rw.classroom.ui.Radius
import cn.rw.classroom.ui.Space
import cn.rw.classroom.ui.ZzxType
import kotlinx.coroutines.launch

/** ModalBottomSheet：协议链接 / 课堂内容 / 版本 / 客服信息。 */
@Composable
fun SupportSheet(app: AppState, onDismiss: () -> Unit) {
    // Captured during composition because the click lambdas below cannot read composition locals
    // themselves.
    val uriHandler = LocalUriHandler.current
    val ctx = LocalContext.current
    // Tied to this composable's lifetime, so a deletion still running is cancelled if SupportSheet
    // leaves the composition.
    val scope = rememberCoroutineScope()
    // Held outside the sheet's content so the dialog can be drawn as a sibling of the sheet
    // instead of inside its scrolling column.
    var confirmDelete by remember { mutableStateOf(false) }
    // skipPartiallyExpanded makes the sheet open straight to its full height.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = ZzxColors.paper,
        tonalElevation = 0.dp,
        modifier = Modifier.padding(top = Space.x6),
    ) {
        // Modifier order matters here: navigationBarsPadding is applied before the scroll, so the
        // scrolled content stops above the system bar. The inner padding comes after the scroll,
        // so it scrolls along with the content.
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().verticalScroll(rememberScrollState()).padding(Space.x7),
            verticalArrangement = Arrangement.spacedBy(Space.x5),
        ) {
            Text("关于与客服", style = ZzxType.titleSmall, color = ZzxColors.brand)
            Text("做中学课堂", style = ZzxType.titleSmall, color = ZzxColors.brand)
            Text(
                "供学校科学探究课使用的课堂工具。学生按环节记录过程与证据，教师查看进度并组织课堂。",
                style = ZzxType.callout,
                color = ZzxColors.soft,
            )
            Text("© 2026 示例软件工作室", style = ZzxType.caption)
            Text("版权所有 示例软件工作室", style = ZzxType.caption, color = ZzxColors.soft)

            Section("客服") {
                Labeled("邮箱", "support@classroom.example")
                Labeled("微信", "example_wechat")
                // runCatching keeps a device with no dialer app from crashing the screen when
                // startActivity throws. The exception is discarded and the tap does nothing.
                TextButton(onClick = {
                    runCatching {
                        // ACTION_DIAL only opens the dialer with the number filled in, so no call
                        // permission is required.
                        ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:+8600000000000")))
                    }
                }) { Text("拨打客服电话") }
                Text(
                    "微信仅用于客服咨询，不用于登录，也不用于付款。本应用没有应用内购买。",
                    style = ZzxType.caption,
                    color = ZzxColors.soft,
                )
                Image(
                    painter = painterResource(R.drawable.wechat_support_qr),
                    contentDescription = "客服微信二维码",
                    modifier = Modifier.size(180.dp),
                )
            }

            Section("协议") {
                // Each link is wrapped in runCatching because openUri throws when no app can
                // handle the URI. In that case the click simply has no effect.
                TextButton(onClick = { runCatching { uriHandler.openUri("https://classroom.example/legal/privacy") } }) {
                    Text("查看隐私政策")
                }
                TextButton(onClick = { runCatching { uriHandler.openUri("https://classroom.example/legal/terms") } }) {
                    Text("查看用户协议")
                }
                TextButton(onClick = { runCatching { uriHandler.openUri("https://classroom.example/legal/minor-protection") } }) {
                    Text("未成年人保护说明")
                }
            }

            Section("课堂内容") {
                Text("中考科学：物质科学 / 生命科学 / 地球与宇宙科学", style = ZzxType.callout)
                Text("课堂环节：准备页 · 真实操作 · 数据解释 · 结论与评价 · 协作工作台", style = ZzxType.caption, color = ZzxColors.soft)
            }

            Section("版本") {
                // The version is read from FreshnessTracker each time this text composes.
                Text("当前版本 ${FreshnessTracker.clientVersion}", style = ZzxType.callout)
                TextButton(onClick = { runCatching { uriHandler.openUri("https://classroom.example") } }) { Text("示例软件工作室官网") }
            }

            // 注销学生账号：仅学生模式可见。
            if (app.studentId != null) Section("注销学生账号") {
                Text(
                    "注销后将删除当前学生账号及其探究提交，且不能恢复。教师账号由学校在网站开通，不在本应用内注册。",
                    style = ZzxType.callout,
                    color = ZzxColors.soft,
                )
                // Only raises the flag. Nothing is deleted until the dialog is confirmed, and the
                // test tag lets UI tests find this button.
                TextButton(
                    onClick = { confirmDelete = true },
                    modifier = Modifier.testTag("support.deleteStudent"),
                ) { Text("注销学生账号") }
            }

            TextButton(onClick = { runCatching { uriHandler.openUri("https://beian.miit.gov.cn/") } }) { Text("ICP备案信息") }
            TextButton(onClick = onDismiss) { Text("关闭") }
            Spacer(Modifier.height(Space.x12))
        }
    }
    // The flag is cleared before the coroutine starts, so the dialog closes at once on confirm.
    // The sheet stays open until the deletion result is known.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("确认注销学生账号？") },
            text = { Text("将删除当前学生账号及其探究提交，且不能恢复。确认后返回登录页。") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch {
                        app.deleteStudentAccount()
                        // 仍为学生态（注销未成功）时不关 sheet，留在原处重试
                        if (app.studentId == null) onDismiss()
                    }
                }) { Text("确认注销") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("取消") } },
        )
    }
}

/**
 * Wraps a titled group in a rounded Surface of the same color as the sheet, so groups are set
 * apart by padding and spacing rather than contrast. Content runs in ColumnScope, so its children
 * stack with the same spacing.
 */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(Radius.l), color = ZzxColors.paper) {
        Column(Modifier.padding(Space.x4), verticalArrangement = Arrangement.spacedBy(Space.x2)) {
            Text(title, style = ZzxType.titleSmall)
            content()
        }
    }
}

/**
 * Places a label and its value on one row with a fixed gap between them. The value is plain text
 * and is not clickable.
 */
@Composable
private fun Labeled(label: String, value: String) {
    Row {
        Text(label, style = ZzxType.callout, color = ZzxColors.soft)
        Spacer(Modifier.size(Space.x3))
        Text(value, style = ZzxType.callout)
    }
}
