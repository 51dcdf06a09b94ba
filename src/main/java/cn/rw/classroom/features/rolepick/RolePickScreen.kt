/*
 * Renders the entry screen where the user picks the student or teacher path, plus a hidden
 * server-settings dialog. RolePickScreen keeps no state of its own and only writes fields on the
 * shared AppState. Tapping a role card sets app.route, the bottom button sets app.showSupport, and
 * a long press on the title sets app.showServer, which makes the screen compose ServerDialog.
 * ServerDialog keeps a local draft address seeded from ApiEnvironment.baseUrl. A preset saves
 * through ApiEnvironment.setBaseUrl and closes at once, while the custom field closes only when
 * setBaseUrl returns true.
 */
package cn.rw.classroom.features.rolepick

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import cn.rw.classroom.core.ApiEnvironment
import cn.rw.classroom.core.AppRoute
import cn.rw.classroom.core.AppState
import cn.rw.classroom.core.ZzxColors
import cn.rw.classroom.ui.Elevation
import cn.rw.classroom.ui.Radius
import cn.rw.classroom.ui.Space
import cn.rw.classroom.ui.ZzxTextField
import cn.rw.classroom.ui.ZzxType

/**
 * The dialog is composed only while app.showServer is true, so clearing that flag from any path
 * inside ServerDialog removes it on the next recomposition.
 */
@Composable
fun RolePickScreen(app: AppState) {
    // The Box lets the footer column be aligned to the bottom edge independently of the centered
    // main column layered under it.
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(listOf(ZzxColors.bg, ZzxColors.gradientEnd)))
            .testTag("screen.rolePick")
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(Space.x10),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A long press on the title opens the server setting.
            Text("做中学", Modifier.testTag("role.title").combinedClickable(onLongClick = { app.showServer = true }) {}, color = ZzxColors.brand, style = ZzxType.display)
            Spacer(Modifier.height(Space.x2))
            Text("科学探究课堂", color = ZzxColors.soft, style = ZzxType.body)
            Spacer(Modifier.height(Space.x8))
            // spacedBy with CenterHorizontally keeps the two cards a fixed Space.x7 apart and
            // centers the pair as a group, and Top alignment keeps their tops level.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Space.x7, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top,
            ) {
                // Both cards only assign app.route and touch no other state.
                RoleCard("我是学生", "输入班级码 · 点自己名字 · 做探究", Icons.Filled.Person, "role.student") {
                    app.route = AppRoute.STUDENT_ENTRY
                }
                RoleCard("我是老师", "登录后打开中控台 · 巡场表扬", Icons.Filled.Key, "role.teacher") {
                    app.route = AppRoute.TEACHER_LOGIN
                }
            }
        }
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = Space.x2),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Only sets app.showSupport to true; this file composes nothing for that flag.
            TextButton(
                onClick = { app.showSupport = true },
                modifier = Modifier.testTag("role.support"),
            ) { Text("技术支持", style = ZzxType.callout) }
            Text("© 2026 Example Corp.", color = ZzxColors.soft, style = ZzxType.caption)
        }
    }

    if (app.showServer) ServerDialog(app)
}

/**
 * The whole Surface is clickable and receives tag as its test tag, so tests can target each role
 * card separately.
 */
@Composable
private fun RoleCard(
    title: String,
    subtitle: String,
    icon: ImageVector,
    tag: String,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = Modifier
            .width(400.dp)
            .height(240.dp)
            .testTag(tag),
        shape = RoundedCornerShape(Radius.xl),
        color = ZzxColors.paper.copy(alpha = 0.92f),
        shadowElevation = Elevation.medium,
    ) {
        Column(Modifier.fillMaxSize().padding(Space.x7), verticalArrangement = Arrangement.Top) {
            // With a null content description, accessibility services rely on the title and
            // subtitle text.
            Icon(icon, contentDescription = null, tint = ZzxColors.brand, modifier = Modifier.size(40.dp))
            Spacer(Modifier.height(Space.x4))
            Text(title, color = ZzxColors.ink, style = ZzxType.titleSmall)
            Spacer(Modifier.height(Space.x3))
            // The card has a fixed height, so the subtitle is capped at two lines and longer text
            // is cut off rather than enlarging the card.
            Text(subtitle, color = ZzxColors.soft, style = ZzxType.callout, maxLines = 2)
            // The weighted spacer takes the leftover height, which holds the icon and text against
            // the top of the card.
            Spacer(Modifier.weight(1f))
        }
    }
}

@Composable
private fun ServerDialog(app: AppState) {
    // remember has no key, so the draft is read from ApiEnvironment.baseUrl only when the dialog
    // enters composition. The dialog leaves composition when closed, so reopening it reads the
    // current value again.
    var custom by remember { mutableStateOf(ApiEnvironment.baseUrl) }
    AlertDialog(
        onDismissRequest = { app.showServer = false },
        title = { Text("服务器设置") },
        text = {
            Column {
                Text("常用", color = ZzxColors.soft, style = ZzxType.caption)
                // Each preset is destructured into a label and an address. A tap saves the
                // address, copies it into the draft and closes the dialog, without checking what
                // setBaseUrl returns.
                ApiEnvironment.presets.forEach { (label, url) ->
                    TextButton(
                        onClick = {
                            ApiEnvironment.setBaseUrl(app.appContext, url)
                            custom = url
                            app.showServer = false
                        },
                    ) { Text(label, style = ZzxType.callout) }
                }
                Spacer(Modifier.height(Space.x3))
                Text("自定义", color = ZzxColors.soft, style = ZzxType.caption)
                // Typing changes only the local draft, and nothing is stored until the save button
                // below is pressed.
                ZzxTextField(
                    custom,
                    { custom = it },
                    "https://classroom.example",
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = ZzxType.callout,
                    testTag = "server.custom",
                )
                // The dialog stays open when setBaseUrl returns false, so a rejected address
                // remains in the field for correction. When it returns true, the dialog closes.
                TextButton(
                    onClick = {
                        if (ApiEnvironment.setBaseUrl(app.appContext, custom)) app.showServer = false
                    },
                    modifier = Modifier.testTag("server.save"),
                ) { Text("保存并使用") }
            }
        },
        confirmButton = { TextButton(onClick = { app.showServer = false }) { Text("完成") } },
    )
}
