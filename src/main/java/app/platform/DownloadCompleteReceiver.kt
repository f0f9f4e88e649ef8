/*
 * Reacts to DownloadManager completion broadcasts for the update package the activity started, and
 * leads the user toward installing it. It ignores other download ids, checks the download status
 * through a DownloadManager query, then confirms that the file recorded on the activity still
 * exists. On Android 8.0 and later, without permission to install unknown apps, it opens that
 * settings screen instead. Otherwise it opens the package installer on a FileProvider URI.
 */
package app.platform

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import com.albevex.hywfgjzs.MainActivity

class DownloadCompleteReceiver(
    @JvmField val activity: MainActivity
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val completedDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        // Completions of other downloads, and broadcasts without an id (read as -1), are ignored.
        if (completedDownloadId != activity.downloadId) {
            return
        }

        val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // use closes the cursor; an empty cursor or a missing status column counts as failure.
        val success = downloadManager.query(DownloadManager.Query().setFilterById(completedDownloadId)).use { cursor ->
            if (cursor.moveToFirst()) {
                val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                statusIndex >= 0 && cursor.getInt(statusIndex) == DownloadManager.STATUS_SUCCESSFUL
            } else {
                false
            }
        }

        if (!success) {
            Toast.makeText(context, "更新包下载失败，请稍后重试", Toast.LENGTH_SHORT).show()
            return
        }

        // With no recorded file, handling ends silently without a toast.
        val file = activity.downloadFile ?: return
        if (!file.exists()) {
            Toast.makeText(activity, "更新包不存在，请重新下载", Toast.LENGTH_SHORT).show()
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            val settingsIntent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}")
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            Toast.makeText(activity, "请允许安装未知来源应用后继续更新", Toast.LENGTH_LONG).show()
            activity.startActivity(settingsIntent)
            // Installation is not started in this pass once the user has been sent to settings.
            return
        }

        // The authority must match a FileProvider configured for this file's location, or
        // getUriForFile throws IllegalArgumentException.
        val fileUri = FileProvider.getUriForFile(
            activity,
            "com.albevex.hywfgjzs.update.fileprovider",
            file
        )
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(fileUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Grants the installer read access to the content URI, which it could not open
            // otherwise.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(installIntent)
    }
}
