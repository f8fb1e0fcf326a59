package ee.melvalio.tap.poc

import java.text.Normalizer

/**
 * O cartão: nome, profissão, até 3 contactos, cor e modelo.
 * Os construtores do companion aplicam as regras (limites, um contacto por tipo).
 */
class Cartao (

    /** Identificador do cartão no endereço público. */
    val slug: String,

    /** Nome que aparece no cartão. Já limpo e limitado. */
    val nome: String,

    /** Cargo/profissão. */
    val profissao: String,

    /**
     * Até 3 contactos, por ordem. Cada tipo aparece no máximo uma vez;
     * cada contacto tem valor limpo (ver [limpar]).
     */
    val contatos: List<Contato>,

    /** Cor do cartão, já validada e em maiúscula; [COR_PADRAO] quando não há cor válida. */
    val cor: String,

    val modelo: Modelo

) {

    /** Endereço público do cartão. */
    val url get() = "https://paginas.example/" + slug

    val link get() = "https://paginas.example/" + slug

    /** Cópia do cartão com os campos indicados trocados; o slug mantém-se. */
    fun com(
        nome: String = this.nome,
        profissao: String = this.profissao,
        contatos: List<Contato> = this.contatos,
        cor: String = this.cor,
        modelo: Modelo = this.modelo
    ): Cartao = Cartao(slug, nome, profissao, contatos, cor, modelo)

    /**
     * Tipos de contacto: a chave que persiste, o título do chip e uma dica
     * que aparece no campo de entrada.
     */
    enum class Tipo(val chave: String, val rotulo: String, val dica: String) {
        WHATSAPP("whatsapp", "WhatsApp", ""),
        INSTAGRAM("instagram", "Instagram", "@seunome"),
        EMAIL("email", "E-mail", ""),
        TELEFONE("telefone", "Telefone", ""),
        SITE("site", "Site", ""),
        ENDERECO("endereco", "Endereço", "Rua, número, cidade")
    }

    /** Modelos do cartão. A chave é o que persiste; o rótulo é o que aparece na escolha. */
    enum class Modelo(val chave: String, val rotulo: String) {
        TOPO_ESCURO("escuro", "Topo colorido"),
        TOPO_CLARO("claro", "Topo branco")
    }

    class Contato (
        val tipo: Tipo,
        /** Limpo e dentro do limite: nunca vazio. */
        val valor: String
    )

    companion object {
        const val MAX_CONTATOS = 3
        const val MAX_NOME = 40
        const val MAX_PROFISSAO = 36

        /** Cor usada quando não há cor válida. */
        const val COR_PADRAO = "#0B2C68"

        /** Cores disponíveis para escolha. */
        val CORES = listOf(
            "#0B2C68", "#1E6FD9", "#0E9F8F", "#2E9E44", "#F2B705",
            "#F26B1D", "#D92B3A", "#C2185B", "#6A3FB5", "#3A3F44",
        )

        private val HEX = Regex("#[0-9A-Fa-f]{6}")

        fun criar(
            slug: String,
            nome: String,
            profissao: String,
            contatos: List<Contato>,
            cor: String?,
            modelo: String?
        ): Cartao {
            // Só entram contactos válidos, até ao máximo, e um por tipo.
            val válidos = ArrayList<Contato>()
            for (c in contatos) {
                if (válidos.size >= MAX_CONTATOS) break
                val valor = limpar(c.tipo, c.valor) ?: continue
                if (válidos.any { it.tipo == c.tipo }) continue // um tipo aparece UMA vez
                válidos.add(Contato(c.tipo, valor))
            }
            return Cartao(
                slug = slug,
                // Sem nome, o slug aparece como nome.
                nome = linha(nome, MAX_NOME).ifEmpty { slug },
                profissao = linha(profissao, MAX_PROFISSAO),
                contatos = válidos,
                cor = cor?.takeIf { it.matches(HEX) }?.uppercase() ?: COR_PADRAO,
                modelo = Modelo.values().firstOrNull { it.chave == modelo } ?: Modelo.TOPO_ESCURO
            )
        }

        /**
         * Troca ou insere um contacto numa posição. Numa posição existente
         * substitui (e o tipo pode mudar); fora dela acrescenta no fim, se houver
         * lugar. Valor inválido ou tipo já presente noutra posição deixam o cartão igual.
         */
        fun trocar(c: Cartao, posicao: Int, novo: Contato): Cartao {
            val limpo = limpar(novo.tipo, novo.valor) ?: return c
            val lista = c.contatos.toMutableList()
            if (lista.withIndex().any { (i, contato) -> i != posicao && contato.tipo == novo.tipo }) return c
            when {
                posicao in lista.indices -> lista[posicao] = Contato(novo.tipo, limpo)
                lista.size < MAX_CONTATOS -> lista.add(Contato(novo.tipo, limpo))
                else -> return c
            }
            return c.com(contatos = lista)
        }

        /** Tira o contacto de uma posição; os restantes mantêm a ordem. */
        fun tirar(c: Cartao, posicao: Int): Cartao {
            if (posicao !in c.contatos.indices) return c
            return c.com(contatos = c.contatos.filterIndexed { i, _ -> i != posicao })
        }

        /**
         * Tipos que a posição pode ter: todos menos os presentes noutra posição.
         * O tipo que a própria posição já tem conta como disponível.
         */
        fun tiposPara(c: Cartao, posicao: Int): List<Tipo> =
            Tipo.values().filter { t -> c.contatos.withIndex().none { (i, contato) -> contato.tipo == t && i != posicao } }

        /**
         * Limpa e valida UM contacto consoante o tipo. Devolve null se o valor não
         * tem forma de contacto.
         */
        fun limpar(tipo: Tipo, bruto: String): String? {
            val v = linha(bruto, 80)
            if (v.isEmpty()) return null
            return when (tipo) {
                Tipo.WHATSAPP, Tipo.TELEFONE -> telefone(v)
                // Aceita o endereço do perfil ou o nome de utilizador.
                Tipo.INSTAGRAM -> v.replace(Regex("^(https?://)?(www\\.|m\\.)?instagram\\.com/", RegexOption.IGNORE_CASE), "")
                    .substringBefore('?').substringBefore('/').trimStart('@').trim()
                    .takeIf { it.matches(Regex("[A-Za-z0-9._]{1,30}")) }?.let { "@$it" }
                Tipo.EMAIL -> v.lowercase().removePrefix("mailto:")
                    .takeIf { it.matches(Regex("[a-z0-9._%+-]+@[a-z0-9-]+(\\.[a-z0-9-]+)+")) }
                Tipo.SITE -> v.replace(Regex("^https?://", RegexOption.IGNORE_CASE), "").trimEnd('/')
                    .takeIf { it.length <= 60 && it.matches(Regex("[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+(/\\S*)?")) }
                // Endereço não se valida: só se limita.
                Tipo.ENDERECO -> v.take(60).trim()
            }
        }

        /**
         * Telefone: número internacional (com "+", fora do 55) mantém-se com os
         * seus separadores; número nacional sai como `(XX) XXXX-XXXX` ou
         * `(XX) XXXXX-XXXX`. Outra forma devolve null.
         */
        private fun telefone(v: String): String? {
            val dígitos = v.filter { it.isDigit() }
            if (v.startsWith("+") && !dígitos.startsWith("55")) {
                return if (dígitos.length in 8..15)
                    "+" + v.drop(1).replace(Regex("[^0-9 -]"), "").replace(Regex("[ -]{2,}"), " ").trim()
                else null
            }
            val nacional = if (dígitos.length in 12..13 && dígitos.startsWith("55")) dígitos.drop(2) else dígitos
            return when (nacional.length) {
                10 -> "(${nacional.take(2)}) ${nacional.substring(2, 6)}-${nacional.substring(6)}"
                11 -> "(${nacional.take(2)}) ${nacional.substring(2, 7)}-${nacional.substring(7)}"
                else -> null
            }
        }

        /** Uma linha de cartão: normalizada, espaços colapsados, aparada e limitada. */
        fun linha(s: String, limite: Int): String =
            Normalizer.normalize(s, Normalizer.Form.NFKC)
                .replace(Regex("[\\p{Cc}\\p{Cf}]+"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()
                .take(limite)
                .trim()

        /**
         * Iniciais do nome: a primeira letra da primeira palavra mais a da última.
         * Palavras ignoradas não contam; sem palavras, usa o primeiro carácter.
         */
        fun iniciais(nome: String): String {
            val palavras = nome.split(' ', '-')
                .filter { it.isNotEmpty() && it[0].isLetterOrDigit() }
                .filterNot { it.lowercase() in setOf("da", "de", "do", "das", "dos", "e") }
            if (palavras.isEmpty()) return nome.take(1).uppercase()
            val a = palavras.first().take(1)
            val b = if (palavras.size > 1) palavras.last().take(1) else ""
            return (a + b).uppercase()
        }
    }
}
