/*
 * Exercises the player side of the bridge. tocar ignores an empty URL; otherwise it shows and
 * focuses the PlayerView, sets the title and builds a new player for each call, releasing the
 * previous one. parar hides and releases, a playback error shows a toast and closes the video, and
 * versao reports the app's versionName.
 */
package br.com.quasalia.assisthd

import android.graphics.Rect
import android.os.Looper
import android.view.View
import androidx.media3.common.Player
import androidx.media3.ui.DefaultTimeBar
import androidx.tracing.`Trace$$ExternalSyntheticApiModelOutline0` as Outline
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoTest {

    @Test
    fun tocaOVideoQueOSitePede() {
        val activity = abrirApp().get()
        val video = video(activity)
        // An empty URL starts nothing.
        ponte(activity).tocar("", "Nada")
        assertFalse(activity.videoPassando())

        ponte(activity).tocar("http://localhost:1/a.mp4", "Filme A")
        val primeiro = video.player!!
        assertEquals(View.VISIBLE, video.visibility)
        assertTrue(video.hasFocus())
        assertEquals("Filme A", activity.title)
        assertEquals("http://localhost:1/a.mp4", primeiro.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(primeiro.playWhenReady)

        ponte(activity).tocar("http://localhost:1/b.mp4", "Filme B")
        // Each tocar builds a new player and leaves the previous one idle.
        assertNotSame(primeiro, video.player)
        assertEquals(Player.STATE_IDLE, primeiro.playbackState)
    }

    @Test
    fun pararEscondeELibera() {
        val activity = abrirApp().get()
        ponte(activity).tocar("http://localhost:1/a.mp4", "Filme")
        val player = video(activity).player!!
        ponte(activity).parar()
        assertEquals(View.GONE, video(activity).visibility)
        assertNull(video(activity).player)
        assertEquals(Player.STATE_IDLE, player.playbackState)
    }

    @Test
    fun versaoDoApp() {
        val activity = abrirApp().get()
        val versao = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        // "1.0.54" matches the versao=54 that the update check sends.
        assertEquals("1.0.54", ponte(activity).versao())
        assertEquals(versao, ponte(activity).versao())
    }

    @Test
    fun erroDeReproducaoFechaOVideo() {
        val activity = abrirApp().get()
        // Nothing listens on port 1, so loading fails.
        ponte(activity).tocar("http://localhost:1/nada.mp4", "Filme")
        val texto = activity.getString(R.string.erro_reproducao)
        // The error arrives from the player's loading thread. Each round advances the main looper
        // by 100 ms and sleeps 10 ms of real time until the toast appears, for at most 200 rounds.
        repeat(200) {
            if (ShadowToast.getTextOfLatestToast() != texto) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(10)
            }
        }
        assertEquals(texto, ShadowToast.getTextOfLatestToast())
        assertFalse(activity.videoPassando())
        assertNull(video(activity).player)
    }

    @Test
    fun ajudantesDeApi() {
        // With a path, m returns an object whose file is that path; with a view and rectangles, m
        // sets the view's system gesture exclusion rects.
        assertEquals("/tmp/filme.mp4", Outline.m("/tmp/filme.mp4").file)
        val barra = DefaultTimeBar(abrirApp().get(), null)
        val areas = listOf(Rect(0, 0, 100, 20))
        Outline.m(barra, areas)
        assertEquals(areas, barra.systemGestureExclusionRects)
    }
}
