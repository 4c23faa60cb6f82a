/*
 * Robolectric tests of paper-source export. Each export test builds its input on disk, registers a
 * capture stream for the first Downloads insert, inspects, exports with that inspection, and then
 * reads the captured bytes as a zip to check the entry names. The UI test instead drives the
 * activity with a root path that does not exist, then checks the error dialog and the cloud export
 * entry point.
 */
package com.alredex.fuckets100

import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExportTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Reads entry names until nextEntry gives null. The set drops order and duplicates, so callers
     * can only check membership or compare an exact set.
     */
    private fun entries(zip: ByteArrayOutputStream) = ZipInputStream(ByteArrayInputStream(zip.toByteArray())).use { input ->
        generateSequence { input.nextEntry?.name }.toSet()
    }

    @Test
    fun localDirectoryExportHoldsDataResourcesAndMapping() = runBlocking {
        makeEts100Root("第一套", "第二套")
        // Registered before exporting, because the capture is bound to row 1 of Downloads and so
        // only catches the first insert.
        val zip = captureFirstInsert(MediaStore.Downloads.EXTERNAL_CONTENT_URI)
        val inspection = PaperSourceExporter.inspectLocalDirectory(context, ETS100FileReader.Mode.FILE)
        PaperSourceExporter.exportLocalDirectory(context, ETS100FileReader.Mode.FILE, inspection)
        val names = entries(zip)
        // makeEts100Root never writes file_mapping.txt, so its presence shows that the export
        // generated it. index1 and paper1 come from the second title.
        for (name in listOf("data/index1.json", "resource/paper0/content.json", "resource/paper1/content.json", "file_mapping.txt")) {
            assertTrue(names.toString(), name in names)
        }
    }

    @Test
    fun readScreenReportsAMissingLocalDirectoryAndOpensTheCloudExport() {
        AppSettings.prefs(context).edit().putString(AppSettings.ETS100_ROOT, "/nonexistent/ETS100").commit()
        rule.click("暂不绑定，先进入应用")
        rule.onNodeWithContentDescription("导出本地目录").performClick()
        rule.click("确认导出")
        rule.waitForText("未找到本地目录：/nonexistent/ETS100")
        rule.onNodeWithText("无法检查本地目录").assertExists()
        rule.click("关闭")
        rule.click("云端")
        rule.onNodeWithContentDescription("导出云端缓存").performClick()
        rule.onNodeWithText("导出云端缓存").assertExists()
    }

    @Test
    fun cloudCacheExportKeepsItsStructureAndAnEmptyCacheIsNotExported() = runBlocking {
        // Checked before any cache file exists: with no files and an empty list, the inspection
        // must be empty and not exportable.
        assertTrue(PaperSourceExporter.inspectCloudDirectoryExport(context, emptyList(), false).run { isEmpty && !canExport })
        val cached = File(PaperSourceExporter.cloudCacheDirectory(context), "abc/unit1.zip").apply { parentFile!!.mkdirs() }
        ZipOutputStream(cached.outputStream()).use { it.putNextEntry(ZipEntry("content.json")); it.write("{}".toByteArray()) }
        val zip = captureFirstInsert(MediaStore.Downloads.EXTERNAL_CONTENT_URI)
        val inspection = PaperSourceExporter.inspectCloudDirectoryExport(context, emptyList(), false)
        assertFalse(inspection.isEmpty)
        PaperSourceExporter.exportCloudDirectory(context, inspection)
        // An exact set. The cached zip is stored as a single entry under cloud_homework/ with its
        // relative path kept, and nothing else is added.
        assertEquals(setOf("cloud_homework/abc/unit1.zip"), entries(zip))
    }
}
