package br.com.quasalia.assisthd

import android.content.Context

/**
 * Onde está o servidor: endereço guardado nas preferências do aparelho, com um padrão
 * quando não há nenhum.
 */
object Endereco {

    /** Servidor padrão. */
    private const val ORIGINAL = "https://tv.provedor.example/"

    private const val ARQUIVO = "assisthd"
    private const val CHAVE = "url"

    fun atual(context: Context): String =
        context.getSharedPreferences(ARQUIVO, Context.MODE_PRIVATE).getString(CHAVE, null)
            ?.takeIf { it.isNotBlank() } ?: ORIGINAL

    fun guardar(context: Context, valor: String) {
        context.getSharedPreferences(ARQUIVO, Context.MODE_PRIVATE)
            .edit().putString(CHAVE, normalizar(valor)).apply()
    }

    fun limpar(context: Context) {
        context.getSharedPreferences(ARQUIVO, Context.MODE_PRIVATE)
            .edit().remove(CHAVE).apply()
    }

    fun normalizar(bruto: String): String {
        var url = bruto.trim()
        if (url.isEmpty()) return ORIGINAL
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = if (pareceRedeLocal(url)) "http://$url" else "https://$url"
        }
        return if (url.endsWith("/")) url else "$url/"
    }

    /** Faixas de IP privadas e localhost; esses endereços ganham http em vez de https. */
    fun pareceRedeLocal(valor: String): Boolean {
        val host = valor.removePrefix("http://").removePrefix("https://")
            .substringBefore('/').substringBefore(':')
        return host.startsWith("192.168.") || host.startsWith("10.") ||
            host == "localhost" || Regex("^172\\.(1[6-9]|2[0-9]|3[01])\\.").containsMatchIn(host)
    }
}
