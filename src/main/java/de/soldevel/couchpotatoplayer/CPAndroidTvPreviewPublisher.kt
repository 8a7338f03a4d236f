/*
 * Keeps one Android TV preview channel on Android O and later and fills it with programs parsed
 * from a JSON payload. publish saves the payload in shared preferences, finds or creates the
 * channel, replaces all its programs and asks the system to make the channel browsable.
 * republishSaved replays the saved payload, and clear deletes the programs and the channel and
 * drops both saved values. The channel id is cached in preferences; when the cached row is gone,
 * it is found again by matching the internal provider id in the channels table. Errors are logged
 * and returned as false.
 */
package de.soldevel.couchpotatoplayer

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.tv.TvContract
import android.net.Uri
import android.os.Build
import android.util.Log

import org.json.JSONArray
import org.json.JSONObject

import java.net.URLEncoder

object CPAndroidTvPreviewPublisher {
    private const val TAG = "CPAndroidTvPreview"
    private const val PREFS_NAME = "CPAndroidTvPreview"
    private const val PREF_CHANNEL_ID = "channelId"
    private const val PREF_PAYLOAD = "payload"
    /**
     * Stored on the channel row so findExistingChannelId can locate it when the cached id is
     * missing or stale.
     */
    private const val CHANNEL_INTERNAL_ID = "couchpotato-main-preview-channel"
    private const val CHANNEL_NAME = "CouchPotatoPlayer"
    private const val DEEP_LINK_SCHEME = "de.soldevel.couchpotatoplayer"
    private const val DEEP_LINK_HOST = "top-shelf"
    /**
     * Caps how many programs each publish inserts, and is also the base value for program weights.
     */
    private const val MAX_PROGRAMS = 20

    fun publish(context: Context, payload: String): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return try {
            // The payload is saved before any channel work, so republishSaved can retry it even
            // when the rest of this publish fails.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_PAYLOAD, payload)
                .apply()
            // If the provider refuses the channel insert, this returns false without touching
            // programs.
            val channelId = ensureChannel(context) ?: return false
            replacePrograms(context, channelId, payload)
            TvContract.requestChannelBrowsable(context, channelId)
            true
        } catch (error: Exception) {
            Log.w(TAG, "Could not publish Android TV preview channel.", error)
            false
        }
    }

    /**
     * Returns false when nothing is saved, for example after clear. It has no version check of its
     * own because publish does that check.
     */
    fun republishSaved(context: Context): Boolean {
        val payload = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(PREF_PAYLOAD, null) ?: return false
        return publish(context, payload)
    }

    fun clear(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return try {
            // Programs are deleted before the channel row. When no channel is found, only the
            // preferences are removed and the result is still true.
            val channelId = findExistingChannelId(context)
            if (channelId != null) {
                context.contentResolver.delete(
                    TvContract.buildPreviewProgramsUriForChannel(channelId),
                    null,
                    null,
                )
                context.contentResolver.delete(TvContract.buildChannelUri(channelId), null, null)
            }
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(PREF_CHANNEL_ID)
                .remove(PREF_PAYLOAD)
                .apply()
            true
        } catch (error: Exception) {
            Log.w(TAG, "Could not clear Android TV preview channel.", error)
            false
        }
    }

    /**
     * Reuses a found channel. Otherwise it inserts a preview channel whose app link is the home
     * deep link, caches the new id and writes the logo. Returns null only when the insert yields
     * no URI.
     */
    private fun ensureChannel(context: Context): Long? {
        findExistingChannelId(context)?.let { return it }
        val values = ContentValues().apply {
            put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW)
            put(TvContract.Channels.COLUMN_DISPLAY_NAME, CHANNEL_NAME)
            put(TvContract.Channels.COLUMN_DESCRIPTION, "Recent and favorite content")
            put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID, CHANNEL_INTERNAL_ID)
            put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, homeUri().toString())
        }
        val uri = context.contentResolver.insert(TvContract.Channels.CONTENT_URI, values) ?: return null
        // The new row id is the trailing numeric segment of the URI that the insert returned.
        val id = ContentUris.parseId(uri)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(PREF_CHANNEL_ID, id)
            .apply()
        writeChannelLogo(context, id)
        return id
    }

    private fun findExistingChannelId(context: Context): Long? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // -1 means nothing is cached, and any value of 0 or below is treated as absent.
        val saved = prefs.getLong(PREF_CHANNEL_ID, -1L)
        // A cached id whose row was removed fails channelExists and falls through to the full scan
        // below.
        if (saved > 0L && channelExists(context, saved)) return saved

        val projection = arrayOf(TvContract.Channels._ID, TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID)
        // Scans the channel rows and takes the first one whose internal provider id matches,
        // caching that id again. If either column index is -1, every row is skipped.
        context.contentResolver.query(TvContract.Channels.CONTENT_URI, projection, null, null, null)?.use { cursor ->
            val idIndex = cursor.getColumnIndex(TvContract.Channels._ID)
            val providerIndex = cursor.getColumnIndex(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID)
            while (cursor.moveToNext()) {
                if (providerIndex >= 0 && cursor.getString(providerIndex) == CHANNEL_INTERNAL_ID && idIndex >= 0) {
                    val id = cursor.getLong(idIndex)
                    prefs.edit().putLong(PREF_CHANNEL_ID, id).apply()
                    return id
                }
            }
        }
        return null
    }

    private fun channelExists(context: Context, channelId: Long): Boolean {
        val uri = TvContract.buildChannelUri(channelId)
        context.contentResolver.query(uri, arrayOf(TvContract.Channels._ID), null, null, null)?.use {
            // True only when the provider returns at least one row for this id; a null cursor also
            // gives false.
            return it.moveToFirst()
        }
        return false
    }

    private fun replacePrograms(context: Context, channelId: Long, payload: String) {
        // Deletion happens before parsing, so a payload that is not a JSON object leaves the
        // channel with no programs and makes publish return false.
        context.contentResolver.delete(TvContract.buildPreviewProgramsUriForChannel(channelId), null, null)
        val json = JSONObject(payload)
        val entries = mutableListOf<PreviewEntry>()
        // Collection order sets priority: recent, then favorites, then live. Only the first
        // MAX_PROGRAMS entries are kept, so 15 recent and 10 favorites keep all 15 recent and the
        // first 5 favorites.
        collectEntries(entries, json.optJSONArray("recentItems"), "recent")
        collectEntries(entries, json.optJSONArray("favoriteItems"), "favorite")
        collectEntries(entries, json.optJSONArray("liveChannels"), "live")

        entries.take(MAX_PROGRAMS).forEachIndexed { index, entry ->
            val values = ContentValues().apply {
                put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId)
                put(TvContract.PreviewPrograms.COLUMN_TITLE, entry.name)
                put(TvContract.PreviewPrograms.COLUMN_TYPE, programType(entry.type))
                // Combines kind and id, for example "favorite:42".
                put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, "${entry.kind}:${entry.id}")
                put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, topShelfUri(entry.kind, entry.id).toString())
                // Entries with neither icon nor logo fall back to the bundled banner drawable.
                put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, entry.icon ?: defaultPosterUri(context).toString())
                put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, TvContract.PreviewPrograms.ASPECT_RATIO_16_9)
                put(TvContract.PreviewPrograms.COLUMN_THUMBNAIL_ASPECT_RATIO, TvContract.PreviewPrograms.ASPECT_RATIO_16_9)
                put(TvContract.PreviewPrograms.COLUMN_BROWSABLE, 1)
                put(TvContract.PreviewPrograms.COLUMN_SEARCHABLE, 1)
                // Weight drops with position: the first entry gets 20 and the twentieth gets 1.
                put(TvContract.PreviewPrograms.COLUMN_WEIGHT, MAX_PROGRAMS - index)
                put(TvContract.PreviewPrograms.COLUMN_LIVE, if (entry.type == "live") 1 else 0)
            }
            context.contentResolver.insert(TvContract.PreviewPrograms.CONTENT_URI, values)
        }
    }

    /**
     * A null array adds nothing. Elements that are not objects are skipped, as are items whose
     * trimmed id or name is empty.
     */
    private fun collectEntries(entries: MutableList<PreviewEntry>, items: JSONArray?, kind: String) {
        if (items == null) return
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val id = item.optString("id").trim()
            val name = item.optString("name").trim()
            if (id.isEmpty() || name.isEmpty()) continue
            // Live entries are always typed "live". Other entries use the item's type, or "vod"
            // when the key is absent.
            val type = if (kind == "live") "live" else item.optString("type", "vod")
            // Uses a non-blank icon first, then a non-blank logo, otherwise null.
            val icon = item.optString("icon").takeIf { it.isNotBlank() } ?: item.optString("logo").takeIf { it.isNotBlank() }
            entries.add(PreviewEntry(id, kind, type, name, icon))
        }
    }

    /**
     * Any other type string maps to TYPE_CLIP.
     */
    private fun programType(type: String): Int = when (type) {
        "vod" -> TvContract.PreviewPrograms.TYPE_MOVIE
        "series" -> TvContract.PreviewPrograms.TYPE_TV_SERIES
        "live" -> TvContract.PreviewPrograms.TYPE_CHANNEL
        else -> TvContract.PreviewPrograms.TYPE_CLIP
    }

    private fun writeChannelLogo(context: Context, channelId: Long) {
        // The logo is skipped without error when the drawable cannot be decoded or the output
        // stream cannot be opened.
        val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.android_tv_banner) ?: return
        context.contentResolver.openOutputStream(TvContract.buildChannelLogoUri(channelId))?.use { output ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        }
    }

    private fun homeUri(): Uri =
        Uri.Builder().scheme(DEEP_LINK_SCHEME).authority(DEEP_LINK_HOST).build()

    /**
     * Only the id is URL-encoded; for example, id "a b" becomes "a+b". kind comes from the fixed
     * strings passed to collectEntries.
     */
    private fun topShelfUri(kind: String, id: String): Uri =
        Uri.parse("$DEEP_LINK_SCHEME://$DEEP_LINK_HOST?kind=$kind&id=${URLEncoder.encode(id, "UTF-8")}")

    /**
     * Refers to the banner drawable by its numeric resource id inside this package.
     */
    private fun defaultPosterUri(context: Context): Uri =
        Uri.parse("android.resource://${context.packageName}/${R.drawable.android_tv_banner}")

    private data class PreviewEntry(
        val id: String,
        val kind: String,
        val type: String,
        val name: String,
        val icon: String?,
    )
}
