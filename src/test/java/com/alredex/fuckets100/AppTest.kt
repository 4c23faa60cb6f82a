/*
 * UI tests that walk MainActivity under Robolectric from a fresh start. They check that onboarding
 * appears only on the first start and that skipping it opens the read screen. They check that
 * settings leads to the donate screen, where a long press saves a PNG through MediaStore and back
 * returns to settings. They also check that the two donate cards share a wide row evenly.
 */
package com.alredex.fuckets100

import android.provider.MediaStore
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.width
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso.pressBack
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun onboardingShowsOnFirstStartOnlyAndSkipEntersTheReadScreen() {
        // Creates a paper named "第一套" in the ETS100 root so the relaunched list has something to
        // show.
        makeEts100Root("第一套")
        rule.onNodeWithText("绑定云账号").assertExists()
        rule.click("暂不绑定，先进入应用")
        rule.onNodeWithText("本地").assertExists()
        // Relaunching checks that skipping onboarding is remembered across starts: the paper list
        // appears and onboarding does not.
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForIdle()
            rule.onNodeWithText("第一套").assertExists()
            rule.onNodeWithText("绑定云账号").assertDoesNotExist()
        }
    }

    @Test
    fun settingsOpensDonateWhoseLongPressedCodeIsSaved() {
        rule.click("暂不绑定，先进入应用")
        rule.onNodeWithContentDescription("设置").performClick()
        rule.click("捐赠")
        // Set up before the long press so the first image insert is captured.
        val saved = captureFirstInsert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        rule.onNodeWithContentDescription("微信 捐赠码").performTouchInput { longClick() }
        rule.waitForIdle()
        assertEquals("已保存到图片/e助手", ShadowToast.getTextOfLatestToast())
        // The first two bytes, 0x89 and 'P', are the start of the PNG signature.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte()), saved.toByteArray().copyOf(2))
        // Back from donate must land on settings, recognised by its cloud-mode button.
        pressBack()
        rule.waitForIdle()
        rule.onNodeWithText("云端模式").assertExists()
    }

    @Test
    @Config(qualifiers = "w1600dp-h900dp")
    fun donateCardsShareAWideRowEvenly() {
        rule.click("暂不绑定，先进入应用")
        rule.onNodeWithContentDescription("设置").performClick()
        rule.click("捐赠")
        val widths = listOf("微信", "支付宝").map { rule.onNodeWithContentDescription("$it 捐赠码").getBoundsInRoot().width }
        // Equal widths mean the row splits its space evenly between the two cards.
        assertEquals(widths[0], widths[1])
    }
}
