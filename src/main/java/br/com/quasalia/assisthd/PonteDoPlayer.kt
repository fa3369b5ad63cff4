/*
 * Exposes two calls to the page, start a video by URL with a title and stop it, and forwards them
 * to the callbacks the activity supplies.
 */
package br.com.quasalia.assisthd

import android.webkit.JavascriptInterface

/**
 * A ponte entre o site e o player.
 *
 * O site encontra este objeto no `window.AssistHD`. Ele só sabe tocar uma URL
 * de vídeo e parar o vídeo.
 *
 *  - `@JavascriptInterface`: sem essa anotação, o método não fica visível para a página.
 *  - `blank`: se o site chama `window.AssistHD.tocar('')`, o vídeo não é disparado.
 */
class PonteDoPlayer(
    private val aoTocar: (url: String, titulo: String) -> Unit,
    private val aoParar: () -> Unit
) {
    /**
     * WebView runs these methods off the UI thread, which is why the callbacks given by
     * MainActivity wrap their work in runOnUiThread.
     */
    @JavascriptInterface
    fun tocar(url: String, titulo: String) {
        if (url.isBlank()) return
        aoTocar(url, titulo)
    }

    @JavascriptInterface
    fun parar() {
        aoParar()
    }

    @JavascriptInterface
    fun versao(): String = "1.0.54"
}
