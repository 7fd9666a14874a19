package permissions

import android.os.Build

/** Which storage permission this Android version asks for. */
object StoragePermissionHelper {
    /** From Android 10 on, with scoped storage, reading is asked for instead of writing. */
    @JvmStatic
    fun shouldUseReadStorage(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /** From Android 13 on, reading external storage is no longer granted to apps. */
    @JvmStatic
    fun shouldSkipReadStorage(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
}
