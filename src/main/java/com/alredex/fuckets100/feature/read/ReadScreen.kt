/*
 * Lists the papers of the local ETS100 directory or of the cloud homework, shows the chosen
 * paper's answers and exports them as an image, as text or as their source files. The top bar
 * opens the whole directory export of the current source and the settings.
 */
package com.alredex.fuckets100.feature.read

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.FolderZip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.alredex.fuckets100.ETS100AnswerReader
import com.alredex.fuckets100.ETS100FileReader
import com.alredex.fuckets100.FeAccountManager
import com.alredex.fuckets100.PaperSourceExporter
import com.alredex.fuckets100.core.designsystem.ExpressiveScaffold
import com.alredex.fuckets100.core.designsystem.TonalCard
import com.alredex.fuckets100.core.designsystem.expressiveTopAppBarColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Switches between a paper list and one paper's detail through selected, and between the local and
 * cloud sources through cloud. The effect below reloads papers whenever the source or the session
 * changes. message is shared by both views for load errors and export results.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReadScreen(manager: FeAccountManager, onOpenSettings: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // false means the local directory. It is the default and a key of the loading effect.
    var cloud by remember { mutableStateOf(false) }
    var papers by remember { mutableStateOf(emptyList<ETS100AnswerReader.Paper>()) }
    var message by remember { mutableStateOf<String?>(null) }
    // null shows the list. A paper shows its detail, and its title replaces the app name in the
    // top bar.
    var selected by remember { mutableStateOf<ETS100AnswerReader.Paper?>(null) }
    var showDirectoryExport by remember { mutableStateOf(false) }

    // Restarting on either key cancels the previous load. Selection and message are cleared first
    // so a new source never shows a stale paper or error.
    LaunchedEffect(cloud, manager.session) {
        selected = null
        message = null
        manager.refreshRemoteConfig()
        runCatching {
            if (cloud) {
                // Cloud papers are downloaded through the manager first and parsed on the IO
                // dispatcher. The local directory is read directly in FILE mode.
                val source = manager.downloadCloudHomework()
                withContext(Dispatchers.IO) { ETS100AnswerReader.readCloud(context, source) }
            } else {
                withContext(Dispatchers.IO) { ETS100AnswerReader.readLocal(context, ETS100FileReader.Mode.FILE) }
            }
        }.onSuccess {
            // An empty result is a success here, so the list clears and "没有找到试卷" explains why.
            papers = it
            if (it.isEmpty()) message = "没有找到试卷"
        }.onFailure {
            // On failure the old list is dropped so papers from the previous source are not left
            // on screen.
            papers = emptyList()
            message = it.message ?: "读取失败"
        }
    }

    // Enabled only while a paper is open, so back returns to the list instead of leaving the
    // screen.
    BackHandler(enabled = selected != null) { selected = null }

    ExpressiveScaffold(
        topBar = {
            TopAppBar(
                title = { Text(selected?.title ?: "e助手") },
                actions = {
                    IconButton(onClick = { showDirectoryExport = true }) {
                        // The description follows the source, matching the export host chosen at
                        // the bottom.
                        Icon(Icons.Outlined.FolderZip, contentDescription = if (cloud) "导出云端缓存" else "导出本地目录")
                    }
                    IconButton(onClick = onOpenSettings) { Icon(Icons.Default.Settings, contentDescription = "设置") }
                },
                colors = expressiveTopAppBarColors(),
            )
        },
    ) { padding ->
        val paper = selected
        if (paper == null) {
            Column(Modifier.padding(padding).padding(horizontal = 16.dp).fillMaxSize()) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(selected = !cloud, onClick = { cloud = false }, label = { Text("本地") })
                    FilterChip(selected = cloud, onClick = { cloud = true }, label = { Text("云端") })
                }
                // Shown above the list while the manager reports a cloud download in progress.
                if (manager.isDownloadInProgress) Text("正在下载云端作业…")
                message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(papers) { item ->
                        TonalCard(Modifier.fillMaxWidth().clickable { selected = item; message = null }) {
                            Text(item.title, Modifier.padding(16.dp), style = MaterialTheme.typography.titleMedium)
                        }
                    }
                }
            }
        } else {
            Column(
                Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { exportPaperAsImage(context, paper, manager) }) { Text("导出图片") }
                    // Copies the same formatted text that is shown below the buttons, with the
                    // paper title as the clip label.
                    OutlinedButton(onClick = {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText(paper.title, formatPaperAsText(paper)))
                        Toast.makeText(context, "已复制到剪贴板", Toast.LENGTH_SHORT).show()
                    }) { Text("复制文本") }
                    // The result goes to message, not a toast, and appears under the buttons in
                    // this view.
                    OutlinedButton(onClick = {
                        scope.launch {
                            runCatching { PaperSourceExporter.exportPaperSources(context, paper) }
                                .onSuccess { message = "已保存到 下载/e助手/${it.fileName}" }
                                .onFailure { message = "导出失败：${it.message ?: "未知错误"}" }
                        }
                    }) { Text("导出源文件") }
                }
                message?.let { Text(it) }
                Text(formatPaperAsText(paper))
            }
        }
    }

    // The host is chosen by the current source. The cloud host gets the loaded cloud papers and
    // the download flag. The local host uses FILE mode, the same mode the list is read with.
    if (showDirectoryExport) {
        if (cloud) {
            CloudDirectoryExportDialogHost(papers, manager.isDownloadInProgress) { showDirectoryExport = false }
        } else {
            LocalDirectoryExportDialogHost(ETS100FileReader.Mode.FILE) { showDirectoryExport = false }
        }
    }
}
