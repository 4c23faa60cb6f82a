/*
 * Drives the cloud account through a running MainActivity under Robolectric. It checks feature
 * gating by sign-in and remote config, the round trip of exported login info through the
 * clipboard, and binding an ETS100 account through the card. Each test gets a new activity and a
 * stub server started when the test class is built and stopped after the test. The first test
 * replaces that server with one that serves a different config, which is why the field is a var.
 */
package com.alredex.fuckets100

import android.content.ClipboardManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A var so the first test can swap servers; stop() then stops whichever one is current.
     */
    private var server = startStubServer()

    @After
    fun stop() = server.stop()

    @Test
    fun answerShareNeedsSignInWithTheRightPasswordAndTheRemoteConfig() = runBlocking {
        val manager = rule.activity.accountManager
        // isFeatureAvailable gives a pair of availability and reason, with the reason null when
        // available.
        assertEquals(false to "请先登录云账号", manager.isFeatureAvailable("answer_share"))
        // A wrong password must fail with the server's message before the right one succeeds.
        assertEquals("账号或密码错误", manager.signIn("alice", "wrong").exceptionOrNull()?.message)
        assertTrue(manager.signIn("alice", "secret").isSuccess)
        assertEquals(true to null, manager.isFeatureAvailable("answer_share"))
        server.stop()
        // The new config turns answer_share off and supplies its message. The message key becomes
        // the reason returned once the config is refreshed.
        server = startStubServer("answer_share=false\nanswer_share.message=分享已关闭\n")
        manager.refreshRemoteConfig()
        assertEquals(false to "分享已关闭", manager.isFeatureAvailable("answer_share"))
    }

    @Test
    fun exportedLoginInfoSignsTheSameAccountInAgainAndBrokenTextIsRefused() {
        rule.signInOnCloudScreen()
        rule.click("导出登录信息（复制到剪贴板）")
        rule.onNodeWithText("导出成功").assertExists()
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        // The export puts the login info as the first clipboard item; it is read back here to
        // import later.
        val loginInfo = clipboard!!.primaryClip!!.getItemAt(0).text.toString()
        rule.click("知道了")
        rule.click("退出登录")
        rule.onNodeWithText("已登录云账号：alice").assertDoesNotExist()
        rule.click("导入登录信息")
        // Text that is not login info must be refused while the user is still signed out.
        rule.type("粘贴导出的登录信息", "not login info")
        rule.click("导入")
        rule.waitForText("不是有效的登录信息")
        rule.type("粘贴导出的登录信息", loginInfo)
        rule.click("导入")
        rule.waitForText("已登录云账号：alice")
    }

    @Test
    fun bindingCardBindsTheEts100AccountAndRefusesAnEmptyPassword() {
        rule.signInOnCloudScreen()
        // Only the account is typed, so the first bind must fail with the missing-password
        // message.
        rule.type("e听说手机号 / 账号", "13800000000")
        rule.onNodeWithText("使用讯飞登录并绑定").performScrollTo().performClick()
        rule.waitForText("请输入e听说账号和密码")
        rule.type("e听说密码", "pass")
        rule.onNodeWithText("使用讯飞登录并绑定").performScrollTo().performClick()
        rule.waitForText("已绑定 e听说账号：13800000000")
        // Checks the manager's session as well as the card text, so the bind is stored and not
        // just shown.
        assertEquals("13800000000", rule.activity.accountManager.session?.boundAccount)
    }
}
