/*
 * Checks CPPlayerSourceResolver: how it picks a source type from the URI or an explicit type, and
 * how it cleans the header map before the request is sent.
 */
package com.jallatec.cpplayerkit

import android.app.Application
import androidx.media3.exoplayer.hls.HlsMediaSource
import com.jallatec.cpplayerkit.CPPlayerSourceType.HLS
import com.jallatec.cpplayerkit.CPPlayerSourceType.PROGRESSIVE
import com.jallatec.cpplayerkit.CPPlayerSourceType.TS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class Media3SourceResolverTest {
    private val resolver = CPPlayerSourceResolver()

    @Test fun typeFromExtensionOrExplicitType() {
        // Only the path counts. The .mp4 and .m3u8 inside the query strings are ignored, and the
        // extension match ignores case, so M3U8 gives HLS.
        val types = listOf("http://h/a.M3U8?x=b.mp4", "http://h/a.ts", "http://h/a.mp4?t=c.m3u8")
            .map { resolver.resolveType(CPPlayerSource(it)) }
        assertEquals(listOf(HLS, TS, PROGRESSIVE), types)
        // An explicit type decides for a URI with no extension and yields an HlsMediaSource.
        val explicit = resolver.resolve(CPPlayerSource("http://h/live", type = HLS))
        assertEquals(HLS, explicit.resolvedType)
        assertTrue(explicit.mediaSource is HlsMediaSource)
    }

    @Test fun blankHeadersDroppedAndNamedFieldsReplaceOtherCase() {
        val source = CPPlayerSource("http://h/a.mp4", userAgent = "b", cookies = "c=1",
            headers = mapOf("user-agent" to "a", "X-Blank" to " ", "X-Key" to "v", "COOKIE" to "old"))
        // Blank values are dropped. userAgent and cookies replace a header of the same name
        // written in any case, and come out as User-Agent and Cookie, while other headers keep
        // their names.
        assertEquals(mapOf("X-Key" to "v", "User-Agent" to "b", "Cookie" to "c=1"), resolver.httpHeaders(source))
    }
}
