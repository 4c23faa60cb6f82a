/*
 * Shared fixtures for the Robolectric tests. They provide a sample paper JSON, helpers that write
 * a local ETS100 root or start a StubServer and store its path or URL in AppSettings, a capture
 * for MediaStore inserts, and Compose rule helpers that click, type and wait by visible text. The
 * setup helpers must run before the app action that reads the setting or inserts the file.
 */
package com.alredex.fuckets100

import android.content.Context
import android.net.Uri
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/**
 * A getter, so each use asks ApplicationProvider for the current test's application.
 */
val context: Context get() = ApplicationProvider.getApplicationContext()

/**
 * Two sections. The <br> tag and the &amp; entity in the answers are what ReadTest expects the app
 * to turn into plain text.
 */
fun paperJson(title: String) =
    """{"title":"$title","sections":[
      {"title":"听后回答","category":"answer","type_name":"听后回答","questions":[{"order":1,"answers":["Hello <br>world"]},{"order":2,"answers":["Fine"]}]},
      {"title":"信息转述","category":"topic","type_name":"信息转述","questions":[{"order":1,"answers":["Tom &amp; Amy"]}]}]}"""

// A local ETS100 directory with the given papers, set as the app's ETS100 root.
fun makeEts100Root(vararg papers: String): File {
    val root = Files.createTempDirectory("ets100").toFile()
    // Paper i gets resource/paper<i>/content.json plus data/index<i>.json naming it, so two titles
    // give paper0, paper1, index0 and index1.
    papers.forEachIndexed { index, title ->
        File(root, "resource/paper$index").mkdirs()
        File(root, "resource/paper$index/content.json").writeText(paperJson(title))
        File(root, "data").mkdirs()
        File(root, "data/index$index.json").writeText("""{"resources":["paper$index"]}""")
    }
    // commit writes synchronously, so the root is already set when the next test step runs.
    AppSettings.prefs(context).edit().putString(AppSettings.ETS100_ROOT, root.path).commit()
    return root
}

// The stand-in server with one cloud account, one ETS100 account with one homework, set as the app's server.
fun startStubServer(config: String = ""): StubServer {
    val root = Files.createTempDirectory("stub").toFile()
    File(root, "users.properties").writeText("alice=secret\nalice.features=answer_share\n")
    File(root, "ets100.properties").writeText("13800000000=pass\n")
    File(root, "config.properties").writeText(config)
    File(root, "homework/13800000000/unit1").mkdirs()
    File(root, "homework/13800000000/unit1/content.json").writeText(paperJson("云端作业一"))
    // The default port 0 lets the system pick a free port, which url then reports.
    return StubServer(root).also {
        AppSettings.prefs(context).edit().putString(AppSettings.SERVER_URL, it.url).commit()
    }
}

// Captures what the first MediaStore insert into the given table is written with.
fun captureFirstInsert(table: Uri): ByteArrayOutputStream =
    ByteArrayOutputStream().also { shadowOf(context.contentResolver).registerOutputStream(Uri.withAppendedPath(table, "1"), it) }

/**
 * Fails unless exactly one node has this exact text. Waiting for idle lets recomposition settle
 * before the next lookup.
 */
fun AndroidComposeTestRule<*, *>.click(text: String) {
    onNodeWithText(text).performClick()
    waitForIdle()
}

/**
 * Targets the editable node whose text includes the label and replaces its whole content.
 */
fun AndroidComposeTestRule<*, *>.type(label: String, text: String) {
    onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
}

/**
 * Polls for up to 5000 ms for any node containing the text, and throws on timeout.
 */
fun AndroidComposeTestRule<*, *>.waitForText(text: String) =
    waitUntil(5000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

// The cloud mode screen, signed in through its web login with the stand-in's account.
fun AndroidComposeTestRule<*, *>.signInOnCloudScreen() {
    click("暂不绑定，先进入应用")
    onNodeWithContentDescription("设置").performClick()
    click("云端模式")
    click("使用讯飞企业登录（网页）")
    type("云账号", "alice")
    type("密码", "secret")
    click("登录")
    waitForText("已登录云账号：alice")
}

