/*
 * Robolectric UI tests of the read screen: one on a local paper and one on cloud homework served
 * by StubServer. The server starts in a field initializer, so each test instance gets its own
 * server and points the app's server setting at it. stop shuts it down after each test.
 */
package com.alredex.fuckets100

import android.content.ClipboardManager
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReadTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val server = startStubServer()

    @After
    fun stop() = server.stop()

    @Test
    fun localPaperIsShownCopiedAndExportedAsImageOnlyAfterSignIn() {
        makeEts100Root("第一套")
        rule.click("暂不绑定，先进入应用")
        rule.waitForText("第一套")
        rule.click("第一套")
        // Derived from paperJson. "Hello <br>world" shows as "Hello world" and "Tom &amp; Amy" as
        // "Tom & Amy". Each section title is followed by its numbered answers, and a fixed closing
        // line ends the text.
        val text = "第一套\n\n听后回答\n\nQ1. Hello world\nQ2. Fine\n\n信息转述\n\nQ1. Tom & Amy\n\ne助手守护你的答案喵~"
        rule.onNodeWithText(text).assertExists()
        rule.click("复制文本")
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        assertEquals(text, clipboard.primaryClip!!.getItemAt(0).text.toString())
        rule.click("导出图片")
        assertEquals("请先登录云账号", ShadowToast.getTextOfLatestToast())
        runBlocking { rule.activity.accountManager.signIn("alice", "secret") }
        rule.waitForIdle()
        rule.waitForText("第一套")
        rule.click("第一套")
        // Registered only after the refused attempt, so the first Images insert it catches is the
        // signed-in export. Its first two bytes must match the start of the PNG signature.
        val image = captureFirstInsert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        rule.click("导出图片")
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte()), image.toByteArray().copyOf(2))
    }

    @Test
    fun cloudHomeworkIsDownloadedAndItsSourcesExported() {
        runBlocking {
            rule.activity.accountManager.signIn("alice", "secret")
            rule.activity.accountManager.bindEts100("13800000000", "pass")
        }
        // Scrolls the button into view before clicking, since it may lie below the visible area.
        rule.onNodeWithText("完成设置，进入 e助手").performScrollTo().performClick()
        rule.click("云端")
        rule.waitForText("云端作业一")
        rule.click("云端作业一")
        val zip = captureFirstInsert(MediaStore.Downloads.EXTERNAL_CONTENT_URI)
        rule.click("导出源文件")
        rule.waitForText("已保存到 下载/e助手/")
        val names = ZipInputStream(ByteArrayInputStream(zip.toByteArray())).use { input ->
            generateSequence { input.nextEntry?.name }.toList()
        }
        // Matched by suffix, because only the name of the served unit1 homework is fixed here.
        assertTrue(names.toString(), names.any { it.endsWith("unit1.zip") })
    }
}
