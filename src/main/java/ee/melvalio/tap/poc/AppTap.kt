package ee.melvalio.tap.poc

import android.app.Application
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Registra, nas preferências compartilhadas, o último erro inesperado com a
 * versão do app, e repassa o erro ao tratador anterior.
 */
class AppTap : Application() {
    override fun onCreate() {
        super.onCreate()
        val antigo = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, erro ->
            runCatching {
                val rastro = StringWriter().also { erro.printStackTrace(PrintWriter(it)) }.toString()
                val versao = try {
                    packageManager.getPackageInfo(packageName, 0).versionName
                } catch (e: Exception) {
                    null
                } ?: "?"
                // commit() writes synchronously, so the record reaches disk before the process
                // dies. The stored text is capped at 2500 characters.
                getSharedPreferences("ee_tap", MODE_PRIVATE).edit()
                    .putString("ultimo_erro", "ee-cod TAP $versao · $rastro".take(2500))
                    .commit()
            }
            // runCatching means a failure while saving still reaches this line, so the previous
            // handler always receives the error.
            antigo?.uncaughtException(thread, erro)
        }
        // liga o serviço de transmissão conforme a prioridade configurada
        Transmissao.ligarServico(this, Prioridade.servicoSempre(this))
    }
}
