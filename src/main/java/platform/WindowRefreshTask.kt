package platform

import com.albevex.hywfgjzs.MainActivity

// One of the passes that MainActivity.refreshWindowLayout posts; each applies the title again.
class WindowRefreshTask(
    @JvmField val activity: MainActivity,
    @JvmField val pass: Int
) : Runnable {
    override fun run() {
        activity.applyAppTitle()
    }
}
