/*
 * Tests the TV preview channel publisher by calling publishPayload and clear through the JS side,
 * then reading back what was written to the TV provider through the activity's ContentResolver.
 * The provider is installed before the activity is built, so the app's writes land in it from the
 * start. rows joins each row's columns with single spaces, so every expectation is one string per
 * program or channel.
 */
package de.soldevel.couchpotatoplayer

import android.content.ContentResolver
import android.media.tv.TvContract
import android.media.tv.TvContract.PreviewPrograms as P
import com.facebook.react.bridge.ReactContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.FileNotFoundException

// JS's CPAndroidTvPreview writing to the TV provider stand-in, which plays the device.
@RunWith(RobolectricTestRunner::class)
class TvPreviewTest {
    /**
     * Field initializers run in declaration order, so this runs before the activity below is set
     * up.
     */
    private val tv = TvProviderStandIn.install()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val js = ((activity.application as MainApplication).reactHost.currentReactContext as ReactContext).jsSide
    private val resolver: ContentResolver = activity.contentResolver
    /**
     * Poster URI of the app's banner drawable, expected for items that have neither a usable icon
     * nor a logo.
     */
    private val banner = "android.resource://de.soldevel.couchpotatoplayer/${R.drawable.android_tv_banner}"

    private fun publish(json: String) = js.call("CPAndroidTvPreview", "publishPayload", json)

    /**
     * Builds a JSON array of count entries with ids kind1..kindN and names N1..NN; without type or
     * art, they take the defaults.
     */
    private fun items(kind: String, count: Int) = (1..count).joinToString(",", "[", "]") { """{"id":"$kind$it","name":"N$it"}""" }

    /**
     * The query result is asserted non-null and closed by use; a null column reads as "null" in
     * the joined string.
     */
    private fun rows(uri: android.net.Uri, vararg columns: String): List<String> =
        resolver.query(uri, arrayOf(*columns), null, null, null)!!.use { c ->
            List(c.count) { c.moveToPosition(it); columns.indices.joinToString(" ") { i -> c.getString(i) } }
        }

    private fun programs(vararg columns: String) = rows(P.CONTENT_URI, *columns)

    private fun channels() = rows(TvContract.Channels.CONTENT_URI, TvContract.Channels._ID, TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID)

    @Test fun publishWritesEachKindInOrder() {
        // Holds a blank id " " and a whitespace-only name "  ", both missing from the expected
        // rows, and a blank icon " " that falls back to the logo.
        val payload = """{
          "recentItems": [{"id":"r1","name":"Recent","type":"vod","icon":"http://i/r1","logo":"http://l/r1"}, {"id":" ","name":"No id"},
                          {"id":"a b&c","name":"Spaced","type":"series","logo":"http://l/ab"}, {"id":"r3","name":"  "}],
          "favoriteItems": [{"id":"f1","name":"Fav","type":"episode","icon":" ","logo":"http://l/f1"}, {"id":"f2","name":"Fav 2"}],
          "liveChannels": [{"id":"7","name":"Seven","type":"vod","icon":"http://i/7"}, {"id":"8","name":"Eight"}]}"""
        assertEquals(true, publish(payload).value)
        val link = "de.soldevel.couchpotatoplayer://top-shelf?kind="
        // Internal ids are "kind:id" and weights fall from 20 by one in recent, favorite, live
        // order. Type vod maps to movie, series to TV series, episode to clip, and a missing type
        // to movie. Live entries are always channels with live 1. The intent id is form-encoded:
        // "a b&c" becomes "a+b%26c".
        assertEquals(listOf(
            "recent:r1 Recent 20 ${P.TYPE_MOVIE} 0 http://i/r1 ${link}recent&id=r1",
            "recent:a b&c Spaced 19 ${P.TYPE_TV_SERIES} 0 http://l/ab ${link}recent&id=a+b%26c",
            "favorite:f1 Fav 18 ${P.TYPE_CLIP} 0 http://l/f1 ${link}favorite&id=f1",
            "favorite:f2 Fav 2 17 ${P.TYPE_MOVIE} 0 $banner ${link}favorite&id=f2",
            "live:7 Seven 16 ${P.TYPE_CHANNEL} 1 http://i/7 ${link}live&id=7",
            "live:8 Eight 15 ${P.TYPE_CHANNEL} 1 $banner ${link}live&id=8",
        ), programs(P.COLUMN_INTERNAL_PROVIDER_ID, P.COLUMN_TITLE, P.COLUMN_WEIGHT, P.COLUMN_TYPE, P.COLUMN_LIVE,
            P.COLUMN_POSTER_ART_URI, P.COLUMN_INTENT_URI))
    }

    @Test fun publishKeepsTheFirstTwenty() {
        // 26 items offered: 12 recent, 12 favorites, 2 live.
        publish("""{"recentItems":${items("r", 12)},"favoriteItems":${items("f", 12)},"liveChannels":${items("l", 2)}}""")
        // Only 20 are kept: all 12 recent, then the first 8 favorites; the live channels are cut.
        val expected = (1..12).map { "recent:r$it" } + (1..8).map { "favorite:f$it" }
        // Weight is 20 minus the position, so the 20th program gets 1.
        assertEquals(expected.mapIndexed { i, id -> "$id ${20 - i}" }, programs(P.COLUMN_INTERNAL_PROVIDER_ID, P.COLUMN_WEIGHT))
    }

    @Test fun secondPublishReplacesProgramsOnTheSameChannel() {
        publish("""{"recentItems":${items("r", 3)}}""")
        // Publishing only favorites removes the three recent programs from the first call.
        publish("""{"favoriteItems":${items("f", 2)}}""")
        // Both publishes reuse one channel; single fails if a second channel row was made.
        val channel = channels().single()
        assertTrue(channel.endsWith(" couchpotato-main-preview-channel"))
        // A channel row reads "id internalProviderId", so the id is the text before the first
        // space.
        val id = channel.substringBefore(" ")
        assertEquals(listOf("favorite:f1 $id", "favorite:f2 $id"), programs(P.COLUMN_INTERNAL_PROVIDER_ID, P.COLUMN_CHANNEL_ID))
        val logo = resolver.openInputStream(TvContract.buildChannelLogoUri(id.toLong()))!!.use { it.readBytes() }
        // Bytes 1 to 3 of a PNG file are the ASCII "PNG" of its signature.
        assertEquals("PNG", String(logo, 1, 3))
        // Each publish asks the system to make the same channel browsable, so two publishes give
        // two equal requests.
        assertEquals(List(2) { TvContract.buildChannelUri(id.toLong()) }, tv.browsableRequests)
    }

    @Test fun clearRemovesProgramsAndChannel() {
        publish("""{"liveChannels":${items("l", 2)}}""")
        val id = channels().single().substringBefore(" ").toLong()
        assertEquals(true, js.call("CPAndroidTvPreview", "clear").value)
        assertEquals(emptyList<String>(), programs(P._ID) + channels())
        // After clear the channel logo is gone too: opening it throws FileNotFoundException.
        assertTrue(runCatching { resolver.openInputStream(TvContract.buildChannelLogoUri(id)) }.exceptionOrNull() is FileNotFoundException)
    }

    @Test fun payloadThatIsNotJsonResolvesFalse() {
        // Unparseable JSON resolves false rather than rejecting, and writes no programs.
        assertEquals(false, publish("not json").value)
        assertEquals(emptyList<String>(), programs(P._ID))
    }
}
