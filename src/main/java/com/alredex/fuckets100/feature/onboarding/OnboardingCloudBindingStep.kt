/*
 * First-run step: sign the cloud account in and bind the ETS100 account, or skip and enter the
 * app. onFinish is called by both ways in.
 */
package com.alredex.fuckets100.feature.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alredex.fuckets100.FeAccountManager
import com.alredex.fuckets100.feature.shared.EtingshuoBindingCard
import com.alredex.fuckets100.feature.shared.WebLoginDialog

/**
 * Draws the first-run cloud step from manager.session as it is read during this composition. With
 * no session it shows a web-login button and the skip button. With a session it shows the user,
 * the binding card and a finish button. The skip button stays until an ETS100 account is bound, so
 * a signed-in but unbound user sees both the finish and the skip button, and both call onFinish.
 */
@Composable
fun OnboardingCloudBindingStep(manager: FeAccountManager, onFinish: () -> Unit) {
    // Only opens the web login dialog; the dialog's callback at the bottom sets it back to false.
    var showWebLogin by remember { mutableStateOf(false) }
    // Kept in a local so the null check below smart-casts and both branches see the same session
    // in one pass.
    val session = manager.session
    Column(
        Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("绑定云账号", style = MaterialTheme.typography.headlineMedium)
        // Without a session there is nothing to bind yet, so only the login entry is offered.
        if (session == null) {
            OutlinedButton(
                onClick = { showWebLogin = true },
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsOnboardingCloudBindingStepKt.webLoginButtonLabel,
            )
        } else {
            // Reached only when signed in, so session.user is read without a null check.
            Text("已登录云账号：${session.user}")
            EtingshuoBindingCard(manager)
            // Lets the user leave once signed in, whether or not the binding below has succeeded.
            Button(
                onClick = onFinish,
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsOnboardingCloudBindingStepKt.finishButtonContent,
            )
        }
        // This is true both when there is no session and when the session has no bound account.
        // Once boundAccount is set, only the finish button remains.
        if (session?.boundAccount == null) {
            TextButton(
                onClick = onFinish,
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsOnboardingCloudBindingStepKt.skipButtonLabel,
            )
        }
    }
    // Drawn after the Column so it overlays the step. WebLoginDialog calls this callback on cancel
    // and on a successful sign-in.
    if (showWebLogin) WebLoginDialog(manager) { showWebLogin = false }
}
