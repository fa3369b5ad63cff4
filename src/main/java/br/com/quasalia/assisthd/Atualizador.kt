package br.com.quasalia.assisthd

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Atualizador do APK: consulta o servidor, baixa o APK novo para uma sessão do
 * [PackageInstaller] e instala quando a tela estiver livre.
 *
 * - Consulta no máximo de 6 em 6 horas, salvo quando forçada.
 * - O APK é gravado direto na sessão de instalação e conferido por tamanho e SHA-256.
 * - No Android 12+ a instalação é pedida sem ação do usuário.
 * - Uma versão que falhou fica 24h sem nova tentativa.
 */
object Atualizador {

    private const val PREFERENCIAS = "assisthd-atualizacao"
    private const val ULTIMA_CONSULTA = "ultimaConsulta"
    private const val AVISADA_VERSAO = "avisadaVersao"
    private const val FALHOU_VERSAO = "falhouVersao"
    private const val FALHOU_EM = "falhouEm"
    private const val APARELHO = "aparelho"

    /** 6 horas. */
    private const val INTERVALO_MS = 6L * 60 * 60 * 1000

    /**
     * Depois de uma instalação que falhou, fica quieto por 24h para a mesma versão em vez
     * de baixar de novo a cada consulta.
     */
    private const val ESPERA_APOS_FALHA_MS = 24L * 60 * 60 * 1000

    /** Tempo limite de conexão e de leitura. */
    private const val TEMPO_LIMITE_MS = 15_000

    private val trabalho = Executors.newSingleThreadExecutor()
    private val principal = Handler(Looper.getMainLooper())

    /** Referência fraca de propósito, para não segurar a MainActivity na memória. */
    private var tela: WeakReference<MainActivity>? = null

    /** Impede duas verificações ao mesmo tempo. */
    @Volatile private var ocupado = false

    /** Sessão de instalação JÁ GRAVADA, esperando o momento de instalar; 0 quando não há. */
    private var sessaoPronta: Int = 0
    private var versaoPronta: Int = 0
    private var nomePronto: String = ""

    /** Registra a tela atual. */
    fun anexar(activity: MainActivity) {
        tela = WeakReference(activity)
    }

    fun desanexar(activity: MainActivity) {
        if (tela?.get() === activity) tela = null
    }

    /** Abandona as sessões de instalação deste app, exceto a que está pronta; nenhuma durante um download. */
    fun limparSessoesAntigas(context: Context) {
        if (ocupado) return
        val instalador = context.packageManager.packageInstaller
        instalador.mySessions.forEach { sessao ->
            if (sessao.sessionId != sessaoPronta) {
                runCatching { instalador.abandonSession(sessao.sessionId) }
            }
        }
    }

    /**
     * Se houver um APK pronto e a tela estiver livre (sem vídeo passando e em primeiro
     * plano), instala.
     */
    fun quandoLivre() {
        val activity = tela?.get() ?: return
        val id = sessaoPronta
        if (id == 0) return
        if (activity.videoPassando() || !activity.estaNaFrente()) return

        sessaoPronta = 0
        val context = activity.applicationContext
        val instalador = context.packageManager.packageInstaller
        val intencao = Intent(context, ResultadoDaInstalacao::class.java)
            .putExtra(ResultadoDaInstalacao.VERSAO, versaoPronta)
        val recibo = PendingIntent.getBroadcast(
            context, id, intencao,
            // MUTABLE: o sistema preenche o status da instalação no broadcast.
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        try {
            Toast.makeText(activity, activity.getString(R.string.atualizando, nomePronto), Toast.LENGTH_LONG).show()
            instalador.openSession(id).use { it.commit(recibo.intentSender) }
        } catch (_: Exception) {
            runCatching { instalador.abandonSession(id) }
            registrarFalha(context, versaoPronta)
        }
    }

    /**
     * Consulta o servidor e, se houver versão nova, baixa em segundo plano.
     *
     * A rede fica toda na thread de trabalho; sem passar o intervalo (e sem [forcar]) só
     * lê as preferências.
     */
    fun verificar(context: Context, forcar: Boolean = false) {
        val contexto = context.applicationContext
        val prefs = preferencias(contexto)
        val agora = System.currentTimeMillis()
        if (ocupado || sessaoPronta != 0) return
        if (!forcar && agora - prefs.getLong(ULTIMA_CONSULTA, 0) < INTERVALO_MS) return

        ocupado = true
        prefs.edit().putLong(ULTIMA_CONSULTA, agora).apply()
        val base = Endereco.atual(contexto)
        trabalho.execute {
            try {
                val pronta = buscarEBaixar(contexto, base)
                if (pronta != null) principal.post {
                    sessaoPronta = pronta.id
                    versaoPronta = pronta.codigo
                    nomePronto = pronta.nome
                    quandoLivre()
                }
            } catch (_: Exception) {
                // Falhas são ignoradas em silêncio; a próxima consulta tenta de novo.
            } finally {
                ocupado = false
            }
        }
    }

    /** Registra que a instalação desta versão falhou, para não tentar de novo antes de 24h. */
    fun registrarFalha(context: Context, codigo: Int) {
        preferencias(context).edit()
            .putInt(FALHOU_VERSAO, codigo)
            .putLong(FALHOU_EM, System.currentTimeMillis())
            .apply()
    }

    /** Baixa o APK mais novo, se houver, e entrega a sessão gravada para instalar depois. */
    private fun buscarEBaixar(contexto: Context, base: String): Pronta? {
        val prefs = preferencias(contexto)
        // 54 é o versionCode deste build.
        val conexao = conectar("${base}app/android/versao.json" +
            "?versao=54&aparelho=${aparelho(contexto)}")
        val json = try {
            if (conexao.responseCode != HttpURLConnection.HTTP_OK) return null
            JSONObject(conexao.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conexao.disconnect()
        }

        val codigo = json.getInt("versionCode")
        if (codigo <= 54) return null
        // Versão que falhou há menos de 24h.
        if (prefs.getInt(FALHOU_VERSAO, 0) == codigo &&
            System.currentTimeMillis() - prefs.getLong(FALHOU_EM, 0) < ESPERA_APOS_FALHA_MS) return null

        // Se o servidor informa outro certificado de assinatura, não instala e avisa uma vez.
        val certificado = json.optString("certificado")
        if (certificado.isNotEmpty() && certificado != meuCertificado(contexto)) {
            avisarUmaVez(contexto, codigo,
                contexto.getString(R.string.atualizacao_outra_assinatura, "${base}android")
            )
            return null
        }

        val tamanho = json.getLong("tamanho")
        val sha256 = json.getString("sha256")

        val instalador = contexto.packageManager.packageInstaller
        val parametros = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        ).apply {
            setAppPackageName(contexto.packageName)
            setSize(tamanho)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Sem perguntar ao usuário.
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }
        val id = instalador.createSession(parametros)
        try {
            val conexaoDoApk = conectar(json.getString("url"))
            try {
                if (conexaoDoApk.responseCode != HttpURLConnection.HTTP_OK) {
                    error("HTTP ${conexaoDoApk.responseCode}")
                }
                val digest = MessageDigest.getInstance("SHA-256")
                var baixado = 0L
                instalador.openSession(id).use { sessao ->
                    sessao.openWrite("AssistHD.apk", 0, tamanho).use { saida ->
                        conexaoDoApk.inputStream.use { entrada ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                val lidos = entrada.read(buffer)
                                if (lidos < 0) break
                                saida.write(buffer, 0, lidos)
                                digest.update(buffer, 0, lidos)
                                baixado += lidos
                            }
                        }
                        sessao.fsync(saida)
                    }
                }
                // Confere tamanho e SHA-256 antes de entregar a sessão.
                if (baixado != tamanho || digest.digest().hex() != sha256) {
                    error("o APK chegou incompleto")
                }
            } finally {
                conexaoDoApk.disconnect()
            }
        } catch (e: Exception) {
            runCatching { instalador.abandonSession(id) }
            throw e
        }
        return Pronta(id, codigo, json.optString("versionName", codigo.toString()))
    }

    private fun conectar(endereco: String) =
        (URL(endereco).openConnection() as HttpURLConnection).apply {
            connectTimeout = TEMPO_LIMITE_MS
            readTimeout = TEMPO_LIMITE_MS
            instanceFollowRedirects = true
            setRequestProperty("User-Agent",
                "AssistHD (Android ${Build.VERSION.RELEASE})")
        }

    /** Id aleatório do aparelho, gerado uma vez e enviado na consulta. */
    private fun aparelho(contexto: Context): String {
        val prefs = preferencias(contexto)
        prefs.getString(APARELHO, null)?.let { return it }
        val novo = UUID.randomUUID().toString()
        prefs.edit().putString(APARELHO, novo).apply()
        return novo
    }

    /**
     * SHA-256, em hex, do primeiro certificado de assinatura deste app; vazio se não houver.
     */
    @Suppress("DEPRECATION")
    private fun meuCertificado(contexto: Context): String {
        val assinaturas = contexto.packageManager.run {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                getPackageInfo(contexto.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo?.apkContentsSigners
            } else {
                getPackageInfo(contexto.packageName, PackageManager.GET_SIGNATURES).signatures
            }
        } ?: return ""
        val certificado = assinaturas.firstOrNull()?.toByteArray() ?: return ""
        return MessageDigest.getInstance("SHA-256").digest(certificado).hex()
    }

    /** Mostra a mensagem só uma vez por versão. */
    private fun avisarUmaVez(contexto: Context, codigo: Int, mensagem: String) {
        val prefs = preferencias(contexto)
        if (prefs.getInt(AVISADA_VERSAO, 0) == codigo) return
        prefs.edit().putInt(AVISADA_VERSAO, codigo).apply()
        principal.post { Toast.makeText(contexto, mensagem, Toast.LENGTH_LONG).show() }
    }

    private fun preferencias(contexto: Context) =
        contexto.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE)

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    private class Pronta(val id: Int, val codigo: Int, val nome: String)
}
