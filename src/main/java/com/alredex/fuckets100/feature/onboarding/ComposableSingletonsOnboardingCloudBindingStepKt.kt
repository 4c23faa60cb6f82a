/*
 * Holds three fixed composable contents, each drawn inside a RowScope, for a cloud-binding
 * onboarding step. Because they are vals on an object, each lambda is built once and the same
 * instance is reused on every composition.
 */
package com.alredex.fuckets100.feature.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsOnboardingCloudBindingStepKt {
  /**
   * Label for an enterprise web login, in the default text style.
   */
  internal val webLoginButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "使用讯飞企业登录（网页）") }

  /**
   * Title-style label, an 8 dp gap, then an 18 dp forward arrow; the arrow's null
   * contentDescription leaves the text as the only thing read aloud.
   */
  internal val finishButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "完成设置，进入 e助手", style = MaterialTheme.typography.titleMedium)
    Spacer(modifier = Modifier.width(8.dp))
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowForward,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
    )
  }

  /**
   * Label for skipping the binding and entering the app now.
   */
  internal val skipButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "暂不绑定，先进入应用") }
}
