package br.com.quasalia.assisthd

import android.net.Uri
import android.view.KeyEvent
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.InetAddress
import java.net.ServerSocket

/** Starts the app as the launcher does, with Endereco pointed first at a loopback address. */
@Suppress("UNCHECKED_CAST")
fun abrirApp(endereco: String = "localhost:1"): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    Endereco.guardar(app, endereco)
    val inicio = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val classe = Class.forName(inicio.component!!.className) as Class<MainActivity>
    return Robolectric.buildActivity(classe, inicio).setup()
}

private val mudo = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

/** A video on loopback whose server takes the connection and never answers: it keeps loading. */
val videoSemResposta = "http://localhost:${mudo.localPort}/filme.mp4"

fun camadas(activity: MainActivity) =
    activity.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as FrameLayout

fun web(activity: MainActivity) = camadas(activity).getChildAt(0) as WebView

fun video(activity: MainActivity) = camadas(activity).getChildAt(1) as PlayerView

/** The bridge object as the page finds it at window.AssistHD. */
fun ponte(activity: MainActivity) =
    shadowOf(web(activity)).getJavascriptInterface("AssistHD") as PonteDoPlayer

/** The remote's Back key, pressed and released. */
fun voltar(activity: MainActivity) {
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
}

/** A request as the WebView hands it to its client. */
fun pedido(url: String, principal: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = principal
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

val erroDeRede = object : WebResourceError() {
    override fun getErrorCode() = WebViewClient.ERROR_CONNECT
    override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
}
