/*
 * Holds fixed Compose content for the local directory export dialogs: icons, titles, body text and
 * button labels. Each is stored as a value on an object, so it is built once and callers can pass
 * the same instance each time.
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

// Shared icon, title, text and button contents of the local directory export dialogs.
object ComposableSingletonsReadExportLocalDirectoryExportDialogHostKt {
    /**
     * The null content description marks the icon as decorative, so accessibility services skip
     * it.
     */
    internal val archiveIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Archive,
            null
        )
    }

    internal val confirmTitle: @Composable () -> Unit = {
        Text(
            "导出本地题目文件？"
        )
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons; this is the "got it"
     * acknowledgement label.
     */
    internal val acknowledgeLabel: @Composable RowScope.() -> Unit = {
        Text(
            "我知道了"
        )
    }

    /**
     * The blank lines split the body into three paragraphs: what is exported from data and
     * resource, a request to delete unneeded papers first, and a note that export can take long.
     */
    internal val confirmText: @Composable () -> Unit = {
        Text(
            "将导出当前本地目录中 data 和 resource 的全部文件，并附上文件对应关系及可解析题目结构。\n\n请确认目录内只保留需要提交给作者处理的内容；不需要的试卷请先删除，之后可重新下载。\n\n导出时间可能较长，请耐心等待。"
        )
    }

    internal val confirmExportLabel: @Composable RowScope.() -> Unit = {
        Text(
            "确认导出"
        )
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(
            "关闭"
        )
    }

    internal val errorIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.ErrorOutline,
            null
        )
    }

    /**
     * Title for the case where the local directory could not be checked.
     */
    internal val errorTitle: @Composable () -> Unit = {
        Text(
            "无法检查本地目录"
        )
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            "取消"
        )
    }

    /**
     * Only this icon is tinted with the theme's error color.
     */
    internal val warningIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Warning,
            null,
            tint = MaterialTheme.colorScheme.error
        )
    }
}
