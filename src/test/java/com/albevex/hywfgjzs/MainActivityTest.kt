/*
 * Checks MainActivity's own lifecycle work. It covers which plugins it registers and when, and
 * that it restores its title on resume and in passes posted for later. It also checks that destroy
 * turns the torch off and unregisters the download receiver. The consent group shows up at engine
 * setup only when consent is already stored, so the test stages consent and then launches a new
 * activity.
 */
package com.albevex.hywfgjzs

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import app.platform.DownloadCompleteReceiver
import app.platform.addCamera
import app.platform.agreeToPrivacy
import app.platform.grantCamera
import app.platform.launch
import com.github.dart_lang.jni.JniPlugin
import com.github.dart_lang.jni_flutter.JniFlutterPlugin
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin
import bridge.BridgePlugin
import first.FirstPlugin
import network.NetworkPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import second.SecondPlugin
import storage.StoragePlugin
import third.ThirdPlugin
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Order is checked, not just membership.
     */
    private val basePlugins = listOf(JniPlugin::class, JniFlutterPlugin::class, BridgePlugin::class, NetworkPlugin::class, StoragePlugin::class)
    private val consentPlugins = listOf(FirstPlugin::class, SecondPlugin::class, ThirdPlugin::class, UmengCommonSdkPlugin::class)

    @Test
    fun startRegistersBasePluginsAndChannelAndConsentGroupOnlyAfterConsent() {
        val activity = launch()
        assertEquals("WiFi工具助手", activity.title)
        val engine = activity.flutterEngine!!
        assertEquals(basePlugins, engine.plugins.map { it::class })
        // The channel handler is registered from the start, before consent.
        assertNotNull(engine.dartExecutor.binaryMessenger.handlers["fanhua/app_control"])

        agreeToPrivacy()
        assertEquals(basePlugins + consentPlugins, launch().flutterEngine!!.plugins.map { it::class })
    }

    @Test
    fun resumeAndTheLaterPassesApplyTheTitleAgain() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        activity.title = "other"
        // Pausing and resuming is enough to put the title back.
        controller.pause().resume()
        assertEquals("WiFi工具助手", activity.title)
        activity.title = "other"
        // Advancing the main looper by 1.5 s runs the title passes posted for later.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS)
        assertEquals("WiFi工具助手", activity.title)
    }

    @Test
    fun destroyTurnsTheTorchOffAndUnregistersTheReceiverEvenWhenOneFails() {
        val app = RuntimeEnvironment.getApplication()
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, flash = true)
        grantCamera()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().setTorch(true)
        // Torch on and a download started, so destroy has both to undo.
        controller.get().startUpdateDownload("https://example.com/a.apk")
        controller.destroy()
        assertFalse(shadowOf(app.getSystemService(CameraManager::class.java)).getTorchMode("0"))
        assertEquals(0, shadowOf(app).registeredReceivers.count { it.broadcastReceiver is DownloadCompleteReceiver })

        val unregistered = Robolectric.buildActivity(MainActivity::class.java).setup()
        unregistered.get().startUpdateDownload("https://example.com/a.apk")
        // Unregistering here makes the activity's own unregister fail during destroy. The test
        // shows destroy still finishes and clears downloadReceiver.
        unregistered.get().unregisterReceiver(unregistered.get().downloadReceiver)
        unregistered.destroy()
        assertNull(unregistered.get().downloadReceiver)
    }
}
