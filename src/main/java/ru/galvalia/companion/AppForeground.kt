package ru.galvalia.companion

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Приложение на переднем плане, пока запущена (started) хотя бы одна его activity.
 * Счёт ведут колбэки жизненного цикла, которые GalvaliaApp регистрирует при старте.
 */
object AppForeground : Application.ActivityLifecycleCallbacks {
    @Volatile
    private var started = 0

    fun isForeground(): Boolean = started > 0

    override fun onActivityStarted(activity: Activity) {
        started++
    }

    override fun onActivityStopped(activity: Activity) {
        if (started > 0) started--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
