package app.platform

import android.content.Context
import com.umeng.commonsdk.UMConfigure

object PlatformHelpers {
    // The app key and channel are read from the manifest's UMENG_APPKEY and UMENG_CHANNEL meta-data.
    fun preInitAnalytics(context: Context) {
        UMConfigure.preInit(context, null, null)
    }
}
