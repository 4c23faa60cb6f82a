/*
 * Holds fixed composable lambdas as object properties, so each piece of static UI is built once
 * and shared instead of being recreated at every use. None reads state or parameters, so they can
 * be used in any order. The plain () -> Unit lambdas suit label and icon slots, while the RowScope
 * receivers suit Material3 button content.
 */
package com.alredex.fuckets100.feature.shared

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Static composable content reused by the ETS100 account binding card.
object ComposableSingletonsEtingshuoBindingCardKt {

    // Hint explaining which account the binding form expects.
    val accountHint: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The description is null, so accessibility services skip the icon, and the tint
            // matches the text color so both read as one unit.
            Icon(
                imageVector = Icons.Default.Info,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSecondaryContainer
            )
            // The 18dp icon plus this 8dp gap start the text 26dp past the 12dp row padding.
            Spacer(modifier = Modifier.width(8.dp))
            // Row uses Alignment.Top, so when this text wraps the icon stays beside its first
            // line.
            Text(
                text = "\u8fd9\u91cc\u586b\u5199\u7684\u662f e\u542c\u8bf4\uff08ETS100\uff09\u5b66\u751f\u8d26\u53f7\uff0c\u4e0d\u662f\u521a\u624d\u767b\u5f55\u7684 \u4e91\u8d26\u53f7\u3002\u901a\u5e38\u4f7f\u7528\u4f60\u5728 e\u542c\u8bf4\u5ba2\u6237\u7aef\u767b\u5f55\u7684\u624b\u673a\u53f7\u548c\u5bc6\u7801\u3002",
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    /**
     * Label and Person icon for the account text field.
     */
    val accountLabel: @Composable () -> Unit = {
        Text("e\u542c\u8bf4\u624b\u673a\u53f7 / \u8d26\u53f7")
    }

    /**
     * The icon is decorative, so its description is null.
     */
    val accountIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Person, contentDescription = null)
    }

    /**
     * Label and Lock icon for the password field.
     */
    val passwordLabel: @Composable () -> Unit = {
        Text("e\u542c\u8bf4\u5bc6\u7801")
    }

    val passwordIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Lock, contentDescription = null)
    }

    /**
     * The RowScope receiver lets this lambda be passed directly as button content.
     */
    val xunfeiLoginButtonContent: @Composable RowScope.() -> Unit = {
        Text("\u4f7f\u7528\u8baf\u98de\u767b\u5f55\u5e76\u7ed1\u5b9a")
    }

    val websiteButtonContent: @Composable RowScope.() -> Unit = {
        Text("\u65e0\u6cd5\u5728\u5e94\u7528\u5185\u7ed1\u5b9a\uff1f\u524d\u5f80\u5b98\u7f51\u4e2a\u4eba\u4e2d\u5fc3")
    }
}
