/*
 * The app's start: a Flutter activity that joins DeviceCheckHandler to the channels app/device,
 * app/media and app/wifi. It holds what the handler shares with it: the static touch-blocking flag
 * and counter, the Wi-Fi lock, the audio scan and the lock's release. The renderer that
 * setRenderer stored picks the engine's Dart VM args at start.
 */
package com.broky.app

import android.content.ContentUris
import android.content.Context
import android.net.wifi.WifiManager
import android.provider.MediaStore
import android.view.MotionEvent
import app.channel.DeviceCheckHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    companion object {
        // While true, every touch event is dropped and counted.
        @Volatile var blockTouches = false
        @Volatile var blockedTouchCount = 0
    }

    var wifiLock: WifiManager.WifiLock? = null

    /** A stored "skia" starts the engine with Impeller turned off; otherwise the default engine. */
    override fun provideFlutterEngine(context: Context): FlutterEngine? {
        val prefs = getSharedPreferences("broky_native", Context.MODE_PRIVATE)
        if (prefs.getString("renderer", "impeller") != "skia") return null
        return FlutterEngine(context, arrayOf("--enable-impeller=false"))
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        listOf("app/device", "app/media", "app/wifi").forEachIndexed { kind, name ->
            MethodChannel(messenger, name).setMethodCallHandler(DeviceCheckHandler(this, kind))
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (blockTouches) {
            blockedTouchCount++
            return true
        }
        return super.dispatchTouchEvent(ev)
    }

    /** Lists the device's audio files; an empty list when the query gives no cursor. */
    fun scanAudio(): List<Map<String, Any?>> {
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val columns = arrayOf(
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION)
        val cursor = contentResolver.query(uri, columns, null, null, null) ?: return emptyList()
        return cursor.use {
            val files = ArrayList<Map<String, Any?>>()
            while (it.moveToNext()) {
                val id = it.getLong(0)
                files.add(mapOf(
                    "id" to id,
                    "title" to it.getString(1),
                    "artist" to it.getString(2),
                    "duration" to it.getLong(3),
                    "uri" to ContentUris.withAppendedId(uri, id).toString()))
            }
            files
        }
    }

    /** Releases a held lock and answers true; false when no lock is held. The lock object stays. */
    fun releaseWifiLock(): Boolean {
        val lock = wifiLock
        if (lock == null || !lock.isHeld) return false
        lock.release()
        return true
    }

    override fun onDestroy() {
        releaseWifiLock()
        super.onDestroy()
    }
}
