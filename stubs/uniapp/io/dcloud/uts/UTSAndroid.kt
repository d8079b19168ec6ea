/*
 * Stand-in for the uni-app runtime, which loads this plug-in on a phone and is not to be had here.
 * It holds only the members the plug-in calls: the running application's context.
 */
package io.dcloud.uts

import android.app.ActivityThread
import android.content.Context

object UTSAndroid {
    fun getAppContext(): Context? = ActivityThread.currentApplication()
}
