/*
 * Compose UI tests that drive the student side of the app, end to end, against the in-process
 * StubServer. Each test taps tagged nodes, waits for text coming from the server, then checks the
 * app's state through rule.app and the server's state through direct stub.call requests. The rule
 * order starts the stub before MainActivity is launched, and pointAtStub aims the app at it before
 * each test body. Time-driven behaviour such as pulses is moved forward with passTime, and
 * stub.pause/resume hold a request in flight.
 */
package cn.rw.classroom.features.student

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import cn.rw.classroom.MainActivity
import cn.rw.classroom.StubServer
import cn.rw.classroom.app
import cn.rw.classroom.core.AppRoute
import cn.rw.classroom.core.applyScannedCode
import cn.rw.classroom.core.fetchRoster
import cn.rw.classroom.exists
import cn.rw.classroom.openBoard
import cn.rw.classroom.openRoster
import cn.rw.classroom.passTime
import cn.rw.classroom.pointAt
import cn.rw.classroom.waitForTag
import cn.rw.classroom.waitForText
import java.io.ByteArrayInputStream
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class StudentJobsTest {
    /**
     * Order 0 makes the stub the outer rule, so it is running before the activity starts and stops
     * after the activity ends.
     */
    @get:Rule(order = 0) val stub = StubServer()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Before fun pointAtStub() { rule.pointAt(stub) }

    /**
     * Closes the error dialog by its button text, so the next step starts with no dialog open.
     */
    private fun dismissError() = rule.onNodeWithText("知道了").performClick()

    @Test fun classCodeOpensRosterAndIsKept() {
        rule.onNodeWithTag("role.student").performClick()
        // With an empty code the next button is disabled; any non-empty text enables it, and the
        // server decides whether the class exists.
        rule.onNodeWithTag("student.entry.next").assertIsNotEnabled()
        rule.onNodeWithTag("student.entry.code").performTextReplacement("nope")
        rule.onNodeWithTag("student.entry.next").assertIsEnabled().performClick()
        rule.waitForText("没有找到这个班级码")
        dismissError()
        rule.onNodeWithTag("student.entry.code").performTextReplacement("sci4b2")
        // Typed input is upper-cased in the field itself.
        rule.onNodeWithTag("student.entry.code").assertTextContains("SCI4B2")
        rule.onNodeWithTag("student.entry.next").performClick()
        rule.waitForText("四年级二班 · SCI4B2")
        rule.onNodeWithText("返回").performClick()
        // Going back shows the code remembered in DraftStore.lastInviteCode.
        rule.onNodeWithText("记得上次：SCI4B2").assertIsDisplayed()
        assertEquals("SCI4B2", rule.app.drafts.lastInviteCode)
    }

    @Test fun scanOpensScannerAndAScannedCodeOpensTheRoster() {
        rule.onNodeWithTag("role.student").performClick()
        rule.onNodeWithTag("student.entry.scan").performClick()
        rule.onNodeWithTag("student.scanner").assertIsDisplayed()
        rule.onNodeWithText("需要相机权限").assertIsDisplayed()
        // Scan asks for the camera permission only; Robolectric does not grant it, so the scanner
        // shows its permission notice.
        assertEquals(Manifest.permission.CAMERA, shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.single())
        rule.onNodeWithTag("student.scanner.cancel").performClick()
        rule.waitForIdle()
        assertFalse(rule.exists("需要相机权限"))
        // What the analyzer hands on (onResult): a scanned URL through applyScannedCode and fetchRoster.
        rule.runOnIdle {
            // Runs in the app's own scope: the scanned code has to be applied before fetchRoster
            // reads it.
            rule.app.scope.launch {
                // The invite parameter yields SCI4B2; from=poster is ignored.
                rule.app.applyScannedCode("https://classroom.example/join?invite=sci4b2&from=poster")
                rule.app.fetchRoster()
            }
        }
        rule.waitForText("四年级二班 · SCI4B2")
    }

    /** 王芳 needs a password: her card opens the password row, where [password] is typed. */
    private fun typeWangFangPassword(password: String) {
        // A name that needs a password opens the password row instead of logging in; an error
        // dialog comes up with it and is closed before typing.
        rule.onNodeWithTag("student.roster.王芳").performClick()
        rule.waitForTag("student.roster.password")
        dismissError()
        rule.onNodeWithTag("student.roster.password").performTextReplacement(password)
    }

    @Test fun loginByNamePasswordAndNoAssignment() {
        rule.openRoster()
        // A wrong password keeps the student on the roster with the server's error.
        typeWangFangPassword("0000")
        rule.onNodeWithTag("student.roster.confirm").performClick()
        rule.waitForText("密码不对")
        dismissError()
        // The wrong card: 王芳's password is not sent for 张小明, who needs none.
        rule.onNodeWithTag("student.roster.张小明").performClick()
        // A student without a password goes straight to the board and is s1.
        rule.waitForTag("student.board.editor")
        assertEquals("s1", rule.app.studentId)
        rule.onNodeWithTag("student.board.logout").performClick()
        rule.waitForTag("student.entry.code")

        // The remembered code is still in the field, so next is tapped without typing.
        rule.onNodeWithTag("student.entry.next").performClick()
        rule.waitForTag("student.roster.王芳")
        typeWangFangPassword("1234")
        // A second tap on the same name keeps its password (as 确认进入 does).
        rule.onNodeWithTag("student.roster.王芳").performClick()
        rule.waitForTag("student.board.editor")
        rule.onNodeWithTag("screen.studentBoard").assertIsDisplayed()
        assertTrue(rule.exists("让纸桥承重更多"))
        assertEquals("s3", rule.app.studentId)

        rule.onNodeWithTag("student.board.logout").performClick()
        rule.waitForTag("student.entry.code")
        // In a class whose assignment is not published yet, login shows a notice and the route
        // stays on the roster.
        rule.onNodeWithTag("student.entry.code").performTextReplacement("SCI5A1")
        rule.onNodeWithTag("student.entry.next").performClick()
        rule.waitForTag("student.roster.陈晨")
        rule.onNodeWithTag("student.roster.陈晨").performClick()
        rule.waitForText("老师还没发布今天的任务")
        assertEquals(AppRoute.STUDENT_ROSTER, rule.app.route)
    }

    @Test fun registerANameNotOnTheRoster() {
        rule.openRoster()
        rule.onNodeWithText("没有我的名字？让老师添加").performClick()
        // Submitting the empty form fails with the name prompt; the form is then opened again.
        rule.onNodeWithText("提交申请").performClick()
        rule.waitForText("请填写姓名")
        dismissError()
        rule.onNodeWithText("没有我的名字？让老师添加").performClick()
        // The form's two text fields, in order on screen.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("赵新")
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("xin1")
        rule.onNodeWithText("提交申请").performClick()
        // A successful request logs the new student straight in to the board.
        rule.waitForTag("student.board.editor")
        // Reads the roster from the server, not the screen, to confirm that the new name was
        // stored.
        val (_, roster) = stub.call("POST", "api/classroom/roster", mapOf("inviteCode" to "SCI4B2"))
        assertTrue(roster.toString().contains("赵新"))
    }

    @Test fun boardWritesKeepsDraftAddsPhotosAndSubmits() {
        rule.openBoard()
        rule.onNodeWithText("你想弄明白什么？写下一个能用实验回答的问题。").assertIsDisplayed()
        rule.onNodeWithTag("student.board.editor").performTextReplacement("纸折成什么形状最结实？")
        // A later stage is locked; coming back restores the draft.
        rule.onNodeWithText("方案").performClick()
        // A stage after the current one is locked, so its editor is disabled.
        rule.onNodeWithTag("student.board.editor").assertIsNotEnabled()
        rule.onNodeWithText("提问").performClick()
        rule.onNodeWithTag("student.board.editor").assertTextContains("纸折成什么形状最结实？")
        // The typed text is kept on disk under (s1, a1, question), not only in the UI.
        assertEquals("纸折成什么形状最结实？", rule.app.drafts.load("s1", "a1", "question"))

        // Gallery: GetContent's result.
        val uri = Uri.parse("content://photos/1")
        // Lets the content resolver open the picked URI when the app reads the photo.
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        rule.onNodeWithText("相册").performClick()
        val shadow = shadowOf(rule.activity)
        // Takes the intent the gallery launcher started; receiveResult then delivers the result to
        // that launcher.
        val gallery = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.action)
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForText("已选照片")

        // Camera: TakePicturePreview's result, with the permission granted.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        rule.onNodeWithText("拍照").performClick()
        val camera = shadow.nextStartedActivityForResult
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.action)
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("data", bitmap))
        rule.waitForText("已选照片")

        // While the submit is on its way, another stage is picked and given a photo of its own.
        stub.pause()
        rule.onNodeWithTag("student.board.submit").performClick()
        rule.onNodeWithText("方案").performClick()
        rule.onNodeWithText("相册").performClick()
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForText("已选照片")
        stub.resume()
        rule.waitUntil(10_000) { rule.app.board?.stages?.first()?.done == true }
        // The XP from the submit reply drives the celebration: 15 is shown as "+15 探究能量".
        assertEquals(15, rule.app.celebrateXP)
        rule.waitForText("太棒了！")
        rule.waitForText("+15 探究能量")
        // The submitted stage holds exactly one media URL; the photo picked for the plan stage
        // during the submit is not added to it.
        assertEquals(1, rule.app.board!!.stages.first().mediaUrls.size)
        // One stage done out of six.
        rule.waitForText("已完成 1/6")
        // The submit's end leaves the stage picked meanwhile, and its photo, alone.
        assertTrue(rule.exists("已选照片"))
    }

    @Test fun failedSubmitKeepsTheDraftAndShowsTheError() {
        rule.openBoard()
        val teacher = stub.teacher()
        // The teacher closes the lesson first, so the submit is refused with the class-over
        // message.
        stub.call("POST", "api/classroom/cast-close", mapOf("assignmentId" to "a1", "action" to "close"), teacher)
        rule.onNodeWithTag("student.board.editor").performTextReplacement("下课前写的")
        rule.onNodeWithTag("student.board.submit").performClick()
        rule.waitForText("已经下课")
        dismissError()
        // Time moves on after the error, and the editor and the stored draft still hold the text.
        rule.passTime(1)
        rule.onNodeWithTag("student.board.editor").assertTextContains("下课前写的")
        assertEquals("下课前写的", rule.app.drafts.load("s1", "a1", "question"))
    }

    /**
     * A portrait screen qualifier, which switches the board to stage chips; the draft still
     * survives switching stages.
     */
    @Config(qualifiers = "w800dp-h1280dp-port-mdpi")
    @Test fun portraitBoardUsesStageChips() {
        rule.openBoard()
        rule.onNodeWithTag("student.board.editor").performTextReplacement("竖屏草稿")
        rule.onNodeWithText("证据").performClick()
        rule.onNodeWithText("记录你看到和测到的，拍下实验过程。").assertIsDisplayed()
        rule.onNodeWithText("提问").performClick()
        rule.onNodeWithTag("student.board.editor").assertTextContains("竖屏草稿")
    }

    @Test fun refreshReloadsAndLogoutReturnsToCodeScreen() {
        rule.openBoard()
        val teacher = stub.teacher()
        // A praise given after the board loaded appears only after the manual refresh.
        stub.call("POST", "api/classroom/praise", mapOf("assignmentId" to "a1", "studentId" to "s1", "kind" to "sticker"), teacher)
        rule.onNodeWithText("刷新").performClick()
        rule.waitForText("贴纸表扬")
        rule.onNodeWithTag("student.board.logout").performClick()
        rule.waitForTag("screen.studentEntry")
        // Logout clears the student id and the board in the app.
        assertNull(rule.app.studentId)
        assertNull(rule.app.board)
        assertEquals(401, stub.call("GET", "api/classroom/student-home").first)
    }

    @Test fun pulseReloadsOnPraiseAndSendBackAndShowsFreshness() {
        rule.openBoard()
        rule.waitForText("数据更新于")
        val teacher = stub.teacher()
        val praise = mapOf("assignmentId" to "a1", "studentId" to "s1", "kind" to "star")
        stub.call("POST", "api/classroom/praise", praise, teacher)
        // Moves past a pulse interval; the first pulse only records a baseline, so the praise
        // before it brings no toast.
        rule.passTime(8)
        rule.waitUntil { rule.app.pulsePrimed }
        assertNull("the first pulse only records a baseline", rule.app.toastMessage)

        // A praise after the baseline is noticed by the next pulse, which reloads the board and
        // shows a toast.
        stub.call("POST", "api/classroom/praise", praise, teacher)
        rule.passTime(8)
        rule.waitUntil(10_000) { rule.app.board?.praises?.size == 2 }
        rule.waitForText("收到老师的表扬！")

        rule.onNodeWithTag("student.board.editor").performTextReplacement("我的问题")
        rule.onNodeWithTag("student.board.submit").performClick()
        rule.waitUntil(10_000) { rule.app.board?.stages?.first()?.done == true }
        val reset = mapOf("assignmentId" to "a1", "studentId" to "s1", "stageKey" to "question", "reason" to "写具体一点")
        // A teacher's send-back with a reason reaches the board through the next pulse.
        stub.call("POST", "api/classroom/reset", reset, teacher)
        rule.passTime(8)
        rule.waitForText("老师请你重做某一环，看红点提示")
        rule.waitForText("老师说：写具体一点")

        // Once the server is gone, the next pulse fails and the freshness bar shows offline with a
        // retry.
        stub.after() // the server goes away
        rule.passTime(8)
        rule.waitForText("网络已断开")
        rule.onNodeWithTag("freshness.retry").assertIsDisplayed()
    }

    @Test fun deleteStudentAccountReturnsToRolePicker() {
        rule.openBoard()
        rule.onNodeWithTag("student.board.support").performClick()
        rule.waitForTag("support.deleteStudent")
        // The button is scrolled into view before the click.
        rule.onNodeWithTag("support.deleteStudent").performScrollTo().performClick()
        rule.onNodeWithText("确认注销").performClick()
        rule.waitForTag("screen.rolePick")
        rule.waitForText("学生账号已注销")
        val (_, roster) = stub.call("POST", "api/classroom/roster", mapOf("inviteCode" to "SCI4B2"))
        // The server roster no longer lists the deleted student.
        assertFalse(roster.toString().contains("张小明"))
    }
}
