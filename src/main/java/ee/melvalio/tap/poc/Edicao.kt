package ee.melvalio.tap.poc

/** A edição que este apk compila. */
object Edicao { const val PRODUTO = false }
