/*
 * Keeps the web console and the lock state running as a foreground service. onCreate registers a
 * low-importance channel and calls startForeground with an ongoing notification. It then starts an
 * HttpServer wired to ApiRouter and posts the refresh loop on the main looper. Each tick builds a
 * new RuleEngine over the shared Db and calls state(), which keeps LockGate current. onDestroy
 * cancels the loop before it stops the server.
 */
package com.beldalix.app.core

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.beldalix.app.core.http.ApiRouter
import com.beldalix.app.core.http.HttpServer

/** 前台控制服务：在 8099 端口提供 Web 控制台，并每 30 秒刷新 LockGate。 */
class ControlService : Service() {
    companion object {
        private const val PORT = 8099
        private const val CHANNEL = "control"
        private const val REFRESH_MS = 30_000L
    }

    private var server: HttpServer? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself after every run, even when state() throws, so one failed evaluation never
     * ends the loop.
     */
    private val refresh = object : Runnable {
        override fun run() {
            try { RuleEngine(this@ControlService, Repository(Db.get(this@ControlService))).state() } catch (_: Exception) { }
            handler.postDelayed(this, REFRESH_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW).setName("控制服务").build()
        )
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("控制服务运行中")
            .setContentText("Web 控制台端口 $PORT")
            .setOngoing(true)
            .build()
        startForeground(1, notification)
        server = HttpServer(PORT, ApiRouter(this)).also { it.start() }
        handler.post(refresh)
    }

    /**
     * START_STICKY lets the system recreate the service, and so run onCreate again, after its
     * process is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        handler.removeCallbacks(refresh)
        server?.stop()
        server = null
        super.onDestroy()
    }
}
