/*
 * Tests the in-app updater end to end. Each test starts a separate Java process that announces and
 * serves a file on loopback, points Endereco at it, and then either opens the app or calls
 * Atualizador.verificar. It then waits for Atualizador's worker and the main looper before
 * checking four things: the server's request log, the package installer's sessions, the toasts,
 * and the failed version stored in shared preferences. The app reports itself as version 54 (see
 * the versao=54 query), so offers of 55 and above are newer and 54 is the same version. Server
 * processes are collected and destroyed after each test.
 */
package br.com.quasalia.assisthd

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.ExecutorService
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class AtualizacaoTest {

    private val app = RuntimeEnvironment.getApplication()
    private val instalador = app.packageManager.packageInstaller
    private val processos = mutableListOf<Process>()

    /** The update server's stand-in, started as the README starts it, offering [apk]. */
    private inner class Servidor(apk: File, codigo: Int, vararg certificado: String) {
        // Runs the server with the JDK that runs the tests, through the single-file source
        // launcher. It passes the file, the code, "1.0.<code>" as the name, port 0 for a free
        // port, and the certificate when one is given. The relative stubs/ path needs the tests to
        // run from the directory that holds stubs.
        private val processo = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "stubs/ServidorDeAtualizacao.java",
            apk.path, "$codigo", "1.0.$codigo", "0", *certificado
        ).redirectError(ProcessBuilder.Redirect.INHERIT).start().also { processos += it }
        // Shared by the port read below and by pedidos. pedidos reads only while a line is ready,
        // so it never blocks, and each call returns just the requests logged since the previous
        // call.
        private val saida = processo.inputStream.bufferedReader()
        // The server prints its port before anything else, so this readLine waits until it is
        // listening; for example, "41733" gives "localhost:41733".
        val endereco = "localhost:" + saida.readLine()

        /** The requests it answered since the last call. */
        fun pedidos() = generateSequence { if (saida.ready()) saida.readLine() else null }.toList()
    }

    /**
     * Random bytes make each file distinct, so rewriting one gives content whose size and SHA-256
     * no longer match what the server announced at start.
     */
    private fun apk() = File.createTempFile("assisthd", ".apk").apply {
        deleteOnExit()
        writeBytes(Random.nextBytes(100_000))
    }

    /** Waits for Atualizador's worker, then runs what it handed to the main thread. */
    private fun esperarAtualizador() {
        // trabalho is a private static field of Atualizador, reached by reflection, which is why
        // get takes null.
        val trabalho = Atualizador::class.java.getDeclaredField("trabalho")
            .apply { isAccessible = true }.get(null) as ExecutorService
        // Blocks until this empty task has run behind whatever the worker already holds.
        trabalho.submit {}.get()
        // Runs the toasts and install steps that the worker posted to the main thread, so
        // assertions see their effects.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * falhouVersao is the version of the last failed install, and 0 when no install has failed.
     */
    private val preferencias get() = app.getSharedPreferences("assisthd-atualizacao", Context.MODE_PRIVATE)

    private fun falhou() = preferencias.getInt("falhouVersao", 0)

    @Before
    fun antes() = esperarAtualizador()

    @After
    fun depois() {
        // Waits before destroying the servers, so the worker is not mid-request when its server
        // goes away.
        esperarAtualizador()
        processos.forEach(Process::destroy)
    }

    @Test
    fun baixaAVersaoNovaAoAbrir() {
        // This session is left over from an earlier attempt. Afterwards exactly one session exists
        // and it has another id, so the app drops stale sessions before it creates its own.
        val antiga = instalador.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        val servidor = Servidor(apk(), 55)
        abrirApp(servidor.endereco)
        esperarAtualizador()

        val pedidos = servidor.pedidos()
        // The first request announces the installed version and the device; the second fetches the
        // url from the JSON.
        assertTrue(pedidos[0], pedidos[0].startsWith("GET /app/android/versao.json?versao=54&aparelho="))
        assertEquals("GET /app/android/AssistHD.apk", pedidos[1])
        val sessao = instalador.allSessions.single()
        assertNotEquals(antiga, sessao.sessionId)
        assertTrue(ShadowToast.showedToast(app.getString(R.string.atualizando, "1.0.55")))
    }

    @Test
    fun instalaQuandoATelaFicaLivre() {
        val controle = abrirApp()
        val activity = controle.get()
        esperarAtualizador()
        Endereco.guardar(app, Servidor(apk(), 56).endereco)
        // forcar makes the check run even inside the interval between consultations.
        Atualizador.verificar(app, forcar = true)
        controle.pause()
        esperarAtualizador()
        // While a video plays, the downloaded update waits and shows no toast, even after resume.
        ponte(activity).tocar(videoSemResposta, "Filme")
        controle.resume()
        assertEquals(0, ShadowToast.shownToastCount())

        ponte(activity).parar()
        assertTrue(ShadowToast.showedToast(app.getString(R.string.atualizando, "1.0.56")))
        // Robolectric's installer answers the commit at once, with no status: a failure for the
        // version that the PendingIntent carries.
        shadowOf(Looper.getMainLooper()).idle()
        // The failure is stored under the version carried by the PendingIntent, 56.
        assertEquals(56, falhou())
    }

    @Test
    fun resultadoDaInstalacao() {
        // Builds the broadcast the installer sends to ResultadoDaInstalacao, with the version and
        // the status, plus the confirmation screen when one is given.
        fun receber(versao: Int, status: Int, confirmacao: Intent? = null) {
            val intent = Intent(app, ResultadoDaInstalacao::class.java)
                .putExtra(ResultadoDaInstalacao.VERSAO, versao)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
            confirmacao?.let { intent.putExtra(Intent.EXTRA_INTENT, it) }
            app.sendBroadcast(intent)
            shadowOf(Looper.getMainLooper()).idle()
        }
        receber(57, PackageInstaller.STATUS_SUCCESS)
        val confirmacao = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // A pending confirmation is opened as a new task, because a receiver has no activity to
        // start it from. It counts as no failure.
        receber(57, PackageInstaller.STATUS_PENDING_USER_ACTION, confirmacao)
        val aberta = shadowOf(app).nextStartedActivity
        assertEquals(confirmacao.action, aberta.action)
        assertTrue(aberta.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(0, falhou())
        assertNull(ShadowToast.getTextOfLatestToast())

        // Pending with no confirmation intent counts as a silent failure for 57.
        receber(57, PackageInstaller.STATUS_PENDING_USER_ACTION)
        assertEquals(57, falhou())
        assertNull(ShadowToast.getTextOfLatestToast())
        // A real failure overwrites the stored version (57 becomes 58) and is the only case that
        // shows a toast.
        receber(58, PackageInstaller.STATUS_FAILURE_CONFLICT)
        assertEquals(58, falhou())
        assertEquals(app.getString(R.string.atualizacao_falhou), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun regrasDaAtualizacao() {
        // A file that changed after it was announced: the download is abandoned.
        val arquivo = apk()
        // The server hashes the file when it starts, so the bytes written next no longer match the
        // announced sha256.
        val mudado = Servidor(arquivo, 55)
        arquivo.writeBytes(Random.nextBytes(100_000))
        val controle = abrirApp(mudado.endereco)
        esperarAtualizador()
        // Two requests, the JSON and the download, but the mismatch leaves no install session.
        assertEquals(2, mudado.pedidos().size)
        assertTrue(instalador.allSessions.isEmpty())

        // A version that failed less than 24 h ago is not downloaded again.
        Atualizador.registrarFalha(app, 55)
        Atualizador.verificar(app, forcar = true)
        esperarAtualizador()
        // Only the JSON is fetched; the download of 55 is skipped.
        assertEquals(1, mudado.pedidos().size)

        // Another signing certificate: told once for that version, nothing downloaded.
        val outra = Servidor(apk(), 60, "ab12")
        Endereco.guardar(app, outra.endereco)
        // Two checks give two JSON requests but only one toast, because the warning is kept once
        // per version.
        repeat(2) {
            Atualizador.verificar(app, forcar = true)
            esperarAtualizador()
        }
        assertEquals(2, outra.pedidos().size)
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(app.getString(R.string.atualizacao_outra_assinatura, "http://${outra.endereco}/android"),
            ShadowToast.getTextOfLatestToast())

        // No newer version: nothing downloaded; without forcar no second question within 6 h.
        val mesma = Servidor(apk(), 54)
        Endereco.guardar(app, mesma.endereco)
        Atualizador.verificar(app, forcar = true)
        esperarAtualizador()
        // Without forcar, and within 6 h of the forced check, no request is made, so the count
        // stays 1.
        Atualizador.verificar(app)
        esperarAtualizador()
        assertEquals(1, mesma.pedidos().size)
        assertTrue(instalador.allSessions.isEmpty())
        // Once 6 h have passed, coming back to the app asks again.
        preferencias.edit().putLong("ultimaConsulta", System.currentTimeMillis() - 7 * 3_600_000L).commit()
        controle.pause().resume()
        esperarAtualizador()
        assertEquals(1, mesma.pedidos().size)
    }
}
