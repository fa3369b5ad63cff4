/*
 * Receives the status broadcast that PackageInstaller sends at the end of an update install. A
 * success is ignored, a pending user action launches the system confirmation carried in the
 * intent, and every other status, or a confirmation that cannot be opened, is passed to
 * Atualizador.registrarFalha along with the version taken from the same intent.
 */
package br.com.quasalia.assisthd

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast

/**
 * O Android avisa por aqui como a instalação da atualização terminou:
 *
 *  - **SUCCESS**: subiu. Ninguém nota.
 *  - **PENDING_USER_ACTION**: o app abre a confirmação do sistema; se não
 *    conseguir, registra a falha.
 *  - Qualquer outro status: registra a falha e avisa com um toast.
 */
class ResultadoDaInstalacao : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Reads 0 when the sender did not attach a version.
        val versao = intent.getIntExtra(VERSAO, 0)
        // A missing status defaults to STATUS_FAILURE, so it lands in the failure branch.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_SUCCESS -> Unit  // trocou: não há nada a dizer
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // A confirmação do sistema deve ser aberta pelo aplicativo.
                val confirmar = confirmacao(intent)
                if (confirmar == null) {
                    Atualizador.registrarFalha(context, versao)
                } else {
                    // The receiver's context is not an Activity, so starting an activity from it
                    // needs FLAG_ACTIVITY_NEW_TASK.
                    confirmar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    runCatching { context.startActivity(confirmar) }.onFailure {
                        Atualizador.registrarFalha(context, versao)
                    }
                }
            }
            else -> {
                Atualizador.registrarFalha(context, versao)
                Toast.makeText(context, R.string.atualizacao_falhou, Toast.LENGTH_LONG).show()
            }
        }
    }

    /** A intenção da confirmação mudou de lugar no Tiramisu; abaixo dele o antigo serve. */
    private fun confirmacao(intent: Intent): Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above the typed overload is used, because the untyped one is
            // deprecated there.
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(Intent.EXTRA_INTENT)
        }

    /**
     * The sender of the status intent must store the version under this key, or onReceive reads 0.
     */
    companion object {
        /** Extra com a versão oferecida, lembrada se a instalação falhar. */
        const val VERSAO = "versao"
    }
}
