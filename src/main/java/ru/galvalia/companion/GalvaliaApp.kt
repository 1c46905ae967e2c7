package ru.galvalia.companion

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.intercept.Interceptor
import coil.request.CachePolicy
import coil.request.ImageResult
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import ru.galvalia.companion.data.AppSettings

/** Старт приложения: граф зависимостей, канал уведомлений чата, сохранённые настройки. */
class GalvaliaApp : Application(), ImageLoaderFactory {
    override fun onCreate() {
        super.onCreate()
        Graph.init(this)
        registerActivityLifecycleCallbacks(AppForeground)
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel("chat", "Чат", NotificationManager.IMPORTANCE_DEFAULT),
        )
        // Read once before any screen or image load, so AppSettings holds the stored values.
        runBlocking {
            AppSettings.imageCacheEnabled = Graph.settings.imageCacheEnabled.first()
            AppSettings.betaChannelEnabled = Graph.settings.betaChannelEnabled.first()
        }
    }

    /** Единственный ImageLoader приложения (Coil): кэши работают, только пока они включены в настройках. */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .components { add(ImageCacheSwitch) }
        .build()

    /** Checked on every request, so switching the setting applies to the next image at once. */
    private object ImageCacheSwitch : Interceptor {
        override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
            if (AppSettings.imageCacheEnabled) return chain.proceed(chain.request)
            val request = chain.request.newBuilder()
                .memoryCachePolicy(CachePolicy.DISABLED)
                .diskCachePolicy(CachePolicy.DISABLED)
                .build()
            return chain.proceed(request)
        }
    }
}
