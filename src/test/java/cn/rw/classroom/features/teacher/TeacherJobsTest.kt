/*
 * Compose UI tests for the teacher side, run against the same StubServer: login, the home list,
 * the resume shortcut and the live console of assignment a1. openConsole logs in and opens a1
 * until its class code shows. The lesson helper reads the lesson state straight from the server
 * with a teacher cookie, so console actions are checked both on screen and on the server. Student
 * activity is simulated through stub calls, and passTime lets the console poller pick it up.
 */
package cn.rw.classroom.features.teacher

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import cn.rw.classroom.AppRule
import cn.rw.classroom.MainActivity
import cn.rw.classroom.StubServer
import cn.rw.classroom.app
import cn.rw.classroom.core.AppRoute
import cn.rw.classroom.exists
import cn.rw.classroom.loginTeacher
import cn.rw.classroom.passTime
import cn.rw.classroom.pointAt
import cn.rw.classroom.waitForTag
import cn.rw.classroom.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TeacherJobsTest {
    @get:Rule(order = 0) val stub = StubServer()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Before fun pointAtStub() { rule.pointAt(stub) }

    /**
     * Waits for the home entry before tapping it and for the console header before returning, so
     * callers start on a loaded console.
     */
    private fun AppRule.openConsole() {
        loginTeacher()
        waitForTag("teacher.home.assignment.a1")
        onNodeWithTag("teacher.home.assignment.a1").performClick()
        waitForText("码 SCI4B2")
    }

    /**
     * Bypasses the UI: the server's current lesson object for a1, fetched with a fresh teacher
     * session.
     */
    private fun lesson() = stub.call("GET", "api/classroom/progress?assignmentId=a1", cookie = stub.teacher()).second.getJSONObject("lesson")

    @Test fun loginNeedsBothFieldsAndTheRightPassword() {
        rule.onNodeWithTag("role.teacher").performClick()
        // Submit stays disabled until both email and password hold text.
        rule.onNodeWithTag("teacher.login.submit").assertIsNotEnabled()
        rule.onNodeWithTag("teacher.login.email").performTextReplacement("teacher@school.example")
        rule.onNodeWithTag("teacher.login.submit").assertIsNotEnabled()
        rule.onNodeWithTag("teacher.login.password").performTextReplacement("wrong")
        rule.onNodeWithTag("teacher.login.submit").assertIsEnabled().performClick()
        rule.waitForText("邮箱或密码不正确")
        // A failed login leaves the route on the login screen.
        assertEquals(AppRoute.TEACHER_LOGIN, rule.app.route)
        rule.onNodeWithText("知道了").performClick()
        rule.onNodeWithTag("teacher.login.password").performTextReplacement("teach123")
        rule.onNodeWithTag("teacher.login.submit").performClick()
        rule.waitForText("王老师 · 示例实验小学")
    }

    @Test fun homeListsClassroomsResumesAndLogsOut() {
        rule.loginTeacher()
        rule.waitForText("四年级二班 · SCI4B2")
        rule.onNodeWithText("五年级一班 · SCI5A1").assertIsDisplayed()
        // There is no resume entry on a first login; it appears only after a console was opened
        // and the teacher logged in again.
        assertTrue(!rule.exists("继续上次课"))
        rule.onNodeWithTag("teacher.home.assignment.a1").performClick()
        rule.waitForText("码 SCI4B2")
        rule.onNodeWithTag("teacher.console.back").performClick()
        rule.onNodeWithTag("teacher.home.logout").performClick()
        rule.waitForTag("screen.rolePick")
        rule.loginTeacher()
        rule.waitForTag("teacher.home.resume")
        rule.onNodeWithTag("teacher.home.resume").performClick()
        rule.waitForText("码 SCI4B2")
        // Resuming opens the last assignment, a1.
        assertEquals("a1", rule.app.activeTeacherAssignmentId)
    }

    @Test fun teacherWithoutClassroomsSeesTheEmptyItemAndReloads() {
        rule.loginTeacher("new@school.example", "new12345")
        rule.waitForTag("teacher.home.empty")
        val before = rule.app.freshness.lastSuccessAt!!
        // Sleeps so that a later reload gets a strictly larger success timestamp than the first
        // load.
        Thread.sleep(5)
        rule.onNodeWithText("重新加载").performClick()
        rule.waitUntil(10_000) { rule.app.freshness.lastSuccessAt!! > before }
        rule.onNodeWithTag("teacher.home.empty").assertIsDisplayed()
        // The empty list is a success, not an error.
        assertNull(rule.app.errorMessage)
    }

    @Test fun consoleShowsMatrixSummaryCastUrlAndRefreshes() {
        rule.openConsole()
        rule.onNodeWithText("四年级二班").assertIsDisplayed()
        rule.onNodeWithText("让纸桥承重更多").assertIsDisplayed()
        // With nothing submitted, the summary counts 0 closed, 5 in progress and 0 to redo, and
        // five cells show the empty marker.
        rule.onNodeWithText("闭环 0").assertIsDisplayed()
        rule.onNodeWithText("进行中 5").assertIsDisplayed()
        rule.onNodeWithText("待重做 0").assertIsDisplayed()
        // The cast URL is built from the stub's base URL.
        assertTrue(rule.exists("投屏 ${stub.url}/cast/"))
        listOf("张小明", "李华", "王芳").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        assertEquals(5, rule.onAllNodesWithText("○").fetchSemanticsNodes().size)

        stub.studentSubmits("张小明", "question", "纸桥能承重多少？")
        // Gives the console poller time to fetch the new submission, which turns a cell into the
        // filled marker.
        rule.passTime(5)
        rule.waitForText("●")
        rule.onNodeWithTag("teacher.console.back").performClick()
        rule.waitForTag("screen.teacherHome")
        // Leaving the console stops its poller and sets it to null.
        assertNull(rule.app.consolePoller)
    }

    @Test fun consoleActionsReachTheServer() {
        // The submission is in place before the console opens, so the first row has work to praise
        // and send back.
        stub.studentSubmits("张小明", "question", "纸桥能承重多少？")
        rule.openConsole()
        // 表扬 → 小星星 / 贴纸
        rule.onAllNodesWithText("表扬")[0].performClick()
        rule.onNodeWithText("小星星表扬").performClick()
        rule.waitUntil(10_000) { rule.app.console?.praises?.size == 1 }
        rule.onAllNodesWithText("表扬")[0].performClick()
        rule.onNodeWithText("贴纸表扬").performClick()
        // The later praise is listed first: sticker, then star.
        rule.waitUntil(10_000) { rule.app.console?.praises?.map { it.kind } == listOf("sticker", "star") }
        // 打回重做: stage chip + reason chip → 确认打回
        rule.onAllNodesWithText("表扬")[0].performClick()
        // onLast picks the stage chip in the dialog, not an earlier node with the same text.
        rule.onAllNodesWithText("提问").onLast().performClick()
        rule.onNodeWithText("再想想为什么").performClick()
        rule.onNodeWithText("确认打回").performClick()
        rule.waitForText("待重做 1")
        // The send-back raises the redo count to 1 and marks the cell with "!".
        rule.waitForText("!")
        // 催交
        rule.onNodeWithText("催交").performClick()
        rule.waitUntil(10_000) { rule.app.console?.lesson?.nudgeCount == 1 }
        // 下课关屏 / 重新开屏
        rule.onNodeWithText("下课关屏").performClick()
        rule.waitForText("重新开屏")
        assertNotNull(rule.app.console!!.lesson.closedAt)
        rule.onNodeWithText("重新开屏").performClick()
        rule.waitForText("下课关屏")
        // Reopening clears closedAt on the server as well.
        assertTrue(lesson().isNull("closedAt"))
        // minutes − / + within 0..40, then the board menu
        repeat(32) { rule.onNodeWithText("+").performClick() }
        rule.onNodeWithText("倒计时 40 分").assertIsDisplayed()
        rule.onNodeWithText("−").performClick()
        rule.onNodeWithText("环节牌").performClick()
        rule.onNodeWithText("黑板显示倒计时 39 分").performClick()
        rule.waitUntil(10_000) { rule.app.console?.lesson?.currentStageKey == "countdown:timer" }
        // The board countdown sends the 39 minutes to the server.
        assertEquals(39, lesson().getInt("countdownMinutes"))
        rule.onNodeWithText("环节牌").performClick()
        rule.onNodeWithText("环节牌：方案").performClick()
        rule.waitUntil(10_000) { rule.app.console?.lesson?.currentStageKey == "stage:plan" }
        rule.onNodeWithText("环节牌").performClick()
        rule.onNodeWithText("黑板回到待机屏").performClick()
        rule.waitUntil(10_000) { rule.app.console?.lesson?.currentStageKey == "board:blank" }
        // From 39, 39 presses reach 0 and the two extra presses stay clamped at 0.
        repeat(41) { rule.onNodeWithText("−").performClick() }
        rule.onNodeWithText("倒计时 0 分").assertIsDisplayed()

        // The same builder goes to the student login and to the pulse call.
        val cookie = StringBuilder()
        stub.call("POST", "api/classroom/student-login", mapOf("inviteCode" to "SCI4B2", "name" to "张小明"), cookie)
        val pulse = stub.call("GET", "api/classroom/student-pulse?assignmentId=a1", cookie = cookie).second
        // The pulse reports the reset reason, both praises, and the nudge count of 1.
        assertEquals("再想想为什么", pulse.getJSONArray("resets").getJSONObject(0).getString("reason"))
        assertEquals(2, pulse.getJSONArray("praises").length())
        assertEquals(1, lesson().getInt("nudgeCount"))
    }
}
