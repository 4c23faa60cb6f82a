/*
 * The application; Hilt builds AppModule's services in its singleton component.
 */
package com.alredex.fuckets100

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class App : Hilt_App()
