/*
 * Runs a dialog-driven export of the cloud download cache as a zip, then offers it through the
 * system share sheet. A confirmation dialog comes first. On Android 9 and below, the legacy
 * storage permission is requested next. A coroutine then asks PaperSourceExporter to inspect the
 * cache and exports only when the inspection reports canExport. Five remembered state values
 * decide which dialog is on screen: confirmation, blocking progress, a reason the cache cannot be
 * exported, or an inspection error. Every finished or cancelled path ends by calling the caller's
 * onDismissRequest.
 */
package com.alredex.fuckets100.feature.read

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.FolderZip
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import com.alredex.fuckets100.ETS100AnswerReader
import com.alredex.fuckets100.PaperSourceExporter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

private const val TAG = "ReadScreen"

@Composable
fun CloudDirectoryExportDialogHost(
    currentPapers: List<ETS100AnswerReader.Paper>,
    isDownloadInProgress: Boolean,
    onDismissRequest: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts true, so the host opens straight onto the confirmation dialog.
    var showExportDialog by remember { mutableStateOf(true) }
    // Set only by a successful inspection; a non-null value with canExport false drives the "not
    // suitable for export" dialog.
    var inspection by remember { mutableStateOf<PaperSourceExporter.CloudDirectoryInspection?>(null) }
    var inspectionError by remember { mutableStateOf<String?>(null) }
    var isPreparing by remember { mutableStateOf(false) }
    var isExporting by remember { mutableStateOf(false) }

    // Shows a toast naming the saved file, then opens a chooser; the read-URI grant lets the
    // receiving app open result.uri.
    fun shareExport(result: PaperSourceExporter.LocalDirectoryExportResult) {
        Toast.makeText(context, "已保存到 下载/e助手/${result.fileName}", Toast.LENGTH_LONG).show()
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, result.uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // startActivity throws when nothing can handle the chooser, so the failure is caught and
        // reported instead of crashing.
        val shared = runCatching {
            context.startActivity(Intent.createChooser(shareIntent, "分享云端缓存文件"))
        }
        if (shared.isFailure) {
            Toast.makeText(context, "文件已保存，但没有可用的分享应用", Toast.LENGTH_LONG).show()
        }
    }

    fun inspectAndExport() {
        // Ignores repeated taps or permission callbacks while an inspection or export is already
        // running.
        if (isPreparing || isExporting) return
        // Hides the confirmation dialog and clears earlier results, so only the progress dialog
        // shows during the work.
        showExportDialog = false
        inspection = null
        inspectionError = null
        isPreparing = true
        // Copies the list at call time, so a recomposition with new papers cannot change what the
        // coroutine inspects; isDownloadInProgress is likewise read once here.
        val papersSnapshot = currentPapers.toList()
        scope.launch {
            runCatching {
                PaperSourceExporter.inspectCloudDirectoryExport(context, papersSnapshot, isDownloadInProgress)
            }.onSuccess { result ->
                inspection = result
                // The export runs in the same coroutine right after inspection; the flag switch
                // changes the progress label from checking to packaging.
                if (result.canExport) {
                    isPreparing = false
                    isExporting = true
                    runCatching {
                        PaperSourceExporter.exportCloudDirectory(context, result)
                    }.onSuccess { exportResult ->
                        shareExport(exportResult)
                    }.onFailure { error ->
                        if (error is CancellationException) throw error
                        Log.e(TAG, "云端缓存导出失败", error)
                        Toast.makeText(context, "导出失败：${error.message ?: "未知错误"}", Toast.LENGTH_LONG).show()
                    }
                    // Whether the export succeeded or failed, the whole host closes; a failure is
                    // reported only through the toast above.
                    isExporting = false
                    onDismissRequest()
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                Log.e(TAG, "云端缓存预检失败", error)
                // Falls back to a generic text when the exception has no message; a non-null value
                // shows the error dialog.
                inspectionError = error.message ?: "未知错误"
            }
            // Runs after both branches; when the inspection succeeded but canExport is false, this
            // removes the progress dialog and exposes the inspection dialog.
            isPreparing = false
        }
    }

    // The launcher must be registered during composition; a grant resumes the flow, and a denial
    // only shows a toast while the confirmation stays open.
    val storagePermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            inspectAndExport()
        } else {
            Toast.makeText(context, "需要存储权限才能写入下载文件夹", Toast.LENGTH_LONG).show()
        }
    }

    // Used as the confirm button action; when no permission is needed, it goes directly to
    // inspection.
    fun beginExport() {
        // Writing into the shared Downloads folder needs the legacy storage permission up to Android 9
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The flow continues in the launcher callback above, not in this function.
            storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }

        inspectAndExport()
    }

    if (showExportDialog) {
        AlertDialog(
            onDismissRequest = onDismissRequest,
            icon = { Icon(Icons.Outlined.FolderZip, contentDescription = null) },
            title = { Text("导出云端缓存") },
            text = {
                Text("将打包当前云端下载缓存供本地解析，并触发系统分享。文件不保存在 App 内部存储，请在分享去向中自行保存或发送。\n\n只有已下载完整的云端作业会被导出，请先下载需要反馈的作业。")
            },
            confirmButton = {
                TextButton(onClick = ::beginExport) {
                    Text("导出")
                }
            },
            dismissButton = {
                TextButton(onClick = onDismissRequest) {
                    Text("取消")
                }
            },
        )
    }

    // Shown only for an inspection that rejected the export; the reasons are checked in order, so
    // an empty cache hides every other flag.
    inspection?.takeIf { !it.canExport }?.let { result ->
        AlertDialog(
            onDismissRequest = onDismissRequest,
            icon = { Icon(Icons.Outlined.CloudDownload, contentDescription = null) },
            title = { Text(if (result.isEmpty) "未找到云端缓存文件" else "当前缓存不适合导出") },
            text = {
                val message = when {
                    result.isEmpty -> "请先完整下载需要反馈的云端作业。"
                    result.isDownloadInProgress -> "云端作业仍在下载，请等待下载结束后再导出。"
                    result.hasTooManyFiles -> "云端缓存文件数量过多，请清除缓存后只下载需要反馈的作业。"
                    else -> buildString {
                        append("检测到")
                        if (result.hasTooManyParsedPapers) {
                            append("当前已解析的 ${result.parsedPaperCount} 套试卷")
                        }
                        if (result.hasTooManyParsedPapers && result.exceedsSizeLimit) {
                            append("，且")
                        }
                        if (result.exceedsSizeLimit) {
                            append(" 云端缓存总大小超过 150 MiB")
                        }
                        append("。\n\n请清除缓存后，只下载需要反馈的无法解析作业，再重新导出。")
                    }
                }
                Text(message)
            },
            confirmButton = {
                TextButton(onClick = onDismissRequest) {
                    Text("知道了")
                }
            },
        )
    }

    // The inspection failed with an exception; a successful export never sets this, because export
    // errors go to a toast.
    inspectionError?.let { message ->
        AlertDialog(
            onDismissRequest = onDismissRequest,
            icon = { Icon(Icons.Outlined.ErrorOutline, contentDescription = null) },
            title = { Text("预检失败") },
            text = { Text("预检失败：$message") },
            confirmButton = {
                TextButton(onClick = onDismissRequest) {
                    Text("知道了")
                }
            },
        )
    }

    if (isPreparing || isExporting) {
        // The empty dismiss handler blocks back presses and outside taps, so the progress dialog
        // stays up until the coroutine changes both flags.
        Dialog(onDismissRequest = {}) {
            Surface(
                shape = MaterialTheme.shapes.extraLarge,
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        strokeWidth = 3.dp,
                    )
                    Column {
                        Text(
                            text = when {
                                // isExporting takes priority; the flags are switched together, so
                                // both are never true at once.
                                isExporting -> "正在打包云端缓存"
                                else -> "正在检查云端缓存"
                            },
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            text = "请勿关闭页面",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }
}
