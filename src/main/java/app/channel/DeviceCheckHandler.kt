/*
 * Answers Flutter method-channel calls for one of three channels, chosen by the constructor's
 * kind: device and integrity queries, audio scanning, or Wi-Fi lock control. Each call is matched
 * on its method name and answered exactly once through result. Most failures become a null, an
 * error map or a platform error rather than an exception. State shared with MainActivity is read
 * or changed here: the static touch-blocking flag and counter, the wifiLock field, scanAudio and
 * releaseWifiLock. Clone detection runs several independent probes that each add string tags to
 * one list, and any tag marks the app as cloned.
 */
package app.channel

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.media.AudioManager
import android.media.MediaDrm
import android.net.wifi.WifiManager
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import com.broky.app.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.regex.Pattern

/**
 * kind picks the channel role for the handler's whole life: 0 is device checks, 1 is media, and
 * any other value is Wi-Fi.
 */
class DeviceCheckHandler(
    private val activity: MainActivity,
    private val kind: Int,
) : MethodChannel.MethodCallHandler {
    /**
     * Routing depends on kind, not on the method name, so kind 2 and kind -1 both reach the Wi-Fi
     * handler.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            0 -> handleDeviceCall(call, result)
            1 -> handleMediaCall(call, result, activity)
            else -> handleWifiCall(call, result, activity)
        }
    }

    private fun handleDeviceCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "antiClick" -> {
                // Only a Boolean true enables blocking. A missing argument, the string "true" or
                // the number 1 all clear it, so every call sets the flag one way or the other. The
                // response echoes the value actually stored.
                MainActivity.blockTouches = call.argument<Any>("drop") == true
                result.success(mapOf(
                    "drop" to MainActivity.blockTouches,
                    "sdk" to Build.VERSION.SDK_INT))
            }

            "micState" -> {
                try {
                    val manager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    val sdk = Build.VERSION.SDK_INT
                    val configs = manager.activeRecordingConfigurations
                    var silenced = false
                    // isClientSilenced exists only from API 29. On older releases silenced stays
                    // false even when a recorder is muted, while recorders still counts every
                    // active configuration.
                    if (sdk >= Build.VERSION_CODES.Q) {
                        for (config in configs) {
                            if (config.isClientSilenced) silenced = true
                        }
                    }
                    result.success(mapOf(
                        "mode" to manager.mode,
                        "recorders" to configs.size,
                        "silenced" to silenced,
                        "sdk" to Build.VERSION.SDK_INT))
                } catch (e: Exception) {
                    result.error("MIC_STATE", e.message, null)
                }
            }

            "widevineId" -> {
                try {
                    val uuid = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")
                    val drm = MediaDrm(uuid)
                    // Reads the raw device unique id bytes for the fixed scheme UUID.
                    // The session is released whether the read answers or throws.
                    val deviceId = try {
                        drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
                    } finally {
                        try {
                            drm.release()
                        } catch (_: Exception) {}
                    }
                    // An empty id answers null instead of hashing empty input.
                    if (deviceId.isEmpty()) {
                        result.success(null)
                        return
                    }
                    // Each digest byte is formatted as two lowercase hex digits, so the 32-byte
                    // digest becomes 64 characters. For example, a byte of -1 formats as "ff".
                    val digest = MessageDigest.getInstance("SHA-256").digest(deviceId)
                    // SHA-256 du DeviceUniqueId brut
                    result.success(digest.joinToString("") { "%02x".format(it) })
                } catch (e: Exception) {
                    // Any failure, including the MediaDrm constructor throwing for an unsupported
                    // scheme, also answers null. The caller cannot tell a missing id from an
                    // error.
                    result.success(null)
                }
            }

            "getSsaid" -> {
                try {
                    result.success(android.provider.Settings.Secure.getString(
                        activity.contentResolver, android.provider.Settings.Secure.ANDROID_ID
                    ))
                } catch (e: Exception) {
                    result.success(null)
                }
            }

            "secure" -> {
                val on = call.argument<Any>("on") == true
                // Window flags must change on the UI thread. true is sent before the posted block
                // runs, so it only means the change was queued.
                activity.runOnUiThread {
                    if (on) {
                        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    } else {
                        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    }
                }
                result.success(true)
            }

            "cloneCheck" -> {
                // Every probe below appends a short tag here. The probes do not depend on each
                // other, and an exception in one only skips that probe.
                val hits = ArrayList<String>()
                val myPkg = activity.packageName
                // cmdline de notre process
                try {
                    // cmdline is NUL-terminated, and trimming removes trailing NULs and spaces.
                    // The check uses startsWith, so a process name such as "pkg:remote" passes. An
                    // empty read adds nothing.
                    val cmd = File("/proc/self/cmdline").readText().trim { it <= ' ' || it == '\u0000' }
                    if (cmd.isNotEmpty() && !cmd.startsWith(myPkg)) hits.add("cmdline:$cmd")
                } catch (_: Exception) {}
                // dataDir ne doit pas etre un conteneur clone
                try {
                    val dir = activity.applicationInfo.dataDir ?: ""
                    // Accepts /data/data/pkg, /data/user/N/pkg and /data/user_de/N/pkg. For
                    // example, /data/user/10/pkg passes and /data/user/0/other fails. A null
                    // dataDir becomes "", which fails and adds "datadir:".
                    val okDir = dir == "/data/data/$myPkg" ||
                        dir.matches(Regex("^/data/user(_de)?/\\d+/" + Pattern.quote(myPkg) + "$"))
                    if (!okDir) hits.add("datadir:$dir")
                } catch (_: Exception) {}
                // readlink /proc/self/fd/<N> d'un fichier interne ouvert en lecture seule
                try {
                    val probe = File(activity.filesDir, ".bk_probe")
                    // The probe file is created once and its content is irrelevant. It is opened
                    // only to get a descriptor whose kernel path can be resolved.
                    if (!probe.exists()) probe.writeText("1")
                    val pfd = ParcelFileDescriptor.open(probe, ParcelFileDescriptor.MODE_READ_ONLY)
                    // finally closes the descriptor even when readlink throws.
                    val fdPath = try {
                        android.system.Os.readlink("/proc/self/fd/" + pfd.fd) ?: ""
                    } finally {
                        pfd.close()
                    }
                    // There are three accepted shapes. The last accepts any /data/ path containing
                    // "/pkg/" unless it also contains "/virtual/".
                    val okFd = fdPath.startsWith("/data/data/$myPkg/") ||
                        Regex("^/data/user(_de)?/\\d+/" + Pattern.quote(myPkg) + "/").containsMatchIn(fdPath) ||
                        (fdPath.startsWith("/data/") && fdPath.contains("/$myPkg/") &&
                            !fdPath.contains("/virtual/"))
                    // Paths are cut to 120 characters to keep the joined reason short. An empty
                    // readlink result adds nothing.
                    if (fdPath.isNotEmpty() && !okFd) hits.add("fd:" + fdPath.take(120))
                } catch (_: Throwable) {}
                // sourceDir doit etre l'APK propre (pas /virtual/, pas le dossier d'un autre package)
                try {
                    val src = activity.applicationInfo.sourceDir ?: ""
                    // An installed APK path normally contains "/pkg-", as in
                    // /data/app/pkg-abc/base.apk. Any path under /data/ without "/pkg-" or "/pkg/"
                    // is a hit. Paths outside /data/, such as /system, pass.
                    if (src.isNotEmpty() && (src.contains("/virtual/") || (src.startsWith("/data/") &&
                            !src.contains("/$myPkg-") && !src.contains("/$myPkg/")))) {
                        hits.add("src:" + src.take(120))
                    }
                } catch (_: Exception) {}
                // catalogue noms de packages dans /proc/self/maps
                try {
                    val tokens = arrayOf(
                        "com.lbe.parallel", "com.parallel.space", "com.excelliance.dualaid",
                        "com.ludashi.dualspace", "com.ludashi.superboost", "info.cloneapp",
                        "com.jumobile.multiaccount", "com.oasisfeng.island", "com.bly.dkplat",
                        "com.polestar.multiaccount", "com.nox.mopen.app", "com.dualspace",
                        "com.cmaster", "clonemaster", "com.droid_clone", "com.applisto.appcloner",
                        "appcloner", "com.trendmicro.tmas", "com.lody.virtual", "com.swift.sandbox",
                        "io.va.exposed", "multiaccount", "multispace", "dualspace",
                        "parallelspace", "virtualapp", "cloneapp", "/virtual/"
                    )
                    // Faux positifs noms connus (instances WebView/GMS/Play/Chrome) a whitelister
                    val knownBases = arrayOf(
                        myPkg,
                        "com.google.android.webview", "com.android.webview",
                        "com.google.android.trichromelibrary", "com.android.chrome",
                        "com.google.android.gms", "com.google.android.gsf",
                        "com.android.vending"
                    )
                    // Captures the package name before its "-suffix" directory, optionally after
                    // one extra parent directory. For example,
                    // "/data/app/~~x/com.foo.bar-y/base.apk" yields "com.foo.bar", because the
                    // lazy quantifier stops at the first '-' that is followed by a directory.
                    val dataApp =
                        Pattern.compile("/data/app/(?:[^/]+/)?([a-zA-Z][a-zA-Z0-9_.]+?)-[^/]+/")
                    File("/proc/self/maps").useLines { lines ->
                        for (raw in lines) {
                            // Tokens are matched against the lowercased line, while the regex runs
                            // on the raw line so the package name keeps its case.
                            val line = raw.lowercase()
                            var hit = false
                            for (tok in tokens) {
                                if (line.contains(tok)) {
                                    hits.add("maps:$tok")
                                    hit = true
                                    break
                                }
                            }
                            // Scanning stops at the first hit of either kind, so at most one maps
                            // tag is added.
                            if (hit) break
                            val mm = dataApp.matcher(raw)
                            if (mm.find()) {
                                val base = mm.group(1)
                                // Prefix matching accepts names such as
                                // "com.google.android.gms.x". Including myPkg keeps the app's own
                                // mappings from counting.
                                if (!knownBases.any { base == it || base.startsWith(it) }) {
                                    hits.add("maps-pkg:$base")
                                    break
                                }
                            }
                        }
                    }
                } catch (_: Exception) {}
                // id utilisateur (myUid / 100000) ; 999 signale une app dupliquee
                val uid = try { android.os.Process.myUid() / 100000 } catch (_: Exception) { 0 }
                if (uid == 999) hits.add("dualapp:999")
                // why est renvoye dans la reponse, tronque a 300 caracteres
                val why = hits.joinToString(";").take(300)
                result.success(mapOf("clone" to hits.isNotEmpty(), "why" to why, "userId" to uid))
            }

            "a11yGesture" -> {
                // services Accessibility actifs pouvant effectuer des gestes
                val hits = ArrayList<String>()
                try {
                    val mgr = activity.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
                    for (svc in mgr.getEnabledAccessibilityServiceList(AccessibilityEvent.TYPES_ALL_MASK)) {
                        // Infix `and` binds tighter than `!=`, so this tests the masked capability
                        // bit against zero.
                        if (svc.capabilities and AccessibilityServiceInfo.CAPABILITY_CAN_PERFORM_GESTURES != 0) {
                            // A null service id is reported as "?".
                            hits.add((svc.id ?: "?").take(120))
                        }
                    }
                } catch (_: Exception) {}
                // dropped = compteur global des touches ecartees
                result.success(mapOf(
                    "services" to hits,
                    "dropped" to MainActivity.blockedTouchCount,
                    "sdk" to Build.VERSION.SDK_INT))
            }

            "setRenderer" -> {
                try {
                    val v = call.argument<String>("v")
                    val models = call.argument<List<String>>("models") ?: emptyList()
                    val model = (Build.MODEL ?: "").lowercase()
                    var renderer = "impeller"
                    // An explicit "skia" wins. Otherwise the renderer is skia when the lowercased
                    // model starts with any listed prefix: for example, "SM-A105F" matches
                    // "sm-a10". Any other v, including null, falls through to the model check.
                    if (v == "skia") {
                        renderer = "skia"
                    } else if (models.any { it.isNotBlank() && model.startsWith(it.lowercase()) }) {
                        renderer = "skia"
                    }
                    val prefs = activity.getSharedPreferences("broky_native", Context.MODE_PRIVATE)
                    // Writes only on change. Because the default is "impeller", a missing key and
                    // a stored "impeller" both skip the write.
                    if (prefs.getString("renderer", "impeller") != renderer) {
                        prefs.edit().putString("renderer", renderer).apply()
                    }
                    result.success(renderer)
                } catch (e: Exception) {
                    // Any failure answers null, and the preference is left as it was.
                    result.success(null)
                }
            }

            else -> result.notImplemented()
        }
    }

    private fun handleMediaCall(call: MethodCall, result: MethodChannel.Result, activity: MainActivity) {
        if (call.method == "scanAudio") {
            try {
                // The value from scanAudio is passed through unchanged, and any exception becomes
                // the error code SCAN_FAIL.
                result.success(activity.scanAudio())
            } catch (e: Exception) {
                result.error("SCAN_FAIL", e.message, null)
            }
        } else {
            result.notImplemented()
        }
    }

    private fun handleWifiCall(call: MethodCall, result: MethodChannel.Result, activity: MainActivity) {
        when (call.method) {
            "acquire" -> {
                val response = try {
                    val manager = activity.applicationContext
                        .getSystemService(Context.WIFI_SERVICE) as WifiManager
                    val sdk = Build.VERSION.SDK_INT
                    val mode = if (sdk >= Build.VERSION_CODES.Q) {
                        WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                    } else {
                        WifiManager.WIFI_MODE_FULL_HIGH_PERF
                    }
                    // The lock is created once and kept on the activity, so later calls reuse it.
                    // It keeps the mode it was created with.
                    if (activity.wifiLock == null) {
                        val lock = manager.createWifiLock(mode, "Sample:VoiceWifiLock")
                        // Without reference counting, one release frees the lock however many
                        // acquires came before. The isHeld check below also avoids a redundant
                        // acquire.
                        lock.setReferenceCounted(false)
                        activity.wifiLock = lock
                    }
                    val current = activity.wifiLock
                    if (current != null && !current.isHeld) {
                        current.acquire()
                    }
                    // held is read back after the attempt, so the response shows the lock's real
                    // state.
                    val held = activity.wifiLock?.isHeld == true
                    Log.i("SampleWifi", "wifiLock acquire mode=$mode held=$held")
                    mapOf("ok" to true, "mode" to mode, "held" to held, "sdk" to sdk)
                } catch (e: Exception) {
                    Log.w("SampleWifi", "wifiLock acquire fail: " + e.message)
                    // Failures still go through success with ok false, so Dart never receives a
                    // platform error from this call.
                    mapOf("ok" to false, "error" to (e.message ?: "unknown"))
                }
                result.success(response)
            }

            "status" -> {
                val lock = activity.wifiLock
                // status never creates a lock, so it reports false until acquire has run and
                // succeeded.
                val held = lock != null && lock.isHeld
                result.success(mapOf("held" to held, "sdk" to Build.VERSION.SDK_INT))
            }

            "release" -> result.success(activity.releaseWifiLock())

            else -> result.notImplemented()
        }
    }
}
