/*
 * Runs as a WorkManager coroutine job for ShortcutUtil.createGameShortcut. It asks the game
 * catalogue for the product in its input data (product_id), in the market and language of the
 * web_locale preference, and downloads the product's tile image into cacheDir. On success it
 * passes on icon_name (the file's name in cacheDir) and product_title. An invalid id, a missing
 * product, a non-200 answer or any exception ends in failure.
 */
package com.rennolia.betterxc.worker

import android.content.Context
import android.util.Log
import androidx.preference.PreferenceManager
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.rennolia.betterxc.data.GamePassCatalogProducts
import com.squareup.moshi.Moshi
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class GetGameShortcutIconWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        try {
            val productId = inputData.getString("product_id")!!

            // Example: "en-US" gives market "US" and language "en-US".
            val locale = PreferenceManager.getDefaultSharedPreferences(applicationContext).getString("web_locale", "en-US")!!
            val market = locale.substringAfter("-")
            val url = "https://catalog.gamepass.com/v3/products?market=$market&language=$locale&hydration=RemoteLowJade0"

            val body = JSONObject().put("Products", JSONArray().put(productId)).toString()
            val request = Request.Builder()
                .url(url)
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()

            val client = OkHttpClient()
            val products = withContext(Dispatchers.IO) {
                client.newCall(request).execute().use { response ->
                    if (response.code != 200) {
                        return@use null
                    }

                    Moshi.Builder().build()
                        .adapter(GamePassCatalogProducts::class.java)
                        .fromJson(response.body!!.source())
                }
            } ?: return Result.failure()

            if (productId in products.invalidIds) {
                return Result.failure()
            }
            val product = products.products[productId] ?: return Result.failure()

            // The catalogue gives protocol-relative URLs such as "//host/image.png".
            var imageUrl = product.imageTile.url
            if (imageUrl.startsWith("//")) {
                imageUrl = "https:$imageUrl"
            }

            val iconName = "shortcut-icon-$productId.png"
            val saved = withContext(Dispatchers.IO) {
                client.newCall(Request.Builder().url(imageUrl).build()).execute().use { response ->
                    if (response.code != 200) {
                        return@use false
                    }

                    File(applicationContext.cacheDir, iconName).outputStream().use { outStream ->
                        response.body!!.byteStream().copyTo(outStream)
                    }
                    true
                }
            }
            if (!saved) {
                return Result.failure()
            }

            return Result.success(workDataOf(
                "icon_name" to iconName,
                "product_title" to product.productTitle,
            ))
        } catch (e: Exception) {
            Log.e("DOWNLOAD ERROR", e.message.toString())
            return Result.failure()
        }
    }
}
