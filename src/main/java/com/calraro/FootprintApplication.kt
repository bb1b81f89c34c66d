/*
 * Builds the single FootprintRepository at process start from the Room database's DAOs and a
 * PreferenceManager, then applies the map key and starts server sync with that same repository.
 * The activity and the tracking service both reach it by casting the application.
 */
package com.calraro

import android.app.Application
import com.calraro.data.local.FootprintDatabase
import com.calraro.data.remote.ServerSync
import com.calraro.data.repository.FootprintRepository
import com.calraro.utils.ApiKeyManager
import com.calraro.utils.PreferenceManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * 应用入口：创建 Activity 与定位服务共用的唯一 [FootprintRepository]，并启动服务端同步。
 */
class FootprintApplication : Application() {

    lateinit var repository: FootprintRepository
        /**
         * Only onCreate assigns it; reading it earlier throws, because it is lateinit.
         */
        private set

    override fun onCreate() {
        super.onCreate()
        val database = FootprintDatabase.getInstance(this)
        repository = FootprintRepository(
            database, database.footprintDao(), database.trackPointDao(), PreferenceManager(this),
        )
        ApiKeyManager.applyAmapKeyAtRuntime(this)
        ServerSync.init(this, repository)
    }

    companion object {
        /** 跟随进程存活的协程作用域（同步重试、周期上报）。 */
        val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
