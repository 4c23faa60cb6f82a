/*
 * Settings: the server address and the ETS100 directory, and the way to cloud mode and to the
 * donate screen.
 */
package com.alredex.fuckets100.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.alredex.fuckets100.AppSettings
import com.alredex.fuckets100.core.designsystem.ExpressiveScaffold
import com.alredex.fuckets100.core.designsystem.TopBarBackButton
import com.alredex.fuckets100.core.designsystem.expressiveTopAppBarColors

/**
 * Both fields write straight to preferences on each change, with no save button and no validation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit, onOpenCloud: () -> Unit, onOpenDonate: () -> Unit) {
    val context = LocalContext.current
    val prefs = AppSettings.prefs(context)
    // Read once when first composed and kept by remember, so these fields do not follow later
    // changes made elsewhere.
    var serverUrl by remember { mutableStateOf(AppSettings.serverUrl(context)) }
    // Holds the directory as a path string, which is also the form written back below.
    var root by remember { mutableStateOf(AppSettings.ets100Root(context).path) }
    ExpressiveScaffold(
        topBar = {
            TopAppBar(title = { Text("设置") }, navigationIcon = { TopBarBackButton(onBack) }, colors = expressiveTopAppBarColors())
        },
    ) { padding ->
        Column(Modifier.padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each keystroke stores the whole text with apply(), so the value is written in the
            // background and an empty field is stored as an empty string.
            OutlinedTextField(
                value = serverUrl,
                onValueChange = { serverUrl = it; prefs.edit().putString(AppSettings.SERVER_URL, it).apply() },
                label = { Text("服务器地址") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Stored under ETS100_ROOT exactly as typed. The text is not checked as a path here.
            OutlinedTextField(
                value = root,
                onValueChange = { root = it; prefs.edit().putString(AppSettings.ETS100_ROOT, it).apply() },
                label = { Text("ETS100 目录") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Navigation only; this screen keeps no state for cloud mode or donating.
            OutlinedButton(onClick = onOpenCloud, Modifier.fillMaxWidth()) { Text("云端模式") }
            OutlinedButton(onClick = onOpenDonate, Modifier.fillMaxWidth()) { Text("捐赠") }
        }
    }
}
