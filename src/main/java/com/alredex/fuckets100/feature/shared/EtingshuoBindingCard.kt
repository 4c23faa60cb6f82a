/*
 * The ETS100 account binding card and the web login dialog that signs the cloud account in. Both
 * are shown where the cloud account is managed: the onboarding step and the cloud mode screen.
 */
package com.alredex.fuckets100.feature.shared

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.alredex.fuckets100.FeAccountManager
import com.alredex.fuckets100.core.designsystem.TonalCard
import kotlinx.coroutines.launch

/**
 * Holds the account and password locally and sends them to manager.bindEts100. The bound account
 * shown at the top comes from the manager's session, not from these fields.
 */
@Composable
fun EtingshuoBindingCard(manager: FeAccountManager, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Local to the card and not cleared after a bind, so the typed values stay after success or
    // failure.
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Disables the bind button while a request is running, so a second tap cannot start another
    // bind.
    var isBinding by remember { mutableStateOf(false) }
    var bindError by remember { mutableStateOf<String?>(null) }
    TonalCard(modifier = modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Shown only when there is a session and it has a bound account.
            manager.session?.boundAccount?.let { Text("已绑定 e听说账号：$it", style = MaterialTheme.typography.titleSmall) }
            Surface(color = MaterialTheme.colorScheme.secondaryContainer, shape = MaterialTheme.shapes.medium) {
                ComposableSingletonsEtingshuoBindingCardKt.accountHint()
            }
            OutlinedTextField(
                value = account,
                onValueChange = { account = it },
                label = ComposableSingletonsEtingshuoBindingCardKt.accountLabel,
                leadingIcon = ComposableSingletonsEtingshuoBindingCardKt.accountIcon,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Masked and given a password keyboard; the text is still kept in plain form in the
            // password state.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = ComposableSingletonsEtingshuoBindingCardKt.passwordLabel,
                leadingIcon = ComposableSingletonsEtingshuoBindingCardKt.passwordIcon,
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
            bindError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Empty fields are passed through as they are. Any refusal, such as a missing
            // password, comes back as the failure's message.
            Button(
                onClick = {
                    isBinding = true
                    scope.launch {
                        // A success gives exceptionOrNull() == null, which clears an earlier
                        // error. A failure with no message shows "绑定失败".
                        bindError = manager.bindEts100(account, password).exceptionOrNull()?.let { it.message ?: "绑定失败" }
                        isBinding = false
                    }
                },
                enabled = !isBinding,
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsEtingshuoBindingCardKt.xunfeiLoginButtonContent,
            )
            TextButton(
                onClick = {
                    runCatching {
                        // If no app can open the URL, startActivity throws and a toast is shown
                        // instead.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(manager.ets100CenterUrl())))
                    }.onFailure { Toast.makeText(context, "没有可用的浏览器", Toast.LENGTH_SHORT).show() }
                },
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsEtingshuoBindingCardKt.websiteButtonContent,
            )
        }
    }
}

// Web login with the cloud account; a failed sign-in keeps the dialog open with its message.
@Composable
fun WebLoginDialog(manager: FeAccountManager, onDismissRequest: () -> Unit) {
    // Tied to the dialog, so leaving the composition cancels a sign-in that is still running.
    val scope = rememberCoroutineScope()
    var user by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Cleared only by being overwritten on the next failure; a success closes the dialog instead.
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text("讯飞企业登录") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = user, onValueChange = { user = it }, label = { Text("云账号") }, singleLine = true)
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("密码") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                scope.launch {
                    // signIn returns a Result. Success closes the dialog through onDismissRequest,
                    // and failure shows the message, or "登录失败" if it has none.
                    manager.signIn(user, password)
                        .onSuccess { onDismissRequest() }
                        .onFailure { error = it.message ?: "登录失败" }
                }
            }) { Text("登录") }
        },
        dismissButton = { TextButton(onClick = onDismissRequest) { Text("取消") } },
    )
}
