package cn.rw.classroom.features.freshness

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.rw.classroom.BuildConfig

/** 数据新鲜度：最近一次成功拿到服务端数据的时间，以及网络失败后的离线标记。 */
class FreshnessTracker {
    var lastSuccessAt by mutableStateOf<Long?>(null)
        private set
    var offline by mutableStateOf(false)
        private set

    fun markSuccess() {
        lastSuccessAt = System.currentTimeMillis()
        offline = false
    }

    fun markOffline() {
        offline = true
    }

    companion object {
        val clientVersion: String = BuildConfig.VERSION_NAME
    }
}
