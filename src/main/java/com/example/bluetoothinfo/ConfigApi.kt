/*
 * Stores an API key, an endpoint address and a per-device revision number in private shared
 * preferences, and posts one device's config to that endpoint to reconcile it. reconcile runs
 * request on a new thread, turns any exception into null and posts the outcome to the main looper,
 * so the callback may touch UI directly. request sends the cached rev and, on a 200 reply whose ok
 * flag is true, stores the returned rev for the next call. promptApiKey is the UI path for
 * entering the key; while it is blank, request returns null without contacting the network.
 */
package com.example.bluetoothinfo

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Config reconcile against the remote config endpoint. Per device: POST
 * {device_key, rev, dirty, name, config} with an X-Api-Key; the response is
 * authoritative. The last-synced rev is cached per device and sent with the
 * next request. On-demand, no background worker.
 */
object ConfigApi {

    private const val PREFS = "esn_config"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Returns an empty string when unset; trimming here and in setApiKey keeps stray whitespace
     * from the dialog out of the request header.
     */
    fun apiKey(ctx: Context): String = prefs(ctx).getString("api_key", "")?.trim() ?: ""
    fun setApiKey(ctx: Context, v: String) = prefs(ctx).edit().putString("api_key", v.trim()).apply()
    /**
     * Falls back to the built-in endpoint when the preference is absent.
     */
    fun configUrl(ctx: Context): String =
        prefs(ctx).getString("config_url", "https://api.example/config")?.trim() ?: ""
    fun hasKey(ctx: Context) = apiKey(ctx).isNotBlank()

    /**
     * Keyed per device, e.g. id "AA" reads "rev_AA"; 0 means no successful sync is recorded.
     */
    fun revFor(ctx: Context, deviceId: String): Int =
        prefs(ctx).getInt("rev_$deviceId", 0)

    /**
     * Called only from request, after a successful reply.
     */
    private fun setRev(ctx: Context, deviceId: String, rev: Int) =
        prefs(ctx).edit().putInt("rev_$deviceId", rev).apply()

    /** Prompt for the API key; persists on save. */
    fun promptApiKey(activity: Activity) {
        val input = EditText(activity).apply {
            hint = activity.getString(R.string.esn_key_hint)
            // Prefills the stored key so the user edits it instead of retyping it.
            setText(apiKey(activity))
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.esn_key_title)
            .setView(input)
            .setPositiveButton(R.string.save) { _, _ ->
                setApiKey(activity, input.text.toString())
                Toast.makeText(activity, activity.getString(R.string.esn_key_saved), Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * status and name come from optString, so they are empty strings when the reply omits them.
     */
    data class Result(
        val rev: Int,
        val status: String,
        val name: String,
        val config: JSONObject,
    )

    /**
     * Reconcile one device. [dirty] = device had local changes (upload them);
     * false = pull-only. Fires [onResult] on the main thread with null on
     * failure.
     */
    fun reconcile(
        ctx: Context,
        deviceId: String,
        dirty: Boolean,
        name: String,
        config: JSONObject,
        onResult: (Result?) -> Unit,
    ) {
        /**
         * The worker thread keeps only the application context, not the caller's possibly
         * short-lived Activity.
         */
        val app = ctx.applicationContext
        val main = Handler(Looper.getMainLooper())
        Thread {
            val r = try {
                request(app, deviceId, dirty, name, config)
            } catch (t: Throwable) {
                // Throwable is caught so URL, network and JSON errors all become a null result
                // instead of killing the thread.
                null
            }
            // The callback runs on the main thread for both outcomes.
            main.post { onResult(r) }
        }.start()
    }

    private fun request(
        ctx: Context,
        deviceId: String,
        dirty: Boolean,
        name: String,
        config: JSONObject,
    ): Result? {
        val key = apiKey(ctx)
        // A missing key or device id yields null with no network traffic.
        if (key.isBlank() || deviceId.isBlank()) return null
        val body = JSONObject()
            .put("device_key", deviceId)
            .put("rev", revFor(ctx, deviceId))
            .put("dirty", dirty)
            .put("name", name)
            .put("config", config)
            .toString()
        val conn = (URL(configUrl(ctx)).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 20000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("X-Api-Key", key)
        }
        val code: Int
        val resp: String
        // The disconnect is in finally, so a failed write or read still releases the connection.
        try {
            // The body must be written before responseCode is read, because reading it completes
            // the request.
            conn.outputStream.use { it.write(body.toByteArray()) }
            code = conn.responseCode
            // Non-2xx replies are read from errorStream, which can be null; orEmpty then leaves
            // resp empty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            resp = stream?.bufferedReader()?.readText().orEmpty()
        } finally {
            conn.disconnect()
        }
        // Only exactly 200 is accepted, so 201 or 204 also give null.
        if (code != 200) return null
        val json = JSONObject(resp)
        // A missing or false ok returns null and leaves the cached rev unchanged.
        if (!json.optBoolean("ok", false)) return null
        // optInt gives 0 when rev is absent, and that 0 is then cached.
        val rev = json.optInt("rev")
        setRev(ctx, deviceId, rev)
        return Result(
            rev = rev,
            status = json.optString("status"),
            name = json.optString("name"),
            config = json.getJSONObject("config"),
        )
    }
}
