/*
 * Exports the local ETS100 directory as a zip, in the same steps as CloudDirectoryExportDialogHost:
 * confirm, storage permission up to Android 9, inspect (skipped items are shown before export),
 * export into Downloads/e助手 and share.
 */
package com.alredex.fuckets100.feature.read

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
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
import com.alredex.fuckets100.ETS100FileReader
import com.alredex.fuckets100.PaperSourceExporter
import com.alredex.fuckets100.feature.read.ComposableSingletonsReadExportLocalDirectoryExportDialogHostKt as Parts
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Log tag used for both failure logs in this host.
 */
private const val TAG = "ReadScreen"

/**
 * Runs as a small state machine that starts at the confirm dialog and ends by calling
 * onDismissRequest. Cancelling from any dialog, a failed inspection and a finished export (success
 * or failure) all call it. A coroutine cancellation is rethrown and skips that call.
 */
@Composable
fun LocalDirectoryExportDialogHost(mode: ETS100FileReader.Mode, onDismissRequest: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts true so the host opens at the confirm dialog. It is set false once inspection starts
    // and nothing sets it back.
    var showExportDialog by remember { mutableStateOf(true) }
    // Non-null only when inspection listed skipped items; it drives the warning dialog.
    var inspection by remember { mutableStateOf<PaperSourceExporter.LocalDirectoryInspection?>(null) }
    // Set when inspection throws; its dialog offers only closing, not a retry.
    var inspectionError by remember { mutableStateOf<String?>(null) }
    // Blocks re-entry into inspectAndExport and shows the non-dismissable progress dialog.
    var isWorking by remember { mutableStateOf(false) }

    // Clears inspection first so the warning dialog disappears while the zip is written.
    fun export(result: PaperSourceExporter.LocalDirectoryInspection) {
        inspection = null
        isWorking = true
        // Both outcomes fall through to reset isWorking and close the host, so the user never
        // returns to these dialogs after an export.
        scope.launch {
            runCatching {
                PaperSourceExporter.exportLocalDirectory(context, mode, result)
            }.onSuccess { exportResult ->
                Toast.makeText(context, "已保存到 下载/e助手/${exportResult.fileName}", Toast.LENGTH_LONG).show()
                // The zip's URI goes out as EXTRA_STREAM. The read-grant flag lets the receiving
                // app open it without storage permission of its own.
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "application/zip"
                    putExtra(Intent.EXTRA_STREAM, exportResult.uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // A missing share target only changes the toast, because the file has already been
                // saved.
                runCatching { context.startActivity(Intent.createChooser(shareIntent, "分享本地题目文件")) }
                    .onFailure { Toast.makeText(context, "文件已保存，但没有可用的分享应用", Toast.LENGTH_LONG).show() }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                Log.e(TAG, "本地目录导出失败", error)
                Toast.makeText(context, "导出失败：${error.message ?: "未知错误"}", Toast.LENGTH_LONG).show()
            }
            isWorking = false
            onDismissRequest()
        }
    }

    // Inspection always runs before export so skipped items can be shown before anything is
    // written.
    fun inspectAndExport() {
        // Guards against a second tap starting another inspection while one is running.
        if (isWorking) return
        showExportDialog = false
        isWorking = true
        scope.launch {
            runCatching { PaperSourceExporter.inspectLocalDirectory(context, mode) }
                .onSuccess { result ->
                    isWorking = false
                    // With an empty skipped list, export starts at once and no warning appears.
                    // With skipped = ["a", "b"], the warning dialog lists "a" and "b" on two lines
                    // and waits for the user. isWorking is cleared just before, and export sets it
                    // again.
                    if (result.skipped.isEmpty()) export(result) else inspection = result
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    Log.e(TAG, "本地目录预检失败", error)
                    isWorking = false
                    inspectionError = error.message ?: "未知错误"
                }
        }
    }

    // When permission is denied, only a toast is shown. showExportDialog stays true, so the
    // confirm dialog remains and the user can try again.
    val storagePermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) inspectAndExport() else Toast.makeText(context, "需要存储权限才能写入下载文件夹", Toast.LENGTH_LONG).show()
    }

    // The confirm button asks for WRITE_EXTERNAL_STORAGE only up to API 28 (Android 9) and only
    // when it is not yet granted. From API 29 on it goes straight to inspection.
    if (showExportDialog) {
        AlertDialog(
            onDismissRequest = onDismissRequest,
            icon = Parts.archiveIcon,
            title = Parts.confirmTitle,
            text = Parts.confirmText,
            confirmButton = {
                TextButton(
                    onClick = {
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        } else {
                            inspectAndExport()
                        }
                    },
                    content = Parts.confirmExportLabel,
                )
            },
            dismissButton = { TextButton(onClick = onDismissRequest, content = Parts.cancelLabel) },
        )
    }

    // Items that cannot be exported (links, unreadable entries) are named before the export goes on.
    inspection?.let { result ->
        AlertDialog(
            onDismissRequest = onDismissRequest,
            icon = Parts.warningIcon,
            title = { Text("以下项目不会导出") },
            text = { Text(result.skipped.joinToString("\n")) },
            confirmButton = { TextButton(onClick = { export(result) }, content = Parts.acknowledgeLabel) },
            dismissButton = { TextButton(onClick = onDismissRequest, content = Parts.cancelLabel) },
        )
    }

    // Back, an outside tap and the close button all end the host.
    inspectionError?.let { message ->
        AlertDialog(
            onDismissRequest = onDismissRequest,
            icon = Parts.errorIcon,
            title = Parts.errorTitle,
            text = { Text(message) },
            confirmButton = { TextButton(onClick = onDismissRequest, content = Parts.closeLabel) },
        )
    }

    // An empty onDismissRequest keeps back presses and outside taps from closing the dialog while
    // the coroutine runs.
    if (isWorking) {
        Dialog(onDismissRequest = {}) {
            Surface(shape = MaterialTheme.shapes.extraLarge, color = MaterialTheme.colorScheme.surfaceContainerHigh) {
                Row(
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 3.dp)
                    Text("正在导出本地目录，请勿关闭页面", style = MaterialTheme.typography.titleMedium)
                }
            }
        }
    }
}
