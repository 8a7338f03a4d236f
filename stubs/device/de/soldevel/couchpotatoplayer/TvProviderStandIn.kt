/*
 * Stand-in for the TV provider: the Android TV system app that owns TvContract's authority
 * ("android.media.tv"), which this machine lacks. Written from what CPAndroidTvPreviewPublisher
 * calls: it keeps channels and preview programs in memory and each channel's logo in a file,
 * answering insert, query, delete and openFile for Channels.CONTENT_URI, buildChannelUri(id),
 * buildChannelLogoUri(id), PreviewPrograms.CONTENT_URI and buildPreviewProgramsUriForChannel(id).
 * TvContract.requestChannelBrowsable goes to the system's TV input service, which Robolectric
 * lacks too (the call would find no TvInputManager and do nothing): install() also registers a
 * plain ITvInputManager that answers with empty values and records the channels asked for.
 * A test or the start example plays the device with `val tv = TvProviderStandIn.install()`.
 */
package de.soldevel.couchpotatoplayer

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.media.tv.ITvInputManager
import android.media.tv.TvContract
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import java.lang.reflect.Proxy
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowServiceManager

class TvProviderStandIn : ContentProvider() {
    private val channels = linkedMapOf<Long, ContentValues>()
    private val programs = linkedMapOf<Long, ContentValues>()
    private var nextId = 1L

    /** The channel URIs given to requestChannelBrowsable, in order. */
    val browsableRequests = mutableListOf<Uri>()

    override fun onCreate() = true

    /**
     * Gives null for every URI, where the TV provider returns a MIME type for its channel and
     * program URIs.
     */
    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val row = ContentValues(values ?: ContentValues()).apply { put(ID, nextId++) }
        val id = row.getAsLong(ID)
        return when (uri) {
            TvContract.Channels.CONTENT_URI -> { channels[id] = row; TvContract.buildChannelUri(id) }
            TvContract.PreviewPrograms.CONTENT_URI -> { programs[id] = row; TvContract.buildPreviewProgramUri(id) }
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
    }

    /**
     * Ignores selection, selectionArgs and sortOrder and returns every named row in insertion
     * order, where the TV provider filters and sorts by them.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val (table, ids) = select(uri)
        val rows = ids.map { table.getValue(it) }
        val columns = projection ?: rows.flatMap { it.keySet() }.distinct().toTypedArray()
        return MatrixCursor(columns).apply { rows.forEach { row -> addRow(columns.map { row.get(it) }) } }
    }

    /** Deleting a channel also deletes its programs and its logo. */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (table, ids) = select(uri)
        ids.forEach { id ->
            table.remove(id)
            if (table === channels) {
                programs.values.removeIf { it.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID) == id }
                logoFile(id).delete()
            }
        }
        return ids.size
    }

    /**
     * The TV provider updates rows; here every update throws.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("The publisher does not update rows.")

    /** The channel logo, buildChannelLogoUri(id): written with mode "w", read with "r". */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val segments = uri.pathSegments
        val id = segments.getOrNull(1)?.toLongOrNull()
        if (segments.size != 3 || segments[2] != "logo" || id == null || id !in channels) throw FileNotFoundException("$uri")
        return ParcelFileDescriptor.open(logoFile(id), ParcelFileDescriptor.parseMode(mode))
    }

    /** The table a URI reads and the ids of the rows it names there, in insertion order. */
    private fun select(uri: Uri): Pair<MutableMap<Long, ContentValues>, List<Long>> {
        val segments = uri.pathSegments
        return when {
            uri == TvContract.Channels.CONTENT_URI -> channels to channels.keys.toList()
            segments.size == 2 && segments[0] == "channel" -> channels to listOfNotNull(segments[1].toLongOrNull()?.takeIf { it in channels })
            segments == listOf("preview_program") -> {
                val channel = uri.getQueryParameter("channel")?.toLong()
                programs to programs.filter { channel == null || it.value.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID) == channel }.keys.toList()
            }
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
    }

    private fun logoFile(id: Long) = File(context!!.cacheDir, "tv-provider-logo-$id.png")

    companion object {
        private const val ID = TvContract.BaseTvColumns._ID

        /** Registers the provider for TvContract.AUTHORITY and the TV input service; returns the provider. */
        fun install(): TvProviderStandIn {
            val provider = Robolectric.setupContentProvider(TvProviderStandIn::class.java, TvContract.AUTHORITY)
            val service = Proxy.newProxyInstance(ITvInputManager::class.java.classLoader, arrayOf(ITvInputManager::class.java)) { _, method, args ->
                if (method.name == "requestChannelBrowsable") provider.browsableRequests += args[0] as Uri
                when (method.returnType) {
                    List::class.java -> emptyList<Any>()
                    java.lang.Boolean.TYPE -> false
                    Integer.TYPE -> 0
                    java.lang.Long.TYPE -> 0L
                    else -> null
                }
            } as ITvInputManager
            ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager::class.java, service)
            return provider
        }
    }
}
