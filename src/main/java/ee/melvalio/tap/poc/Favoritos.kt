package ee.melvalio.tap.poc

import android.content.Context
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Favoritos locais do tap, guardados em SharedPreferences como JSON. Cada entrada é uma
 * página, com a flag `minha` ("meu cartão" vs favorito de terceiro).
 */
object Favoritos {
    class Pagina(
        val slug: String,
        val nome: String,
        val minha: Boolean,
        val faz: String = "",
        val zap: String = "",
        val fone: String = "",
        val temCartao: Boolean = true,
    ) {
        val url get() = "https://paginas.example/$slug"
    }

    private const val PREFS = "ee_tap"
    private const val CHAVE = "favoritos"
    private const val CHAVE_BOTOES = "botoes" // slugs escolhidos para os botões, em ordem
    const val BOTOES = 3
    private const val MAXIMO = 300 // máximo de páginas guardadas

    fun ler(ctx: Context): List<Pagina> {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CHAVE, null)
            ?: return emptyList()
        return try {
            converter(JSONArray(raw))
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun gravar(ctx: Context, lista: List<Pagina>) {
        val arr = JSONArray()
        lista.take(MAXIMO).forEach { p ->
            arr.put(
                JSONObject()
                    .put("s", p.slug).put("n", p.nome).put("m", if (p.minha) 1 else 0)
                    .put("p", p.faz).put("w", p.zap).put("t", p.fone)
                    .put("c", if (p.temCartao) 1 else 0)
            )
        }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(CHAVE, arr.toString()).apply()
    }

    /** Lista de um trecho Base64 de link, ou null se o trecho não for um backup válido. */
    fun doLink(d: String?, limite: Int = 12000): List<Pagina>? {
        // The length is checked before decoding to bound the work done on an untrusted link.
        if (d.isNullOrEmpty() || d.length > limite) return null
        return try {
            val raw = Base64.decode(d, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            // A list with no valid page counts as no backup.
            converter(JSONArray(String(raw, Charsets.UTF_8))).takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Os [BOTOES] cartões do painel, na ordem escolhida (padrão: as duas primeiras páginas
     * de terceiros + o próprio). Slugs que não estão mais no catálogo viram null.
     */
    fun botoes(ctx: Context): List<Pagina?> {
        val lista = ler(ctx)
        val escolha = escolha(ctx)
        if (escolha == null) {
            val outros = lista.filterNot { it.minha }
            return listOf(outros.getOrNull(0), outros.getOrNull(1), lista.firstOrNull { it.minha })
        }
        // Empty or removed slugs match no page, so that button becomes null.
        return (0 until BOTOES).map { i -> lista.firstOrNull { it.slug.isNotEmpty() && it.slug == escolha[i] } }
    }

    /** Aloca [slug] no botão [i]; o slug é trocado entre o botão e onde estava (ou esvazia). */
    fun porNoBotao(ctx: Context, i: Int, slug: String?) {
        if (i !in 0 until BOTOES) return
        // The current buttons are read first, so the first change also saves the default choice.
        val atuais = botoes(ctx).map { it?.slug.orEmpty() }.toMutableList()
        val novo = slug.orEmpty()
        // Swaps the slug with the button that held it. With buttons [a,b,c], putting "c" in button
        // 0 gives [c,b,a]. An empty slug just clears button i.
        val onde = if (novo.isEmpty()) -1 else atuais.indexOf(novo)
        if (onde >= 0) atuais[onde] = atuais[i]
        atuais[i] = novo
        val arr = JSONArray()
        atuais.forEach { arr.put(it) }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(CHAVE_BOTOES, arr.toString()).apply()
    }

    private fun escolha(ctx: Context): List<String>? {
        return try {
            val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CHAVE_BOTOES, null)
                ?: return null
            // optString yields "" for absent indexes, so a shorter saved array leaves the later
            // buttons empty.
            JSONArray(raw).let { arr -> (0 until BOTOES).map { arr.optString(it) } }
        } catch (e: Exception) {
            null
        }
    }

    /** Rótulo curto do botão: "ee-cod de X", "Meu ee-cod" ou o nome da página. */
    fun rotulo(ctx: Context, p: Pagina): String = when {
        !p.minha -> "ee-cod de ${p.nome.trim().substringBefore(' ').take(12)}"
        // "Meu ee-cod" is used only when there is exactly one own page. With several, the name
        // tells them apart.
        ler(ctx).count { it.minha } == 1 -> "Meu ee-cod"
        else -> p.nome.trim().take(24)
    }

    /**
     * Keeps digits only, and gives "" unless there are 8 to 15 of them.
     */
    private fun digitos(s: String): String =
        s.filter { it.isDigit() }.takeIf { it.length in 8..15 }.orEmpty()

    /** JSONArray → lista; slug é revalidado (entrada não confiável). */
    private fun converter(arr: JSONArray): List<Pagina> {
        val vistos = HashSet<String>()
        val out = ArrayList<Pagina>()
        // Only the first MAXIMO entries are considered, matching the cap in gravar.
        for (i in 0 until arr.length().coerceAtMost(MAXIMO)) {
            val o = arr.optJSONObject(i) ?: continue
            val slug = o.optString("s").trim()
            // The slug must pass the validator unchanged. Slugs the validator would rewrite or
            // normalise are dropped.
            val resultado = ValidadorUrl.validar("https://paginas.example/$slug")
            if (slug.isEmpty() || resultado !is ValidadorUrl.Resultado.Valida
                || resultado.url != "https://paginas.example/$slug"
            ) continue
            // Duplicates are compared ignoring case, and the first occurrence is kept.
            if (!vistos.add(slug.lowercase())) continue
            out += Pagina(
                slug = slug,
                nome = o.optString("n").trim().take(60).ifEmpty { slug },
                minha = o.optInt("m", 0) == 1,
                faz = Cartao.linha(o.optString("p"), Cartao.MAX_PROFISSAO),
                zap = digitos(o.optString("w")),
                fone = digitos(o.optString("t")),
                temCartao = o.optInt("c", 1) != 0,
            )
        }
        return out
    }
}
