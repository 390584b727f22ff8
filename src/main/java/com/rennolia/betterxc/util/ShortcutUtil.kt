/*
 * Builds pinned home-screen shortcuts for cloud games and for remote-play consoles. For a game,
 * createGameShortcut shows a blocking progress dialog, runs GetGameShortcutIconWorker with the
 * product id and watches its WorkInfo. On success, onIconDownloaded loads the cached icon file the
 * worker named, pads it and pins a shortcut that opens a PLAY deep link. createConsoleShortcut
 * works at once from a bundled drawable. Both paths draw an 864 px foreground over a solid
 * background through generateAdaptiveIcon and hand the result to requestPinShortcut.
 */
package com.rennolia.betterxc.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.rennolia.betterxc.R
import com.rennolia.betterxc.worker.GetGameShortcutIconWorker

import java.io.File

class ShortcutUtil {
    companion object {
        /**
         * Builds the shortcut from the id, label, icon and intent and asks the launcher to pin it;
         * no IntentSender is passed, so the app hears nothing when the user accepts or declines.
         */
        private fun requestPinShortcut(context: Context, shortcutId: String, shortcutLabel: String, icon: IconCompat, intent: Intent) {
            val info = ShortcutInfoCompat.Builder(context, shortcutId)
                .setShortLabel(shortcutLabel)
                .setIcon(icon)
                .setIntent(intent)
                .build()

            ShortcutManagerCompat.requestPinShortcut(context, info, null)
        }

        /**
         * productInfo[1] is sent to the worker as the product id, and the whole list later feeds
         * the PLAY deep link, so the list needs at least two entries.
         */
        fun createGameShortcut(activity: AppCompatActivity, productInfo: List<String>) {
            // Checked before any dialog or work is started, so an unsupported launcher costs only
            // a toast.
            if (!ShortcutManagerCompat.isRequestPinShortcutSupported(activity)) {
                Toast.makeText(activity, "Your Home Launcher doesn't support creating shortcut", Toast.LENGTH_SHORT).show()
                return
            }

            // Not cancelable, so it stays up until the observer sees SUCCEEDED or FAILED and
            // dismisses it.
            val progressDialog = MaterialAlertDialogBuilder(activity)
                .setView(R.layout.dialog_progress)
                .setCancelable(false)
                .create()
            progressDialog.show()

            progressDialog.findViewById<TextView>(R.id.txt_progress_status)!!.text = "Generating shortcut..."
            progressDialog.findViewById<CircularProgressIndicator>(R.id.progress_circular)!!.visibility = View.VISIBLE

            val inputData = workDataOf("product_id" to productInfo[1])
            val request = OneTimeWorkRequest.Builder(GetGameShortcutIconWorker::class.java)
                .setInputData(inputData)
                .build()
            val workManager = WorkManager.getInstance(activity).apply {
                enqueue(request)
            }

            val workInfo = workManager.getWorkInfoByIdLiveData(request.id)
            // The activity is the lifecycle owner, so updates arrive only while it is started; if
            // it is destroyed before the work ends, no shortcut is pinned.
            workInfo.observe(activity) workInfoObserver@{
                // it can be null before WorkManager has info; null and states such as ENQUEUED or
                // RUNNING hit the empty branch and leave the dialog showing.
                when (it?.state) {
                    WorkInfo.State.SUCCEEDED -> {
                        progressDialog.dismiss()

                        val outputData = it.outputData
                        // The worker must put both keys in its output data; a missing key throws
                        // here.
                        val iconName = outputData.getString("icon_name")!!
                        val productTitle = outputData.getString("product_title")!!

                        onIconDownloaded(activity, productInfo, iconName, productTitle)
                    }

                    WorkInfo.State.FAILED -> {
                        progressDialog.dismiss()
                        Toast.makeText(activity, "Failed to create shortcut", Toast.LENGTH_SHORT).show()
                    }

                    else -> {}
                }
            }
        }

        private fun onIconDownloaded(context: Context, productInfo: List<String>, iconName: String, productTitle: String) {
            // The worker saved the image under cacheDir with the name it returned.
            val file = File(context.cacheDir, iconName)
            val bm = BitmapFactory.decodeFile(file.absolutePath)

            // Padding icon
            // Transparent 864x864 canvas that becomes the adaptive foreground layer.
            val targetBitmap = Bitmap.createBitmap(Constants.SHORTCUT_ICON_SIZE, Constants.SHORTCUT_ICON_SIZE, Bitmap.Config.ARGB_8888)
            val paint = Paint().apply {
                isAntiAlias = true
                isFilterBitmap = true
                isDither = true
            }

            val canvas = Canvas(targetBitmap)
            val fromRect = Rect(0, 0, bm.width, bm.height)

            // The destination spans 240 to 624 on each axis, so the game image is scaled into a
            // 384 px square centred in 864, about 44% of each side, inside the part of an adaptive
            // icon that launcher masks keep.
            val offset = Constants.SHORTCUT_ICON_PADDING
            val toRect = Rect(offset, offset, canvas.width - offset, canvas.height - offset)
            canvas.drawBitmap(bm, fromRect, toRect, paint)

            val icon = IconCompat.createWithAdaptiveBitmap(generateAdaptiveIcon(
                BitmapDrawable(context.resources, targetBitmap),
                ColorDrawable(Color.WHITE),
            ))

            val uri = DeepLinkUtil.generateUri(DeepLinkHost.PLAY, productInfo)
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }

            // Example: product id "ABC123" gives "xcloud-abc123-" plus the current milliseconds,
            // so pinning the same game twice makes two distinct shortcuts.
            val id = "xcloud-${productInfo[1].lowercase()}-${System.currentTimeMillis()}"
            requestPinShortcut(context, id, productTitle, icon, intent)
            // Its pixels were already copied into targetBitmap.
            bm.recycle()
        }

        fun createConsoleShortcut(context: Context, consoleName: String, serverId: String, resolution: String) {
            val shortcutId = "xhome-${serverId.lowercase()}-$resolution-${System.currentTimeMillis()}"
            // Only the exact string "720p" picks the dedicated drawable; any other resolution uses
            // the default one.
            val foregroundRes = if (resolution == "720p")
                R.drawable.ic_remote_play_720p_shortcut_foreground
            else
                R.drawable.ic_remote_play_shortcut_foreground
            val drawable = AppCompatResources.getDrawable(context, foregroundRes)!!

            val targetBitmap = Bitmap.createBitmap(Constants.SHORTCUT_ICON_SIZE, Constants.SHORTCUT_ICON_SIZE, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(targetBitmap)
            // Unlike the game icon, the drawable fills the whole 864 canvas with no padding, so
            // any margin must come from the drawable's own artwork.
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)

            val icon = IconCompat.createWithAdaptiveBitmap(generateAdaptiveIcon(
                BitmapDrawable(context.resources, targetBitmap),
                ColorDrawable(context.resources.getColor(R.color.ic_remote_play_shortcut_background, context.theme)),
            ))

            val intent = Intent(Intent.ACTION_VIEW).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                data = DeepLinkUtil.generateUri(DeepLinkHost.REMOTE_PLAY, listOf(serverId, resolution))
            }

            requestPinShortcut(context, shortcutId, consoleName, icon, intent)
            // The pinned icon uses the separate bitmap made by generateAdaptiveIcon, so this
            // canvas is no longer needed.
            targetBitmap.recycle()
        }

        /**
         * Puts bgDrawable under fgDrawable in an AdaptiveIconDrawable and draws it, with the
         * drawable's own layer scaling and mask, into a bitmap sized to the foreground's intrinsic
         * size; callers wrap the result with createWithAdaptiveBitmap.
         */
        private fun generateAdaptiveIcon(fgDrawable: Drawable, bgDrawable: Drawable): Bitmap {
            val adaptiveIconDrawable = AdaptiveIconDrawable(bgDrawable, fgDrawable)
            val targetBitmap = Bitmap.createBitmap(fgDrawable.intrinsicWidth, fgDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888)

            val canvas = Canvas(targetBitmap)
            adaptiveIconDrawable.setBounds(0, 0, canvas.width, canvas.height)
            adaptiveIconDrawable.draw(canvas)

            return targetBitmap
        }
    }
}
