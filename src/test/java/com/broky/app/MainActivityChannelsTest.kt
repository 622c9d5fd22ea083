package com.broky.app

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.media.AudioManager
import android.media.MediaDrm
import android.media.MediaRecorder
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBuild

/**
 * These names must match the list in MainActivity.configureFlutterEngine, whose order gives
 * DeviceCheckHandler the kinds 0, 1 and 2.
 */
private const val DEVICE = "app/device"
private const val MEDIA = "app/media"
private const val WIFI = "app/wifi"

/** Stands in for the device's DRM: its unique id is whatever the test puts here; null throws. */
@Implements(MediaDrm::class)
class DeviceDrm {
    companion object {
        /**
         * Starts empty; the widevine test expects an empty id, like an unreadable one, to answer
         * null.
         */
        var deviceId: ByteArray? = ByteArray(0)
        /**
         * Counts release calls, so a test can see the DRM object released even when reading the id
         * throws.
         */
        var released = 0
    }

    /**
     * A null id throws here, which sends the handler down its failure path without a real DRM.
     */
    @Implementation
    fun getPropertyByteArray(name: String): ByteArray = deviceId ?: throw IllegalStateException("unprovisioned")

    @Implementation
    fun release() { released++ }
}

/** Serves audio rows under the media store's authority, or throws when told to fail. */
class AudioProvider : ContentProvider() {
    /**
     * Set after setup to make the next query throw.
     */
    var fail = false

    /**
     * Ignores the selection and order; the caller's columns name each value, so each row must give
     * id, title, artist and duration in the order scanAudio asks for them.
     */
    override fun query(uri: Uri, columns: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        if (fail) throw IllegalStateException("media store gone") else MatrixCursor(columns).apply {
            // scanAudio appends each id to the audio content uri, so the second row's uri ends in
            // /9.
            addRow(arrayOf<Any>(7L, "First", "Band", 1000L))
            addRow(arrayOf<Any>(9L, "Second", "Band", 2000L))
        }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class MainActivityChannelsTest {
    /**
     * setup runs creation through resume, so provideFlutterEngine and configureFlutterEngine have
     * run before any send.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * blockedTouchCount lives in a companion object, so tests compare differences of this count,
     * never its absolute value.
     */
    private fun MainActivity.dropped() = send(DEVICE, "a11yGesture").map["dropped"] as Int

    @Test
    fun startJoinsTheThreeChannels() {
        val activity = start()
        // Each channel answers a map or a list here, which shows that it reached its handler and
        // not the messenger's notImplemented.
        assertEquals(false, activity.send(DEVICE, "antiClick").map["drop"])
        assertEquals(emptyList<Any>(), activity.send(MEDIA, "scanAudio").value)
        assertEquals(false, activity.send(WIFI, "status").map["held"])
    }

    @Test
    fun unknownMethodsAreNotImplementedOnEachChannel() {
        val activity = start()
        for (channel in listOf(DEVICE, MEDIA, WIFI)) {
            // An unknown method and a channel with no handler give the same kind, so this checks
            // only the reply.
            assertEquals("notImplemented", activity.send(channel, "unknown").kind)
        }
    }

    @Test
    fun antiClickDropsAndCountsTouchesOnlyForBooleanTrue() {
        val activity = start()
        // The string "true" below turns blocking off again, as its false reply shows.
        assertEquals(true, activity.send(DEVICE, "antiClick", mapOf("drop" to true)).map["drop"])
        val before = activity.dropped()
        activity.tap()
        // One tap dispatches down and up, so the count rises by two: from 0 to 2, for example.
        assertEquals(before + 2, activity.dropped())
        assertEquals(false, activity.send(DEVICE, "antiClick", mapOf("drop" to "true")).map["drop"])
        activity.tap()
        assertEquals(before + 2, activity.dropped())
    }

    @Test
    fun a11yGestureListsOnlyServicesThatCanPerformGestures() {
        val activity = start()
        val manager = shadowOf(activity.getSystemService(AccessibilityManager::class.java))
        manager.setEnabled(true)
        // Only the service whose capabilities are 0x20 is expected back, written as
        // package/.ShortClass.
        manager.setEnabledAccessibilityServiceList(listOf(service("Swiper", 0x20), service("Reader", 0x01)))
        assertEquals(listOf("com.other/.Swiper"), activity.send(DEVICE, "a11yGesture").map["services"])
    }

    private fun service(name: String, capabilities: Int) = AccessibilityServiceInfo().also {
        it.capabilities = capabilities
        it.componentName = ComponentName("com.other", "com.other.$name")
    }

    @Test
    fun micStateCountsActiveRecorders() {
        val activity = start()
        val audio = shadowOf(activity.getSystemService(AudioManager::class.java))
        val mic = MediaRecorder.AudioSource.MIC
        // Two active configurations are set, so the reply counts 2 recorders.
        audio.setActiveRecordingConfigurations(listOf(
            audio.createActiveRecordingConfiguration(1, mic, "com.a"),
            audio.createActiveRecordingConfiguration(2, mic, "com.b")), false)
        assertEquals(2, activity.send(DEVICE, "micState").map["recorders"])
    }

    @Test
    @Config(shadows = [DeviceDrm::class])
    fun widevineIdHashesTheDrmIdAndAnswersNullForAnEmptyOrUnreadableOne() {
        val activity = start()
        // The expected reply is 64 hex digits, a 32-byte digest of these id bytes.
        DeviceDrm.deviceId = "abc".toByteArray()
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            activity.send(DEVICE, "widevineId").value)
        DeviceDrm.deviceId = ByteArray(0)
        assertEquals("success null", activity.send(DEVICE, "widevineId").toString())
        // The shadow throws for a null id, yet the reply is still success with null; released
        // going from 0 to 1 shows the DRM object is released on that path.
        DeviceDrm.deviceId = null
        DeviceDrm.released = 0
        assertEquals("success null", activity.send(DEVICE, "widevineId").toString())
        assertEquals(1, DeviceDrm.released)
    }

    @Test
    fun getSsaidAnswersAndroidId() {
        val activity = start()
        // Robolectric's settings store lets the test choose the id it expects back.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "5e1f0a9c")
        assertEquals("5e1f0a9c", activity.send(DEVICE, "getSsaid").value)
    }

    @Test
    fun secureSetsAndClearsFlagSecure() {
        val activity = start()
        val secure = WindowManager.LayoutParams.FLAG_SECURE
        activity.send(DEVICE, "secure", mapOf("on" to true))
        assertTrue(activity.window.attributes.flags and secure != 0)
        activity.send(DEVICE, "secure", mapOf("on" to false))
        assertEquals(0, activity.window.attributes.flags and secure)
    }

    @Test
    fun cloneCheckTagsForeignDataAndSourceDirs() {
        val activity = start()
        val info = activity.applicationInfo
        // A data dir under user 10 and a source dir, both in the app's own package, are expected
        // to add neither tag.
        info.dataDir = "/data/user/10/com.broky.app"
        info.sourceDir = "/data/app/com.broky.app-1/base.apk"
        val accepted = activity.send(DEVICE, "cloneCheck").map["why"] as String
        assertFalse(accepted.contains("datadir:") || accepted.contains("src:"))
        // With another package in both paths, clone becomes true and each tag carries its path;
        // the src tag keeps only the directory, with a trailing slash.
        info.dataDir = "/data/user/0/other"
        info.sourceDir = "/data/app/com.other-1/base.apk"
        val cloned = activity.send(DEVICE, "cloneCheck").map
        assertEquals(true, cloned["clone"])
        val why = cloned["why"] as String
        assertTrue(why.contains("datadir:/data/user/0/other") && why.contains("src:/data/app/com.other-1/"))
    }

    @Test
    fun setRendererStoresTheChoiceThatTheNextStartUses() {
        val activity = start()
        assertEquals("skia", activity.send(DEVICE, "setRenderer", mapOf("v" to "skia")).value)
        // A second start reads the stored choice in provideFlutterEngine, so its engine gets
        // Impeller turned off.
        assertEquals(listOf("--enable-impeller=false"), start().flutterEngine!!.dartVmArgs?.toList())
        ShadowBuild.setModel("SM-A105F")
        val models = mapOf("v" to "impeller", "models" to listOf("", "Sm-A10"))
        // A listed entry that matches the model regardless of case, Sm-A10 against SM-A105F, gives
        // skia even though v asks for impeller.
        assertEquals("skia", activity.send(DEVICE, "setRenderer", models).value)
        val others = mapOf("models" to listOf("pixel"))
        // With no matching model and no v, impeller is stored, and the next start gets the default
        // engine with null args.
        assertEquals("impeller", activity.send(DEVICE, "setRenderer", others).value)
        assertNull(start().flutterEngine!!.dartVmArgs)
    }

    @Test
    fun scanAudioListsTheMediaStoreAndFailsWithScanFail() {
        // The provider is registered under the media store's authority, so contentResolver queries
        // for the audio uri reach it.
        val provider = Robolectric.setupContentProvider(AudioProvider::class.java, MediaStore.AUTHORITY)
        val activity = start()
        val files = activity.send(MEDIA, "scanAudio").value as List<*>
        assertEquals(listOf("First", "Second"), files.map { (it as Map<*, *>)["title"] })
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        assertEquals("$uri/9", (files[1] as Map<*, *>)["uri"])
        provider.fail = true
        // For an error reply, Reply keeps the error code in value.
        assertEquals("SCAN_FAIL", activity.send(MEDIA, "scanAudio").value)
    }

    @Test
    fun wifiLockIsAcquiredReleasedAndReused() {
        val activity = start()
        assertEquals(false, activity.send(WIFI, "status").map["held"])
        val acquired = activity.send(WIFI, "acquire").map
        // The test expects ok and held to be true and mode to be 4.
        assertEquals(listOf(true, true, 4), listOf(acquired["ok"], acquired["held"], acquired["mode"]))
        assertEquals(true, activity.send(WIFI, "status").map["held"])
        val lock = activity.wifiLock
        assertEquals(true, activity.send(WIFI, "release").value)
        assertEquals(false, activity.send(WIFI, "status").map["held"])
        // A second release answers false, because releaseWifiLock finds the lock no longer held.
        assertEquals(false, activity.send(WIFI, "release").value)
        activity.send(WIFI, "acquire")
        // releaseWifiLock leaves wifiLock set, so acquiring again reuses the same lock object.
        assertSame(lock, activity.wifiLock)
        assertEquals(true, activity.send(WIFI, "status").map["held"])
    }
}
