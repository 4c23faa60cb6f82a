/*
 * Holds the fixed Chinese texts of the cloud mode screen, each as a composable lambda that renders
 * one Text. Lambdas with a RowScope receiver fit button content slots, and the plain ones fit
 * title or text slots of dialogs. Each lambda sits in a private var and is reachable only through
 * a read-only internal getter. No code here reassigns the vars, so each getter returns the same
 * lambda instance on every call.
 */
package com.alredex.fuckets100.feature.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Static text slots shared by the cloud activation screen and its dialogs.
object ComposableSingletonsCloudActivationScreenKt {
  private var _importFieldLabel: @Composable () -> Unit =
      { Text("粘贴导出的登录信息") }
  private var _importDialogTitle: @Composable () -> Unit =
      { Text("导入登录信息") }
  private var _cancelButtonLabel: @Composable RowScope.() -> Unit =
      { Text("取消") }
  /**
   * Shows the same text as importDialogTitle, while importConfirmLabel is the shorter confirm
   * button inside that dialog.
   */
  private var _importButtonLabel: @Composable RowScope.() -> Unit =
      { Text("导入登录信息") }
  private var _webLoginButtonLabel: @Composable RowScope.() -> Unit =
      { Text("使用讯飞企业登录（网页）") }
  private var _exportSuccessTitle: @Composable () -> Unit =
      { Text("导出成功") }
  /**
   * The message says the login info is now on the clipboard and walks through importing it on a
   * new device through cloud mode. It must stay in step with the import labels above.
   */
  private var _exportSuccessMessage: @Composable () -> Unit =
      { Text("登录信息已复制到剪贴板。在新设备上打开 e助手 → 云端模式 → 导入登录信息，粘贴后点导入即可。") }
  private var _importConfirmLabel: @Composable RowScope.() -> Unit =
      { Text("导入") }
  private var _cloudModeTitle: @Composable () -> Unit =
      { Text("云端模式") }
  private var _cloudModeSubtitle: @Composable () -> Unit =
      { Text("登录 E 听说账号后即可读取云端作业") }
  private var _dismissButtonLabel: @Composable RowScope.() -> Unit =
      { Text("知道了") }
  private var _exportButtonLabel: @Composable RowScope.() -> Unit =
      { Text("导出登录信息（复制到剪贴板）") }

  /**
   * Each getter returns the backing lambda of the same name, so the screen reads the texts by
   * what they show. For example, cloudModeTitle yields _cloudModeTitle and importFieldLabel yields
   * _importFieldLabel.
   */
  internal val cloudModeTitle: @Composable () -> Unit
    get() {
      return _cloudModeTitle
    }

  internal val cloudModeSubtitle: @Composable () -> Unit
    get() {
      return _cloudModeSubtitle
    }

  internal val webLoginButtonLabel: @Composable RowScope.() -> Unit
    get() {
      return _webLoginButtonLabel
    }

  internal val exportButtonLabel: @Composable RowScope.() -> Unit
    get() {
      return _exportButtonLabel
    }

  internal val importButtonLabel: @Composable RowScope.() -> Unit
    get() {
      return _importButtonLabel
    }

  internal val dismissButtonLabel: @Composable RowScope.() -> Unit
    get() {
      return _dismissButtonLabel
    }

  internal val exportSuccessTitle: @Composable () -> Unit
    get() {
      return _exportSuccessTitle
    }

  internal val exportSuccessMessage: @Composable () -> Unit
    get() {
      return _exportSuccessMessage
    }

  internal val importConfirmLabel: @Composable RowScope.() -> Unit
    get() {
      return _importConfirmLabel
    }

  internal val cancelButtonLabel: @Composable RowScope.() -> Unit
    get() {
      return _cancelButtonLabel
    }

  internal val importDialogTitle: @Composable () -> Unit
    get() {
      return _importDialogTitle
    }

  internal val importFieldLabel: @Composable () -> Unit
    get() {
      return _importFieldLabel
    }
}
