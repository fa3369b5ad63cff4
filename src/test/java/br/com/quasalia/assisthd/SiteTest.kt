/*
 * Checks the WebView shell. It covers the address loaded and how Endereco normalizes and stores
 * it, the address form raised when the main page fails, which links stay inside the WebView, the
 * order in which Back is handled, and how the player and WebView are released across the
 * lifecycle. Tests drive the WebViewClient, the bridge and the Back key directly instead of
 * loading real pages. The content view stacks layers: the WebView, then the PlayerView, then the
 * form when it is shown.
 */
package br.com.quasalia.assisthd

import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SiteTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun abreOEnderecoGuardado() {
        val activity = abrirApp("localhost:8080").get()
        val web = web(activity)
        assertEquals("http://localhost:8080/", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(shadowOf(web).getJavascriptInterface("AssistHD") is PonteDoPlayer)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun erroDoSiteOfereceOEndereco() {
        val activity = abrirApp().get()
        val web = web(activity)
        val cliente = shadowOf(web).webViewClient
        // An error on a subresource, not the main frame, leaves only the web and video layers.
        cliente.onReceivedError(web, pedido("http://localhost:1/logo.png", principal = false), erroDeRede)
        assertEquals(2, camadas(activity).childCount)

        // Two main-frame errors raise a single form: three layers, not four.
        cliente.onReceivedError(web, pedido("http://localhost:1/"), erroDeRede)
        cliente.onReceivedError(web, pedido("http://localhost:1/"), erroDeRede)
        assertEquals(3, camadas(activity).childCount)
        val campo = activity.findViewById<EditText>(R.id.campoEndereco)
        // The field starts with the address that failed.
        assertEquals("http://localhost:1/", campo.text.toString())
        campo.setText("localhost:8080")
        // Tentar stores the normalized address, reloads it, shows a toast and removes the form.
        activity.findViewById<Button>(R.id.botaoTentar).performClick()
        assertEquals("http://localhost:8080/", Endereco.atual(app))
        assertEquals("http://localhost:8080/", shadowOf(web).lastLoadedUrl)
        assertEquals(app.getString(R.string.endereco_salvo), ShadowToast.getTextOfLatestToast())
        assertNull(activity.findViewById(R.id.campoEndereco))

        cliente.onReceivedError(web, pedido("http://localhost:8080/"), erroDeRede)
        val outro = activity.findViewById<EditText>(R.id.campoEndereco)
        outro.setText("https://tv.exemplo.com.br")
        // Pressing Go on the keyboard does the same as the button. A public host name gets https.
        outro.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("https://tv.exemplo.com.br/", shadowOf(web).lastLoadedUrl)
        assertEquals(2, camadas(activity).childCount)
    }

    @Test
    fun regrasDoEndereco() {
        assertEquals(Endereco.normalizar(""), Endereco.normalizar("   "))
        assertEquals("http://localhost:3000/", Endereco.normalizar("localhost:3000"))
        // 10.x and 172.16–172.31 addresses fall in private ranges and get http, with a slash added
        // after a path. 172.32 lies outside them, so it gets https.
        assertEquals("http://10.0.0.2/", Endereco.normalizar("10.0.0.2"))
        assertEquals("http://172.20.1.1/tv/", Endereco.normalizar("172.20.1.1/tv"))
        assertEquals("https://172.32.1.1/", Endereco.normalizar("172.32.1.1"))
        assertEquals("http://192.168.0.5:8080/", Endereco.normalizar(" 192.168.0.5:8080 "))
        assertEquals("https://tv.exemplo.com.br/", Endereco.normalizar("tv.exemplo.com.br"))
        // A scheme given explicitly is kept as it is.
        assertEquals("http://tv.exemplo.com.br/", Endereco.normalizar("http://tv.exemplo.com.br/"))

        val padrao = Endereco.atual(app)
        // With nothing stored, the current address is what a blank entry normalizes to, and limpar
        // brings that back.
        assertEquals(Endereco.normalizar(""), padrao)
        Endereco.guardar(app, "localhost:3000")
        assertEquals("http://localhost:3000/", Endereco.atual(app))
        Endereco.limpar(app)
        assertEquals(padrao, Endereco.atual(app))
    }

    @Test
    fun soCarregaLinksDoSite() {
        val activity = abrirApp("localhost:8080/tv").get()
        val web = web(activity)
        val cliente = shadowOf(web).webViewClient
        // false keeps the link in the WebView. Only the same scheme, host and port with a path
        // under /tv/ stays, so a different path, scheme, port or host is each refused.
        assertFalse(cliente.shouldOverrideUrlLoading(web, pedido("http://localhost:8080/tv/filmes?id=3")))
        assertTrue(cliente.shouldOverrideUrlLoading(web, pedido("http://localhost:8080/outro")))
        assertTrue(cliente.shouldOverrideUrlLoading(web, pedido("https://localhost:8080/tv/")))
        assertTrue(cliente.shouldOverrideUrlLoading(web, pedido("http://localhost:8081/tv/")))
        assertTrue(cliente.shouldOverrideUrlLoading(web, pedido("http://anuncios.exemplo.com/tv/")))
    }

    @Test
    fun voltarSegueAOrdem() {
        val activity = abrirApp().get()
        val web = web(activity)
        val cliente = shadowOf(web).webViewClient

        ponte(activity).tocar(videoSemResposta, "Filme")
        // With a video on screen, Back closes it first and tells the page through the
        // assisthd:parou event.
        voltar(activity)
        assertFalse(activity.videoPassando())
        assertEquals("window.dispatchEvent(new Event('assisthd:parou'))", shadowOf(web).lastEvaluatedJavascript)

        // A form raised before the page finished stays; Back goes on to the history.
        cliente.onReceivedError(web, pedido("http://localhost:1/"), erroDeRede)
        // With history available, Back goes back while the form stays. Once the page finishes,
        // Back closes the form and does not go back again.
        shadowOf(web).setCanGoBack(true)
        voltar(activity)
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertEquals(3, camadas(activity).childCount)
        cliente.onPageFinished(web, "http://localhost:1/")
        voltar(activity)
        assertEquals(2, camadas(activity).childCount)
        assertEquals(1, shadowOf(web).goBackInvocations)

        // With no history, the first Back only shows the exit confirmation and the second one
        // finishes the activity.
        shadowOf(web).setCanGoBack(false)
        voltar(activity)
        assertEquals(app.getString(R.string.sair_confirmar), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        voltar(activity)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cicloDeVida() {
        val controle = abrirApp()
        val activity = controle.get()
        ponte(activity).tocar(videoSemResposta, "Filme")
        val player = video(activity).player!!
        controle.pause()
        // Pause only stops playing, and the video still counts as on screen; stop releases the
        // player and closes the video.
        assertFalse(player.playWhenReady)
        assertTrue(activity.videoPassando())
        controle.stop()
        assertFalse(activity.videoPassando())
        assertNull(video(activity).player)
        // Returning to the app does not bring the video back.
        controle.restart().start().resume()
        assertFalse(activity.videoPassando())
        ponte(activity).tocar(videoSemResposta, "Filme")
        controle.pause().stop().destroy()
        assertNull(video(activity).player)
        // destroy releases the player and the WebView.
        assertTrue(shadowOf(web(activity)).wasDestroyCalled())
    }
}
