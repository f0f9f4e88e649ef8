/*
 * Checks what happens when the download-complete broadcast arrives for an update started through
 * the channel. downloading() starts a download and sets the status the download manager will
 * report for it. complete() broadcasts completion for an id and idles the main looper, so the
 * receiver's work is done before the asserts. Outcomes are read from started activities and from
 * the latest toast.
 */
package app.platform

import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.albevex.hywfgjzs.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadCompleteReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun downloading(status: Int): MainActivity {
        val activity = launch()
        activity.call("downloadUpdatePackage", "url" to "https://example.com/a.apk")
        shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(activity.downloadId)).status = status
        return activity
    }

    private fun complete(id: Long) {
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun finishedDownloadOpensTheInstallerThroughTheFileProvider() {
        val activity = downloading(DownloadManager.STATUS_SUCCESSFUL)
        activity.downloadFile!!.writeText("apk")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        complete(activity.downloadId)

        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is offered through the app's FileProvider as a content URI, with read permission
        // granted to the opening app.
        assertEquals("content://com.albevex.hywfgjzs.update.fileprovider/updates/${activity.downloadFile!!.name}", install.dataString)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun otherFailedMissingOrForbiddenDownloadsDoNotInstall() {
        val failed = downloading(DownloadManager.STATUS_FAILED)
        // A completion for another id is ignored: the latest toast is still the one shown when the
        // download started.
        complete(failed.downloadId + 1)
        assertEquals("更新包已开始下载", ShadowToast.getTextOfLatestToast())
        complete(failed.downloadId)
        assertEquals("更新包下载失败，请稍后重试", ShadowToast.getTextOfLatestToast())

        // Status successful but the file never written: the missing-file toast, and no installer.
        val missing = downloading(DownloadManager.STATUS_SUCCESSFUL)
        complete(missing.downloadId)
        assertEquals("更新包不存在，请重新下载", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(missing).nextStartedActivity)

        missing.downloadFile!!.writeText("apk")
        // With installs from unknown sources not allowed, the user is sent to that settings page
        // for this package instead.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        complete(missing.downloadId)
        assertEquals("请允许安装未知来源应用后继续更新", ShadowToast.getTextOfLatestToast())
        val settings = shadowOf(missing).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.albevex.hywfgjzs", settings.dataString)
    }
}
