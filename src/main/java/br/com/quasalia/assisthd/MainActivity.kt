/*
 * Hosts a full-screen WebView that shows the address from Endereco, with a PlayerView stacked over
 * it in the same FrameLayout and hidden until the page asks for a video through the JavaScript
 * bridge. Bridge calls hop to the UI thread and reach tocar, which builds a fresh ExoPlayer each
 * time, while pararVideo is the single teardown path used by Back, playback errors and the
 * lifecycle, and it also calls Atualizador.quandoLivre. If the main page fails to load, an address
 * form is laid on top, and saving it reloads. The Back key walks a fixed priority: video, address
 * form, web history, then a double press to exit.
 */
package br.com.quasalia.assisthd

import android.annotation.SuppressLint
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/**
 * A tela principal.
 *
 * Por baixo ela é um navegador que mostra o site. Quando o site pede um vídeo
 * pela ponte "AssistHD", o vídeo toca em tela cheia por cima do navegador.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Children draw in the order they are added, so the web sits at the bottom, the video covers
     * it, and the address form, added last, covers both.
     */
    private lateinit var raiz: FrameLayout
    private lateinit var web: WebView
    private lateinit var telaDeVideo: PlayerView
    /**
     * Null whenever no video is playing; only tocar and pararVideo assign it, and every release
     * goes through pararVideo.
     */
    private var player: ExoPlayer? = null

    /** A tela com o campo de endereço, quando estiver aberta. */
    private var telaDeEndereco: View? = null

    /** Se a página atual já terminou de carregar. */
    private var carregou = false

    /** Quando a última tecla Voltar chegou, para pedir confirmação. */
    private var ultimoVoltar = 0L

    /** Se a atividade está na frente. */
    private var naFrente = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A tela fica acesa enquanto o app está aberto.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        raiz = FrameLayout(this)

        web = WebView(this)
        // With the controller off there are no on-screen controls, so playback ends only through
        // Back, the bridge's parar, a playback error or the lifecycle.
        telaDeVideo = PlayerView(this).apply {
            visibility = View.GONE
            useController = false
            // Without a controller nothing inside can take focus, so the view itself must.
            isFocusable = true
            setBackgroundColor(Color.BLACK)
        }

        raiz.addView(web, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT))
        raiz.addView(telaDeVideo, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT))

        setContentView(raiz)

        // Must run before abrir so that the bridge, the link filter and the error handler are in
        // place before the first page starts loading.
        configurarWeb()

        abrir(Endereco.atual(this))

        // O atualizador começa logo, sem esperar o site responder.
        Atualizador.anexar(this)
        Atualizador.limparSessoesAntigas(this)
        Atualizador.verificar(this, forcar = true)
    }

    override fun onResume() {
        super.onResume()
        naFrente = true
        // Volta para a frente: religa o atualizador e verifica de novo.
        Atualizador.anexar(this)
        Atualizador.verificar(this)
        Atualizador.quandoLivre()
    }

    private fun abrir(url: String) {
        // Cleared on every load so that, until onPageFinished runs for the new page, Back will not
        // dismiss an address form raised by a failed load.
        carregou = false
        esconderTelaDeEndereco()   // a tela quem manda é o site que vai carregar
        web.loadUrl(url)
    }

    /**
     * Mostra o campo para digitar o endereço do site.
     */
    private fun mostrarTelaDeEndereco() {
        // Repeated main-frame errors would otherwise inflate a second form on top of the first.
        if (telaDeEndereco != null) return

        val tela = LayoutInflater.from(this).inflate(R.layout.tela_endereco, raiz, false)
        val campo = tela.findViewById<EditText>(R.id.campoEndereco)
        campo.setText(Endereco.atual(this))

        // The page opened is whatever Endereco.atual returns after guardar, not the raw typed
        // text; abrir also removes this form.
        val tentar = {
            val digitado = campo.text.toString()
            Endereco.guardar(this, digitado)
            Toast.makeText(this, R.string.endereco_salvo, Toast.LENGTH_SHORT).show()
            abrir(Endereco.atual(this))
        }

        tela.findViewById<Button>(R.id.botaoTentar).setOnClickListener { tentar() }

        // Lá vai o "Ir" do teclado da tela.
        campo.setOnEditorActionListener { _, _, _ -> tentar(); true }

        raiz.addView(tela)
        telaDeEndereco = tela
        campo.requestFocus()
    }

    private fun esconderTelaDeEndereco() {
        telaDeEndereco?.let { raiz.removeView(it) }
        telaDeEndereco = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configurarWeb() {
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Pages may start media without a user gesture.
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
        }
        web.setBackgroundColor(0xFF050810.toInt())

        // O site encontra a ponte pelo nome "AssistHD".
        web.addJavascriptInterface(
            PonteDoPlayer(
                aoTocar = { url, titulo -> runOnUiThread { tocar(url, titulo) } },
                aoParar = { runOnUiThread { pararVideo() } }
            ),
            "AssistHD"
        )

        web.webChromeClient = WebChromeClient()
        web.webViewClient = object : WebViewClient() {
            // Links fora do endereço do site não são carregados.
            override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
                val destino = request.url.toString()
                val base = Endereco.atual(this@MainActivity)
                return !(destino.startsWith(base) && mesmaOrigem(request.url, Uri.parse(base)))
            }

            // The parsed comparison rejects a host that merely begins with the base text.
            // Uri.getPort gives -1 when no port is written, so an explicit port and an omitted one
            // count as different.
            private fun mesmaOrigem(destino: Uri, base: Uri): Boolean =
                destino.scheme.equals(base.scheme, ignoreCase = true) &&
                    destino.host.equals(base.host, ignoreCase = true) &&
                    destino.port == base.port

            // Back reads this flag to decide whether the address form may be closed.
            override fun onPageFinished(v: WebView, url: String) {
                carregou = true
            }

            // Se o endereço não responde, a guia NÃO fica olhando para uma página
            // de erro: oferece a tela para trocar de endereço.
            override fun onReceivedError(
                v: WebView, request: WebResourceRequest, error: WebResourceError
            ) {
                // Failures of images, scripts and other subresources are ignored; only a failed
                // main document brings up the form.
                if (request.isForMainFrame) mostrarTelaDeEndereco()
            }
        }
    }

    private fun tocar(url: String, titulo: String) {
        // Releasing the current player first keeps at most one ExoPlayer alive.
        pararVideo()

        val novo = ExoPlayer.Builder(this).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    Toast.makeText(
                        this@MainActivity, R.string.erro_reproducao, Toast.LENGTH_LONG
                    ).show()
                    // Releases this very player from inside its own listener; the field is cleared
                    // as well, so later calls find nothing to release.
                    pararVideo()
                }
            })
            prepare()
            playWhenReady = true
        }
        player = novo
        telaDeVideo.player = novo
        telaDeVideo.visibility = View.VISIBLE
        // Moves focus from the WebView to the video layer.
        telaDeVideo.requestFocus()
        title = titulo
    }

    private fun pararVideo() {
        telaDeVideo.visibility = View.GONE
        telaDeVideo.player = null
        player?.release()
        player = null
        // Com a tela livre de novo, avisa o atualizador.
        Atualizador.quandoLivre()
    }

    /** Tecla Voltar do controle remoto. */
    override fun onKeyDown(codigo: Int, evento: KeyEvent): Boolean {
        if (codigo != KeyEvent.KEYCODE_BACK) return super.onKeyDown(codigo, evento)

        when {
            // 1) Estava vendo vídeo: fecha o playback e avisa o site.
            telaDeVideo.visibility == View.VISIBLE -> {
                pararVideo()
                // Tells the page that playback ended from the Back key, since the page started it
                // through the bridge.
                web.evaluateJavascript(
                    "window.dispatchEvent(new Event('assisthd:parou'))", null
                )
                return true
            }
            // 2) Mexendo no endereço depois de a página ter carregado: fecha a tela de endereço.
            telaDeEndereco != null && carregou -> {
                esconderTelaDeEndereco()
                return true
            }
            // 3) Navegando dentro do site: volta no histórico do navegador.
            web.canGoBack() -> {
                web.goBack()
                return true
            }
            // 4) Na raiz: exige um segundo toque para sair, para não fechar o app
            //    num toque acidental do controle remoto.
            else -> {
                val agora = System.currentTimeMillis()
                // Example: a first press at 10000 ms stores that time and shows the toast; a press
                // at 11500 ms is 1500 under the 2000 limit and goes to super; a press at 12500 ms
                // instead shows the toast again and restarts the window.
                if (agora - ultimoVoltar < 2000L) {
                    return super.onKeyDown(codigo, evento)
                }
                ultimoVoltar = agora
                Toast.makeText(this, R.string.sair_confirmar, Toast.LENGTH_SHORT).show()
                return true
            }
        }
    }

    override fun onPause() {
        // Cleared before super.onPause, so estaNaFrente already reports false while the pause
        // runs.
        naFrente = false
        super.onPause()
        player?.pause()
        // Below Android N the player is released right away; from N on it is only paused here and
        // released in onStop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) pararVideo()
    }

    override fun onStop() {
        super.onStop()
        // The player is always released here, so coming back from the background never resumes the
        // old video, and the site has to call tocar again.
        pararVideo()
    }

    override fun onDestroy() {
        Atualizador.desanexar(this)
        pararVideo()
        // The player is released before the WebView is destroyed; the WebView is not used after
        // this.
        web.destroy()
        super.onDestroy()
    }

    fun estaNaFrente() = naFrente

    /** Se o vídeo está na tela, por cima do site. */
    fun videoPassando() = telaDeVideo.visibility == View.VISIBLE
}
