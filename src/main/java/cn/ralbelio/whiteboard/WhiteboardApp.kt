/*
 * Application class marked as the root of Hilt's app-wide injection graph.
 */
package cn.ralbelio.whiteboard

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class WhiteboardApp : Hilt_WhiteboardApp()
