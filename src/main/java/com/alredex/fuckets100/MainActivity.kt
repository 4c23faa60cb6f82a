/*
 * The one activity: the onboarding cloud binding step on first start, then the read screen, from
 * which settings lead to the cloud mode and donate screens. Back returns one screen up.
 */
package com.alredex.fuckets100

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.alredex.fuckets100.feature.account.CloudActivationScreen
import com.alredex.fuckets100.feature.onboarding.OnboardingCloudBindingStep
import com.alredex.fuckets100.feature.read.ReadScreen
import com.alredex.fuckets100.feature.settings.DonateScreen
import com.alredex.fuckets100.feature.settings.SettingsScreen
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    /**
     * Hilt fills this during super.onCreate, so it is set before setContent passes it to the
     * screens.
     */
    @Inject
    lateinit var accountManager: FeAccountManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("app", MODE_PRIVATE)
        setContent {
            MaterialTheme {
                Surface {
                    // rememberSaveable keeps the screen name across rotation and process
                    // recreation. Only the first value reads the "onboarded" flag, so a first
                    // start opens onboarding and later starts open the read screen.
                    var screen by rememberSaveable { mutableStateOf(if (prefs.getBoolean("onboarded", false)) "read" else "onboarding") }
                    // Maps each screen to the screen that back returns to. Read and onboarding
                    // have no entry, so parent is null there and back goes to the system. For
                    // example, from donate, back goes to settings, then to read.
                    val parent = mapOf("settings" to "read", "donate" to "settings", "cloud" to "settings")[screen]
                    // The handler is enabled only while parent is non-null, so the !! cannot throw
                    // here.
                    BackHandler(enabled = parent != null) { screen = parent!! }
                    when (screen) {
                        "onboarding" -> OnboardingCloudBindingStep(accountManager) {
                            // The flag is written before the switch, so the next start skips
                            // onboarding. apply() saves it asynchronously.
                            prefs.edit().putBoolean("onboarded", true).apply()
                            screen = "read"
                        }
                        "read" -> ReadScreen(accountManager) { screen = "settings" }
                        "settings" -> SettingsScreen(
                            onBack = { screen = "read" },
                            onOpenCloud = { screen = "cloud" },
                            onOpenDonate = { screen = "donate" },
                        )
                        "cloud" -> CloudActivationScreen(accountManager) { screen = "settings" }
                        "donate" -> DonateScreen { screen = "settings" }
                    }
                }
            }
        }
    }
}
