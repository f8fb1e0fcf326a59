package ee.melvalio.tap.poc

import android.content.Context
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class AppTapTest : Base() {

    @Test
    fun guardaOUltimoErroERepassaAoTratadorAnterior() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var recebido: Throwable? = null
        try {
            Thread.setDefaultUncaughtExceptionHandler { _, e -> recebido = e }
            (app as AppTap).onCreate()
            val erro = IllegalStateException("falhou de propósito")
            Thread { throw erro }.apply { start(); join() }

            val guardado = app.getSharedPreferences("ee_tap", Context.MODE_PRIVATE).getString("ultimo_erro", null)!!
            assertTrue(guardado, guardado.startsWith("ee-cod TAP 0.17 · java.lang.IllegalStateException: falhou de propósito"))
            assertSame(erro, recebido)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
