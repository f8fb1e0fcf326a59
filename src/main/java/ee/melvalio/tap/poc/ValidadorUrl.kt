package ee.melvalio.tap.poc

/**
 * Valida o URL que o utilizador escreve e devolve-o normalizado
 * (https, host em minúsculas, sem barra final, consulta reordenada como veio).
 *
 * Recusa, com motivo para o utilizador:
 *  - acento, espaço ou outro caractere fora do ASCII imprimível;
 *  - um endereço que não comece com https://, ou que tenha #;
 *  - um host fora da lista, uma página fora de /<nome>, uma chave que não é
 *    pagina/noticia/classificados, repetida, ou com valor não aceito.
 */
internal object ValidadorUrl {

    const val TAMANHO_MAXIMO = 200

    private val HOSTS = setOf("paginas.example", "tap.example")
    private val NOME = Regex("[A-Za-z0-9][A-Za-z0-9_.-]{0,59}")
    private val CHAVES = setOf("pagina", "noticia", "classificados")
    private val VALOR = Regex("[A-Za-z0-9_.-]{1,60}")

    sealed class Resultado {
        class Valida(val url: String) : Resultado()
        class Invalida(val motivo: String) : Resultado()
    }

    fun validar(entrada: String?): Resultado {
        val s = entrada?.trim() ?: ""
        if (s.isEmpty()) return Resultado.Invalida("Digite o endereço.")
        if (s.length > TAMANHO_MAXIMO) return Resultado.Invalida("Endereço longo demais (máximo de $TAMANHO_MAXIMO caracteres).")
        for (ch in s) if (ch.code <= 0x20 || ch.code >= 0x7F) {
            return Resultado.Invalida("O endereço tem espaço, acento ou caractere especial.")
        }
        val iEsq = s.indexOf("://")
        if (iEsq < 0 || !s.substring(0, iEsq).equals("https", ignoreCase = true)) {
            return Resultado.Invalida("Só endereço que começa com https://")
        }
        val resto = s.substring(iEsq + 3)
        if (resto.contains('#')) return Resultado.Invalida("O endereço não pode ter #.")
        val iFimHost = resto.indexOfAny(charArrayOf('/', '?'))
        val hostRaw = if (iFimHost < 0) resto else resto.substring(0, iFimHost)
        val host = hostRaw.lowercase()
        if (host !in HOSTS) return Resultado.Invalida("Esse site não está na lista: só paginas.example e tap.example.")
        val afterHost = if (iFimHost < 0) "" else resto.substring(iFimHost)
        val iConsulta = afterHost.indexOf('?')
        val query = if (iConsulta >= 0) afterHost.substring(iConsulta + 1) else ""
        val path = (if (iConsulta >= 0) afterHost.substring(0, iConsulta) else afterHost).let {
            if (it.endsWith("/")) it.dropLast(1) else it
        }
        if (path.isNotEmpty()) {
            if (!(path.startsWith("/") && NOME.matches(path.substring(1)))) {
                return Resultado.Invalida("Só a página pública: site.example/nome.")
            }
        }
        val pares = mutableListOf<String>()
        if (query.isNotEmpty()) {
            if (path.isEmpty()) return Resultado.Invalida("A consulta só vale numa página: site.example/nome?pagina=...")
            val chaves = mutableSetOf<String>()
            for (par in query.split('&')) {
                val iEq = par.indexOf('=')
                val k = if (iEq > 0) par.substring(0, iEq) else ""
                val v = if (iEq > 0) par.substring(iEq + 1) else ""
                if (k !in CHAVES || !chaves.add(k) || !VALOR.matches(v)) {
                    return Resultado.Invalida("Na consulta, só pagina, noticia ou classificados, uma vez cada.")
                }
                pares.add("$k=$v")
            }
        }
        val urlOk = "https://$host$path" + if (pares.isNotEmpty()) "?" + pares.joinToString("&") else ""
        return Resultado.Valida(urlOk)
    }
}
