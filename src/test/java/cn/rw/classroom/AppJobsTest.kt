package cn.rw.classroom

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import cn.rw.classroom.core.ApiEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Server setting, support sheet and background polling. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    @get:Rule(order = 0) val stub = StubServer()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun openServerDialog() {
        rule.onNodeWithTag("role.title").performTouchInput { longClick() }
        rule.onNodeWithText("服务器设置").assertIsDisplayed()
    }

    @Test fun serverSettingSavesPresetOrCustomUrlAndRestoresIt() {
        ApiEnvironment.reset(rule.activity)
        openServerDialog()
        rule.onNodeWithText("本机模拟器").performClick()
        assertEquals("http://10.0.2.2:3847", ApiEnvironment.baseUrl)
        assertFalse(rule.exists("服务器设置"))

        openServerDialog()
        rule.onNodeWithTag("server.custom").performTextReplacement("ftp://127.0.0.1/")
        rule.onNodeWithTag("server.save").performClick()
        rule.onNodeWithText("服务器设置").assertIsDisplayed()
        assertEquals("http://10.0.2.2:3847", ApiEnvironment.baseUrl)
        rule.onNodeWithTag("server.custom").performTextReplacement(stub.url + "/")
        rule.onNodeWithTag("server.save").performClick()
        assertFalse(rule.exists("服务器设置"))
        assertEquals(stub.url, ApiEnvironment.baseUrl)

        rule.activityRule.scenario.recreate()
        val saved = rule.activity.getSharedPreferences("zzx.api", Context.MODE_PRIVATE).getString("baseURL", null)
        assertEquals(stub.url, saved)
        assertEquals(stub.url, ApiEnvironment.baseUrl)
        rule.openRoster()
        rule.onNodeWithText("四年级二班 · SCI4B2").assertIsDisplayed()
    }

    @Test fun supportSheetShowsContactsLinksVersionAndCloses() {
        rule.pointAt(stub)
        rule.onNodeWithTag("role.support").performClick()
        rule.waitForText("关于与客服")
        rule.onNodeWithContentDescription("客服微信二维码").performScrollTo().assertIsDisplayed()
        assertFalse(rule.exists("注销学生账号"))
        val shadowApp = shadowOf(rule.activity.application)
        rule.onNodeWithText("拨打客服电话").performScrollTo().performClick()
        shadowApp.nextStartedActivity.let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel", it.data!!.scheme) }
        rule.onNodeWithText("查看隐私政策").performScrollTo().performClick()
        shadowApp.nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://classroom.example/legal/privacy", it.dataString) }
        rule.onNodeWithText("当前版本 1.0.1").performScrollTo().assertIsDisplayed()
        rule.onNodeWithText("关闭").performScrollTo().performClick()
        rule.waitUntil { !rule.exists("关于与客服") }
        assertFalse(rule.app.showSupport)

        rule.loginTeacher()
        rule.waitForTag("teacher.home.support")
        rule.onNodeWithTag("teacher.home.support").performClick()
        rule.waitForText("关于与客服")
    }

    @Test fun backgroundStopsPollingAndForegroundRestartsIt() {
        rule.pointAt(stub)
        val scenario = rule.activityRule.scenario
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertNull(rule.app.studentPoller)
        assertNull(rule.app.consolePoller)

        rule.openBoard()
        assertTrue(rule.app.studentPoller!!.running)
        scenario.moveToState(Lifecycle.State.CREATED)
        assertNull(rule.app.studentPoller)
        val teacher = stub.teacher()
        stub.call("POST", "api/classroom/praise", mapOf("assignmentId" to "a1", "studentId" to "s1", "kind" to "star"), teacher)
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(rule.app.studentPoller!!.running)
        rule.waitUntil(10_000) { rule.app.board?.praises?.size == 1 }

        rule.runOnIdle { rule.app.goRolePick() }
        rule.loginTeacher()
        rule.waitForTag("teacher.home.assignment.a1")
        rule.onNodeWithTag("teacher.home.assignment.a1").performClick()
        rule.waitForText("码 SCI4B2")
        assertTrue(rule.app.consolePoller!!.running)
        scenario.moveToState(Lifecycle.State.CREATED)
        assertNull(rule.app.consolePoller)
        stub.call("POST", "api/classroom/nudge", mapOf("assignmentId" to "a1"), teacher)
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(rule.app.consolePoller!!.running)
        rule.waitUntil(10_000) { rule.app.console?.lesson?.nudgeCount == 1 }
    }
}
