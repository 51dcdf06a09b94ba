package cn.rw.classroom

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsRolePickerAndBothRolesOpenTheirScreens() {
        listOf("做中学", "我是学生", "我是老师", "技术支持").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        rule.onNodeWithTag("role.student").performClick()
        rule.onNodeWithTag("screen.studentEntry").assertIsDisplayed()
        rule.onNodeWithTag("student.entry.back").performClick()
        rule.onNodeWithTag("role.teacher").performClick()
        rule.onNodeWithTag("screen.teacherLogin").assertIsDisplayed()
    }
}
