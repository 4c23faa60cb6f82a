/*
 * Cloud mode: web login of the cloud account, export and import of its login info, sign-out and
 * the ETS100 binding card once signed in.
 */
package com.alredex.fuckets100.feature.account

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.alredex.fuckets100.FeAccountManager
import com.alredex.fuckets100.core.designsystem.ExpressiveScaffold
import com.alredex.fuckets100.core.designsystem.TopBarBackButton
import com.alredex.fuckets100.core.designsystem.expressiveTopAppBarColors
import com.alredex.fuckets100.feature.account.ComposableSingletonsCloudActivationScreenKt as Texts
import com.alredex.fuckets100.feature.shared.EtingshuoBindingCard
import com.alredex.fuckets100.feature.shared.WebLoginDialog
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CloudActivationScreen(manager: FeAccountManager, onBack: () -> Unit) {
    // The context is used only to reach the clipboard service when login info is exported.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The dialog flags and the import text live in remember, so they reset when the screen leaves
    // composition or is recreated on rotation.
    var showWebLogin by remember { mutableStateOf(false) }
    var showExportSuccess by remember { mutableStateOf(false) }
    var showImport by remember { mutableStateOf(false) }
    var importText by remember { mutableStateOf("") }
    var importError by remember { mutableStateOf<String?>(null) }
    // session is Compose state in the manager, so sign-in, import and sign-out recompose this
    // screen and switch between its two layouts.
    val session = manager.session

    ExpressiveScaffold(
        topBar = {
            TopAppBar(
                title = { Column { Texts.cloudModeTitle(); Texts.cloudModeSubtitle() } },
                navigationIcon = { TopBarBackButton(onBack) },
                colors = expressiveTopAppBarColors(),
            )
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Signed out, the screen offers web login and import. Signed in, it shows the user
            // name, export, import, sign-out and the binding card.
            if (session == null) {
                Button(onClick = { showWebLogin = true }, Modifier.fillMaxWidth(), content = Texts.webLoginButtonLabel)
            } else {
                Text("已登录云账号：${session.user}", style = MaterialTheme.typography.titleMedium)
                Button(
                    onClick = {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("login", manager.exportLoginInfo()))
                        showExportSuccess = true
                    },
                    Modifier.fillMaxWidth(),
                    content = Texts.exportButtonLabel,
                )
            }
            // Clears any earlier error before opening, so a failed attempt's message does not
            // appear on the next one. Earlier import text is kept.
            OutlinedButton(onClick = { importError = null; showImport = true }, Modifier.fillMaxWidth(), content = Texts.importButtonLabel)
            if (session != null) {
                // signOut stores a null session, which hides this block and shows the login button
                // on the next recomposition.
                OutlinedButton(onClick = manager::signOut, Modifier.fillMaxWidth()) { Text("退出登录") }
                EtingshuoBindingCard(manager)
            }
        }
    }

    // The callback only clears the flag. What the dialog does with the manager is up to
    // WebLoginDialog.
    if (showWebLogin) WebLoginDialog(manager) { showWebLogin = false }

    if (showExportSuccess) {
        // Tapping outside and pressing the button both just clear the flag.
        AlertDialog(
            onDismissRequest = { showExportSuccess = false },
            title = Texts.exportSuccessTitle,
            text = Texts.exportSuccessMessage,
            confirmButton = { TextButton(onClick = { showExportSuccess = false }, content = Texts.dismissButtonLabel) },
        )
    }

    if (showImport) {
        AlertDialog(
            onDismissRequest = { showImport = false },
            title = Texts.importDialogTitle,
            text = {
                Column {
                    // Editing the field leaves importError in place. The error stays until the
                    // next failed confirm replaces it or the dialog is reopened.
                    OutlinedTextField(value = importText, onValueChange = { importText = it }, label = Texts.importFieldLabel)
                    importError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // Runs in the screen's coroutine scope, so leaving the screen cancels
                            // a pending import. On success the dialog closes and the field
                            // empties. On failure the exception's message shows, such as 不是有效的登录信息
                            // for text without the fe-login: prefix, or 导入失败 when the exception
                            // has no message.
                            manager.importLoginInfo(importText)
                                .onSuccess { showImport = false; importText = "" }
                                .onFailure { importError = it.message ?: "导入失败" }
                        }
                    },
                    content = Texts.importConfirmLabel,
                )
            },
            dismissButton = { TextButton(onClick = { showImport = false }, content = Texts.cancelButtonLabel) },
        )
    }
}

