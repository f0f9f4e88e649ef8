package com.albevex.hywfgjzs

import android.content.Context
import com.github.dart_lang.jni.JniPlugin
import com.github.dart_lang.jni_flutter.JniFlutterPlugin
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin
import bridge.BridgePlugin
import first.FirstPlugin
import network.NetworkPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import second.SecondPlugin
import storage.StoragePlugin
import third.ThirdPlugin

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val basePlugins = listOf(JniPlugin::class, JniFlutterPlugin::class, BridgePlugin::class, NetworkPlugin::class, StoragePlugin::class)
    private val consentPlugins = listOf(FirstPlugin::class, SecondPlugin::class, ThirdPlugin::class, UmengCommonSdkPlugin::class)

    @Test
    fun startRegistersBasePluginsAndChannelAndConsentGroupOnlyAfterConsent() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("WiFi工具助手", activity.title)
        val engine = activity.flutterEngine!!
        assertEquals(basePlugins, engine.plugins.map { it::class })
        assertNotNull(engine.dartExecutor.binaryMessenger.handlers["fanhua/app_control"])

        RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .edit().putBoolean("flutter.privacy_consent_agreed", true).commit()
        val agreed = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(basePlugins + consentPlugins, agreed.flutterEngine!!.plugins.map { it::class })
    }
}
