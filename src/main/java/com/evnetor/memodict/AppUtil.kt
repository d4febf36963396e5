/*
 * Keeps process-wide state in a companion object: the current activity, the discovered storage
 * volumes, the internal storage path and a network type code. initStorage must run before the
 * rest, because it stores the activity that setKeepScreenOn, the notch probes and
 * updateNetworkType dereference with !!, and it fills storageVolumes, which
 * ImportMenu.listDirectory reads. Volumes are found by reflection on StorageManager and
 * StorageVolume. Each volume becomes a map with "path" and "removable" keys. The manufacturer
 * checks pair with vendor-specific notch probes, and the network type is encoded as 0, 1 or 2.
 */
package com.evnetor.memodict

import android.app.Activity
import android.os.Build
import android.os.storage.StorageManager
import android.util.Log
import android.view.WindowManager
import java.lang.reflect.Array
import java.lang.reflect.Method
import java.util.Vector

class AppUtil {

    companion object {
        /**
         * Every caller of getCurrentActivity in this object uses !!, so they throw until an
         * activity has been set here.
         */
        private var currentActivity: Activity? = null

        fun getCurrentActivity(): Activity? = currentActivity
        fun setCurrentActivity(activity: Activity?) {
            currentActivity = activity
        }

        @JvmField
        var storageVolumes = Vector<Any>()
        @JvmField
        var internalStoragePath: String? = null
        @JvmField
        var removableFlag: Boolean = false
        // 0 for no network, 1 for cellular, 2 for Wifi
        @JvmField
        var networkType = 0

        @JvmStatic
        fun getActivityPath(activity: Activity): String {
            return ""
        }

        @JvmStatic
        fun isHuawei(): Boolean {
            // The manufacturer string is lower-cased first, so "HUAWEI" and "Huawei" both match;
            // the other vendor checks follow the same pattern.
            return (Build.MANUFACTURER.toLowerCase() == "huawei")
        }

        fun isXiaomi(): Boolean {
            return (Build.MANUFACTURER.toLowerCase() == "xiaomi")
        }

        fun isOppo(): Boolean {
            return (Build.MANUFACTURER.toLowerCase() == "oppo")
        }

        fun isSamsung(): Boolean {
            return (Build.MANUFACTURER.toLowerCase() == "samsung")
        }

        fun isVivo(): Boolean {
            return (Build.MANUFACTURER.toLowerCase() == "vivo")
        }

        /**
         * Picks the first entry whose "removable" is false, since currentPath is assigned only
         * while still null. For example, [{"/sdcard1", true}, {"/storage/emulated/0", false},
         * {"/x", false}] yields "/storage/emulated/0". An empty vector makes the range 0..-1 empty
         * and returns null.
         */
        fun findInternalPath(dirs: Vector<Any>): String? {
            var currentPath: String? = null
            for (i in 0..(dirs.size - 1)) {
                // Each entry must hold both keys with non-null values of these types, or the casts
                // throw.
                val dir = dirs.elementAt(i) as Map<String, Any?>
                val path = dir.get("path") as String
                val removable = dir.get("removable") as Boolean
                if (false == removable) {
                    if (null == currentPath) {
                        currentPath = path
                    }
                }
            }
            return currentPath
        }

        @JvmStatic
        fun initStorage(activity: Activity) {
            // Order matters: the activity is stored first, then the volume list is rebuilt, and
            // the internal path is derived from that fresh list.
            setCurrentActivity(activity)
            storageVolumes = listStorageVolumes(activity)
            internalStoragePath = findInternalPath(storageVolumes)
        }

        /**
         * Finds getVolumeList by reflection and returns an empty vector if it is absent. getPath
         * and isRemovable are then resolved on StorageVolume, and each volume is turned into a
         * path/removable map.
         */
        fun listStorageVolumes(activity: Activity): Vector<Any> {
            val storage = Vector<Any>()
            val mStorageManager =
                    activity.getSystemService(Activity.STORAGE_SERVICE) as StorageManager

            val mGetVolumeList: Method
            try {
                Log.d("debug", "getSdDirectory mStorageManager=" + mStorageManager)
                mGetVolumeList =
                        mStorageManager.javaClass.getMethod("getVolumeList")
                Log.d("debug", "getSdDirectory getVolumeList=" + mGetVolumeList)
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
                return storage
            }

            try {
                val StorageVolumeClass =
                        Class.forName("android.os.storage.StorageVolume")
                val getPath =
                        StorageVolumeClass.getMethod("getPath")
                val isRemovable =
                        StorageVolumeClass.getMethod("isRemovable")
                var mStorageVolumeSdkRequired: Method? = null
                // getState is looked up only above KITKAT, and its value is used only in the debug
                // log.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    try {
                        mStorageVolumeSdkRequired =
                                StorageVolumeClass.getMethod("getState")
                    } catch (e1: NoSuchMethodException) {
                        e1.printStackTrace()
                    }

                }
                // If the invoke fails, volumeList is null and Array.getLength below throws, which
                // the outer catch absorbs, so the vector is returned empty.
                val volumeList = try {
                    mGetVolumeList.invoke(mStorageManager)
                } catch (e: Exception) {
                    Log.e("debug", "couldn't talk"
                            + "to volumes", e)
                    null
                }

                // java.lang.reflect.Array reads the returned object array without a compile-time
                // element type.
                val length = Array.getLength(volumeList)
                Log.d("debug", "getSdDirectory length=$length")

                for (i in 0..(length - 1)) {
                    val oneElement = Array.get(volumeList, i)
                    val path = getPath.invoke(oneElement) as String
                    val removable = isRemovable.invoke(oneElement) as Boolean
                    val getState: String? = if (mStorageVolumeSdkRequired != null) {
                        mStorageVolumeSdkRequired.invoke(oneElement) as String
                    } else {
                        null
                    }
                    // This map shape is what findInternalPath and ImportMenu.listDirectory read
                    // back.
                    val dir = hashMapOf<String,Any?>(
                            "path" to path, "removable" to removable)
                    storage.add(dir)

                    Log.d("debug", "getSdDirectory path=" + path
                            + "  removable=" + removable + " getState=" + getState)
                }
            } catch (e: Exception) {
                Log.e("debug", "couldn't talkto MountService", e)
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
            }

            return storage
        }

        @JvmStatic
        fun setKeepScreenOn(flag: Int) {
            val activity = getCurrentActivity()!!
            val window = activity.window

            if (0 != flag) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }

        @JvmStatic
        fun hasNotchHuawei(): Boolean {
            try {
                val activity = getCurrentActivity()!!
                val classloder = activity.classLoader
                // The vendor class is loaded through the activity's class loader; where it does
                // not exist, ClassNotFoundException leads to false.
                val clz = classloder.loadClass("com.huawei.android.util.HwNotchSizeUtil")
                val get = clz.getMethod("hasNotchInScreen")
                return get.invoke(clz) as Boolean
            } catch (ex: ClassNotFoundException) {
                Log.e("", "hasNotchAtHuawei ClassNotFoundException")
            } catch (e: NoSuchMethodException) {
                Log.e("", "hasNotchAtHuawei NoSuchMethodException")
            } catch (e: Exception) {
                Log.e("", "hasNotchAtHuawei Exception")
            }

            return false
        }

        fun hasNotchXiaomi(): Boolean {
            // Only the exact string "1" counts; an unset property yields null, which compares
            // unequal and gives false.
            return "1" == System.getProperty("ro.miui.notch")
        }

        fun hasNotchOppo(): Boolean {
            val activity = getCurrentActivity()!!
            return activity.packageManager.hasSystemFeature("com.oppo.feature.screen.heteromorphism")
        }

        fun hasNotchVivo(): Boolean {
            try {
                try {
                    val activity = getCurrentActivity()!!
                    val systemFeature = activity.classLoader.loadClass("android.util.FtFeature")
                    val systemMethod = systemFeature.getMethod("isFeatureSupport", Int::class.java)
                    // Any failure inside returns false, and the outer Throwable catch also
                    // swallows errors, falling through to false.
                    return systemMethod.invoke(systemFeature, 0x20) as Boolean
                } catch (e: ClassNotFoundException) {
                    Log.e("", "hasNotchAtVivo ClassNotFoundException")
                    return false
                } catch (e: NoSuchMethodException) {
                    Log.e("", "hasNotchAtVivo NoSuchMethodException")
                    return false
                } catch (e: Exception) {
                    Log.e("", "hasNotchAtVivo Exception")
                    return false
                }
            } catch (e: Throwable) {
            }
            return false
        }

        @Suppress("DEPRECATION")
        fun getNetworkType(context: android.content.Context): Int {

            var result = 0 // Returns connection type. 0: none; 1: mobile data; 2: Wifi

            // On this branch, active network types other than WIFI and MOBILE leave result at 0.
            if (Build.VERSION.SDK_INT< Build.VERSION_CODES.M) {
                val cm = context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
                val ni = cm.activeNetworkInfo
                if (ni == null) {
                    result = 0
                } else if (ni.type == android.net.ConnectivityManager.TYPE_WIFI) {
                    result = 2
                } else if (ni.type == android.net.ConnectivityManager.TYPE_MOBILE) {
                    result = 1
                }
            } else {
                val cm = context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
                val ni = cm.activeNetwork
                if (ni == null) {
                    result = 0
                } else {
                    // Cellular is tested before Wi-Fi, so a network reporting both transports
                    // yields 1.
                    val nc = cm.getNetworkCapabilities(ni)!!
                    if (nc.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        result = 1
                    } else if (nc.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) {
                        result = 2
                    } else {
                        result = 0
                    }
                }
            }
            return result
        }

        fun updateNetworkType() {
            val activity = getCurrentActivity()!!
            // The code is cached in the shared field, so readers of networkType see the value from
            // the latest call only.
            networkType = getNetworkType(activity)
        }
    }
}
