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
  private var importFieldLabel: @Composable () -> Unit =
      { Text("粘贴导出的登录信息") }
  private var importDialogTitle: @Composable () -> Unit =
      { Text("导入登录信息") }
  private var cancelButtonLabel: @Composable RowScope.() -> Unit =
      { Text("取消") }
  /**
   * Shows the same text as importDialogTitle, while importConfirmLabel is the shorter confirm
   * button inside that dialog.
   */
  private var importButtonLabel: @Composable RowScope.() -> Unit =
      { Text("导入登录信息") }
  private var webLoginButtonLabel: @Composable RowScope.() -> Unit =
      { Text("使用讯飞企业登录（网页）") }
  private var exportSuccessTitle: @Composable () -> Unit =
      { Text("导出成功") }
  /**
   * The message says the login info is now on the clipboard and walks through importing it on a
   * new device through cloud mode. It must stay in step with the import labels above.
   */
  private var exportSuccessMessage: @Composable () -> Unit =
      { Text("登录信息已复制到剪贴板。在新设备上打开 e助手 → 云端模式 → 导入登录信息，粘贴后点导入即可。") }
  private var importConfirmLabel: @Composable RowScope.() -> Unit =
      { Text("导入") }
  private var cloudModeTitle: @Composable () -> Unit =
      { Text("云端模式") }
  private var cloudModeSubtitle: @Composable () -> Unit =
      { Text("登录 E 听说账号后即可读取云端作业") }
  private var dismissButtonLabel: @Composable RowScope.() -> Unit =
      { Text("知道了") }
  private var exportButtonLabel: @Composable RowScope.() -> Unit =
      { Text("导出登录信息（复制到剪贴板）") }

  /**
   * The getter names say nothing about their content, so only this block maps each name to its
   * text. For example, lambda$-1514681257 yields cloudModeTitle and lambda$1675138034 yields
   * importFieldLabel.
   */
  internal val `lambda$-1514681257`: @Composable () -> Unit
    get() {
      return cloudModeTitle
    }

  internal val `lambda$-1176178087`: @Composable () -> Unit
    get() {
      return cloudModeSubtitle
    }

  internal val `lambda$1198355745`: @Composable RowScope.() -> Unit
    get() {
      return webLoginButtonLabel
    }

  internal val `lambda$-187846070`: @Composable RowScope.() -> Unit
    get() {
      return exportButtonLabel
    }

  internal val `lambda$1907989481`: @Composable RowScope.() -> Unit
    get() {
      return importButtonLabel
    }

  internal val `lambda$-580803821`: @Composable RowScope.() -> Unit
    get() {
      return dismissButtonLabel
    }

  internal val `lambda$-1360425172`: @Composable () -> Unit
    get() {
      return exportSuccessTitle
    }

  internal val `lambda$-1124255349`: @Composable () -> Unit
    get() {
      return exportSuccessMessage
    }

  internal val `lambda$-997218294`: @Composable RowScope.() -> Unit
    get() {
      return importConfirmLabel
    }

  internal val `lambda$1949615432`: @Composable RowScope.() -> Unit
    get() {
      return cancelButtonLabel
    }

  internal val `lambda$1405940195`: @Composable () -> Unit
    get() {
      return importDialogTitle
    }

  internal val `lambda$1675138034`: @Composable () -> Unit
    get() {
      return importFieldLabel
    }
}
