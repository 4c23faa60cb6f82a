/*
 * Holds fixed composable lambdas for the cloud cache export dialogs: button labels, icons, titles
 * and body text. Each one is a stateless value created once with the object, so the same instance
 * can be reused as a dialog slot.
 */
package com.alredex.fuckets100.feature.read

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsReadExportCloudDirectoryExportDialogHostKt {
  /**
   * The RowScope receiver fits button content slots; this label reads "Confirm export".
   */
  internal val confirmExportLabel : @Composable RowScope.() -> Unit = { Text("确认导出") }
  internal val cancelLabel : @Composable RowScope.() -> Unit = { Text("取消") }
  internal val archiveIcon : @Composable () -> Unit = { Icon(imageVector = Icons.Default.Archive, contentDescription = null) }
  internal val confirmTitle : @Composable () -> Unit = { Text("导出云端缓存文件？") }
  /**
   * The body says the export copies the raw ZIP, the extracted directory and the current cache
   * files, keeping their directory structure.
   */
  internal val confirmText : @Composable () -> Unit = { Text("将导出云端缓存目录中的原始 ZIP、解压目录和当前缓存文件，并保留目录结构。\n\n请仅在需要向作者反馈无法解析的云端题目时使用；不需要的缓存请先清除后重新下载目标作业。") }
  internal val acknowledgeLabel : @Composable RowScope.() -> Unit = { Text("我知道了") }
  /**
   * The Warning icon takes the theme's error color; a null contentDescription makes screen readers
   * skip it.
   */
  internal val warningIcon : @Composable () -> Unit = { Icon(imageVector = Icons.Default.Warning, contentDescription = null, tint = MaterialTheme.colorScheme.error) }
  internal val errorIcon : @Composable () -> Unit = { Icon(imageVector = Icons.Default.ErrorOutline, contentDescription = null) }
  /**
   * The title reads "Unable to check cloud cache".
   */
  internal val errorTitle : @Composable () -> Unit = { Text("无法检查云端缓存") }
  internal val closeLabel : @Composable RowScope.() -> Unit = { Text("关闭") }
}
