/*
 * Renders the teacher sign-in form, with the email and password fields reading from and writing to
 * mutable fields on AppState rather than local state. Login runs through loginTeacher, launched in
 * a coroutine either from the password field's Go key or from the primary button. While it runs,
 * app.busy switches the button's label and loading state. Keyboard visibility sets the vertical
 * spacing and triggers a scroll to the submit button each time the keyboard opens. A back button
 * overlaid at the top-left calls goRolePick.
 */
package cn.rw.classroom.features.teacher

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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import cn.rw.classroom.core.AppState
import cn.rw.classroom.core.ZzxColors
import cn.rw.classroom.core.imeVisible
import cn.rw.classroom.core.loginTeacher
import cn.rw.classroom.ui.Space
import cn.rw.classroom.ui.ZzxPrimaryButton
import cn.rw.classroom.ui.ZzxTextField
import cn.rw.classroom.ui.ZzxType

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun TeacherLoginScreen(app: AppState) {
    // This scope belongs to the composition, so login coroutines launched from it are cancelled if
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Each requester is remembered so the same instance survives recomposition. The email and
    // password ones go to ZzxTextField, and the button's one is attached through its modifier.
    val emailRequester = remember { BringIntoViewRequester() }
    val passwordRequester = remember { BringIntoViewRequester() }
    val loginButtonRequester = remember { BringIntoViewRequester() }
    val keyboardVisible = imeVisible()
    // Once the keyboard has opened, scroll the submit button into view
    LaunchedEffect(keyboardVisible) {
        // The effect is keyed on keyboardVisible, so it restarts whenever the flag flips. When the
        // keyboard closes, a pending run is cancelled and nothing scrolls.
        if (keyboardVisible) {
            // The scroll waits 200 ms. If the keyboard hides within that time, cancellation ends
            // the wait and no scroll happens.
            delay(200)
            loginButtonRequester.bringIntoView()
        }
    }
    // A Box lets the back-button Row sit over the scrolling column without taking part in its
    // centred layout.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Space.x10, vertical = Space.x5),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The outer spacers shrink from x10 to x2 while the keyboard is up, leaving more room
            // for the fields and button above it.
            Spacer(Modifier.height(if (keyboardVisible) Space.x2 else Space.x10))
            // The test tag identifies this screen as a whole.
            Text("教师登录", color = ZzxColors.brand, style = ZzxType.headline, modifier = Modifier.testTag("screen.teacherLogin"))
            Spacer(Modifier.height(Space.x5))
            // The field shows app.teacherEmail and writes every edit straight back to it. That
            // same value feeds the submit button's enabled check.
            ZzxTextField(
                value = app.teacherEmail,
                onValueChange = { app.teacherEmail = it },
                placeholder = "邮箱",
                modifier = Modifier.width(420.dp).testTag("teacher.login.email"),
                textStyle = ZzxType.titleSmall,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                requester = emailRequester,
            )
            Spacer(Modifier.height(Space.x5))
            // Input is masked, and the Go key launches the same loginTeacher call as the button.
            ZzxTextField(
                value = app.teacherPassword,
                onValueChange = { app.teacherPassword = it },
                placeholder = "密码",
                modifier = Modifier.width(420.dp).testTag("teacher.login.password"),
                textStyle = ZzxType.titleSmall,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { scope.launch { app.loginTeacher() } }),
                requester = passwordRequester,
            )
            Spacer(Modifier.height(Space.x5))
            // The button is enabled only when both fields are non-empty. For example, a filled
            // email with an empty password leaves it disabled.
            ZzxPrimaryButton(
                text = if (app.busy) "登录中…" else "进入中控台",
                onClick = { scope.launch { app.loginTeacher() } },
                modifier = Modifier.width(320.dp).bringIntoViewRequester(loginButtonRequester),
                enabled = app.teacherEmail.isNotEmpty() && app.teacherPassword.isNotEmpty(),
                loading = app.busy,
                testTag = "teacher.login.submit",
            )
            Spacer(Modifier.height(if (keyboardVisible) Space.x2 else Space.x10))
        }
        Row(
            modifier = Modifier.align(Alignment.TopStart).fillMaxWidth().padding(Space.x6),
            horizontalArrangement = Arrangement.Start,
        ) {
            // Going back only calls goRolePick. Nothing on this screen clears the typed email or
            // password first.
            TextButton(onClick = { app.goRolePick() }, modifier = Modifier.testTag("teacher.login.back")) { Text("返回") }
        }
    }
}
