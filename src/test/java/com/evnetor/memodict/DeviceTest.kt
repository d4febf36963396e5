/*
 * Checks device helpers with Robolectric shadows: the crash log, the choice of storage volume, the
 * keep-screen-on flag, network type detection and the maker and notch checks. Each check sets up
 * the platform state through a shadow first, then calls AppUtil or CrashHandler and reads the
 * result. The crash log is written into the folder set up by start(), so start() must run first.
 */
package com.evnetor.memodict

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.util.Vector

@RunWith(RobolectricTestRunner::class)
class DeviceTest : AppTestBase() {
    @Test
    fun anUncaughtExceptionAfterStartGoesToTheCrashLog() {
        start()
        // Called directly instead of throwing, so the handler runs in the test thread and the log
        // exists as soon as it returns.
        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val log = File(dir, "crash.log").readText()
        assertTrue(log.contains("java.lang.IllegalStateException: boom"))
        assertTrue(log.contains("手机制造商:"))
        // The API level shown is the one Robolectric runs under, 35 here.
        assertTrue(log.contains("android版本号API：35"))
    }

    @Test
    fun storageVolumesKeepScreenOnAndTheNetworkType() {
        val activity = start()
        val volumes = Vector<Any>(listOf(mapOf("path" to "/sd", "removable" to true), mapOf("path" to "/in", "removable" to false), mapOf("path" to "/in2", "removable" to false)))
        // Both /in and /in2 are non-removable; the first one in the list is returned.
        assertEquals("/in", AppUtil.findInternalPath(volumes))
        // A list with only removable volumes gives null.
        assertNull(AppUtil.findInternalPath(Vector(listOf(volumes[0]))))

        AppUtil.setKeepScreenOn(1)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        AppUtil.setKeepScreenOn(0)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        // With wifi only, the type is 2.
        assertEquals(2, AppUtil.getNetworkType(activity))
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        // With cellular added to the same capabilities the type becomes 1, so cellular wins when
        // both are present.
        assertEquals(1, AppUtil.getNetworkType(activity))
        shadowOf(cm).setDefaultNetworkActive(false)
        shadowOf(cm).setActiveNetworkInfo(null)
        // With no default network and no network info, the stored type becomes 0.
        AppUtil.updateNetworkType()
        assertEquals(0, AppUtil.networkType)
    }

    @Test
    fun notchChecksOnADeviceOfAnotherMaker() {
        val activity = start()
        ShadowBuild.setManufacturer("Vivo")
        assertTrue(AppUtil.isVivo())
        // The maker string selects exactly one maker check.
        assertFalse(AppUtil.isHuawei() || AppUtil.isXiaomi() || AppUtil.isOppo() || AppUtil.isSamsung())
        assertFalse(AppUtil.hasNotchHuawei())
        assertFalse(AppUtil.hasNotchVivo())
        assertFalse(AppUtil.hasNotchOppo())
        // The Oppo check reads this package manager feature.
        shadowOf(activity.packageManager).setSystemFeature("com.oppo.feature.screen.heteromorphism", true)
        assertTrue(AppUtil.hasNotchOppo())
        // The Xiaomi check reads a JVM system property; it is cleared again because system
        // properties stay set for later tests in the same JVM.
        System.setProperty("ro.miui.notch", "1")
        assertTrue(AppUtil.hasNotchXiaomi())
        System.clearProperty("ro.miui.notch")
        assertFalse(AppUtil.hasNotchXiaomi())
    }
}
