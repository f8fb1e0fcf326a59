package ee.melvalio.tap.poc

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Os cartões das páginas do aparelho: o que vem do site pelo deep link, o que a pessoa
 * edita na mão e o logo de cada um. Tudo fica guardado no próprio aparelho, por página.
 */
object Cartoes {

    private const val PREFS = "ee_tap"
    private const val BASE = "cartoes_base"        // JSON {slug:{n,p,k:[[t,v]],c,m,q}}: do site
    private const val EDITADOS = "cartoes_editados" // JSON: o que a pessoa mudou na mão
    private const val SEM_LOGO = "cartoes_sem_logo" // slugs cujo logo a pessoa tirou de propósito
    private const val PRINCIPAL = "cartao_principal" // slug do cartão-principal
    private const val LEVADO = "cartao_levado_"     // hash do que já foi levado para gravar
    private const val LADO_LOGO = 512              // logo quadrado até este lado, em pixels

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun mapa(ctx: Context, chave: String): JSONObject = try {
        // Missing or corrupt JSON reads as an empty map, and the next write then replaces it
        // entirely.
        JSONObject(prefs(ctx).getString(chave, "{}") ?: "{}")
    } catch (e: Exception) {
        JSONObject()
    }

    /** Um cartão do payload do site: dados e logo em bytes. */
    class DoSite(
        val slug: String,
        val nome: String,
        val profissao: String,
        val contatos: List<Cartao.Contato>,
        val cor: String?,
        val logo: ByteArray?,
        val modelo: String?,
        val quantos: Int, // quantos contatos mostrar
    )

    /**
     * Lê o payload do deep link (lista JSON em base64url), só com os cartões das páginas
     * em `minhas` (por slug), com teto de tamanho e de itens lidos.
     */
    fun doLink(k: String?, minhas: Set<String>): List<DoSite> {
        /**
         * The length cap is checked before any decoding, so an oversized link is dropped without
         * being decoded or parsed.
         */
        if (k.isNullOrEmpty() || k.length > 400_000) return emptyList()
        return try {
            val arr = JSONArray(String(Base64.decode(k, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8))
            (0 until minOf(arr.length(), 12)).mapNotNull { arr.optJSONObject(it) }
                .filter { o -> o.optString("s") in minhas }
                .map { o ->
                    DoSite(
                        slug = o.optString("s"),
                        nome = o.optString("n"),
                        profissao = o.optString("p"),
                        contatos = contatosDe(o.optJSONArray("k")),
                        cor = o.optString("c"),
                        logo = (o.optString("l").takeIf { it.isNotEmpty() }
                            ?.let {
                                try {
                                    Base64.decode(it, Base64.DEFAULT)
                                } catch (e: Exception) {
                                    null
                                }
                            })
                            ?.takeIf { it.size in 100..60_000 },
                        modelo = o.optString("m"),
                        quantos = o.optInt("q", 3),
                    )
                }
        } catch (e: Exception) {
            // Any malformed payload yields an empty list, and an empty list makes `receber` change
            // nothing.
            emptyList()
        }
    }

    /** Guarda os cartões vindos do site e o logo de cada um (ou apaga o que havia). */
    fun receber(ctx: Context, lista: List<DoSite>) {
        if (lista.isEmpty()) return
        val todos = mapa(ctx, BASE)
        for (s in lista) {
            todos.put(
                s.slug, JSONObject()
                    .put("n", s.nome)
                    .put("p", s.profissao)
                    .put("k", emJson(s.contatos))
                    .put("c", s.cor ?: "")
                    .put("m", s.modelo ?: "")
                    .put("q", s.quantos)
            )
            val arq = arquivoLogo(ctx, s.slug, "site")
            val img = s.logo?.let { decodificar(it) }
            // Without a usable logo the old site file is deleted, so a previous site logo never
            // lingers.
            if (img != null) gravarImagem(arq, img) else arq.delete()
        }
        // The whole map is written once, after the loop, replacing the stored JSON.
        prefs(ctx).edit().putString(BASE, todos.toString()).apply()
    }

    /** Página própria só para pré-visualizar, quando nenhuma das minhas tem cartão. */
    fun soPrevia(ctx: Context): Favoritos.Pagina? = if (minhas(ctx).isEmpty()) Favoritos.ler(ctx).firstOrNull { it.minha } else null

    /** O cartão da página: o editado, senão o do site. */
    fun ler(ctx: Context, p: Favoritos.Pagina): Cartao =
        editado(ctx, p) ?: doSite(ctx, p)

    private fun doSite(ctx: Context, p: Favoritos.Pagina): Cartao {
        val s = mapa(ctx, BASE).optJSONObject(p.slug)
            ?: return Cartao.criar(p.slug, p.nome, "", emptyList(), null, null)
        // The site's `q` is held to 0..3 (default 3), so at most three site contacts show. Edited
        // cards are not capped here.
        val contatos = contatosDe(s.optJSONArray("k")).take(s.optInt("q", 3).coerceIn(0, Cartao.MAX_CONTATOS))
        return Cartao.criar(
            slug = p.slug,
            nome = s.optString("n").ifEmpty { p.nome },
            profissao = s.optString("p"),
            contatos = contatos,
            cor = s.optString("c"),
            modelo = s.optString("m"),
        )
    }

    private fun editado(ctx: Context, p: Favoritos.Pagina): Cartao? {
        val s = mapa(ctx, EDITADOS).optJSONObject(p.slug) ?: return null
        return Cartao.criar(
            slug = p.slug,
            nome = s.optString("n"),
            profissao = s.optString("p"),
            contatos = contatosDe(s.optJSONArray("k")),
            cor = s.optString("c"),
            modelo = s.optString("m"),
        )
    }

    /**
     * Counts as edited when there is saved text, a user logo, or a logo-removal mark.
     */
    fun foiEditado(ctx: Context, slug: String): Boolean =
        mapa(ctx, EDITADOS).has(slug) || arquivoLogo(ctx, slug, "meu").exists() || semLogo(ctx, slug)

    fun temBase(ctx: Context, slug: String): Boolean = mapa(ctx, BASE).has(slug)

    /** Contato pré-preenchido: o que o site tem para o tipo, senão vazio. */
    fun sugestao(ctx: Context, slug: String, tipo: Cartao.Tipo): String {
        val contato = mapa(ctx, BASE).optJSONObject(slug)
            ?.let { contatosDe(it.optJSONArray("k")) }
            ?.firstOrNull { it.tipo == tipo }
        return contato?.let { Cartao.limpar(tipo, it.valor) } ?: ""
    }

    /** A cor do cartão do site, quando há base para a página; senão nada. */
    fun corDaPagina(ctx: Context, p: Favoritos.Pagina): String? =
        if (temBase(ctx, p.slug)) doSite(ctx, p).cor else null

    fun gravar(ctx: Context, c: Cartao) {
        val todos = mapa(ctx, EDITADOS)
        todos.put(
            c.slug, JSONObject()
                .put("n", c.nome)
                .put("p", c.profissao)
                .put("k", emJson(c.contatos))
                .put("c", c.cor)
                .put("m", c.modelo.chave)
        )
        prefs(ctx).edit().putString(EDITADOS, todos.toString()).apply()
    }

    /**
     * O link para GRAVAR o que foi editado (&editar=1, com o conteúdo em base64url
     * no parâmetro d: nome, profissão, cor, modelo e contatos, nunca a foto). Fica
     * lembrado o que foi levado.
     */
    fun linkLevar(ctx: Context, c: Cartao): String {
        val d = JSONObject()
            .put("n", c.nome)
            .put("p", c.profissao)
            .put("c", c.cor.lowercase())
            .put("m", c.modelo.chave)
            .put("k", emJson(c.contatos))
        // The signature is stored when the link is built, and `faltaLevar` compares it with the
        // current card. Any change to name, profession, color, model or contacts changes the
        // hashed string.
        prefs(ctx).edit().putString(LEVADO + c.slug, assinatura(c)).apply()
        val b64 = Base64.encodeToString(d.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        return "https://www.tap-site.example/${c.slug}/tap?editar=1&d=$b64"
    }

    /** Há edição que ainda não foi levada para o site? */
    fun faltaLevar(ctx: Context, c: Cartao): Boolean =
        mapa(ctx, EDITADOS).has(c.slug) && prefs(ctx).getString(LEVADO + c.slug, null) != assinatura(c)

    private fun assinatura(c: Cartao) =
        Integer.toHexString((c.nome + "|" + c.profissao + "|" + c.cor + "|" + c.modelo.chave + "|" + emJson(c.contatos)).hashCode())

    /** Descarta a edição local e volta ao cartão do site, logo inclusive. */
    fun voltarAoDoSite(ctx: Context, slug: String) {
        val todos = mapa(ctx, EDITADOS)
        todos.remove(slug)
        prefs(ctx).edit().putString(EDITADOS, todos.toString()).apply()
        arquivoLogo(ctx, slug, "meu").delete()
        // Clearing the mark lets the site logo show again.
        marcarSemLogo(ctx, slug, false)
    }

    /** As páginas "minha" que têm cartão. */
    fun minhas(ctx: Context): List<Favoritos.Pagina> =
        Favoritos.ler(ctx).filter { it.minha && it.temCartao }

    /** O cartão principal: o marcado, se ainda estiver entre as minhas; senão, o primeiro. */
    fun principal(ctx: Context): Favoritos.Pagina? {
        val todos = minhas(ctx)
        val marcado = prefs(ctx).getString(PRINCIPAL, null)
        // A marked slug that is no longer among `minhas` falls back to the first. The result is
        // null when there are none.
        return todos.firstOrNull { it.slug == marcado } ?: todos.firstOrNull()
    }

    /** Escolhe o cartão principal. */
    fun escolherPrincipal(ctx: Context, slug: String) {
        prefs(ctx).edit().putString(PRINCIPAL, slug).apply()
    }

    // === Logo: quadrado até LADO_LOGO, em arquivo privado do app. ===

    /** O logo na tela: o do usuário, senão o do site, senão nenhum. */
    fun logo(ctx: Context, slug: String): Bitmap? {
        // The removal mark hides both files, the site one included.
        if (semLogo(ctx, slug)) return null
        val arq = arquivoLogo(ctx, slug, "meu").takeIf { it.exists() }
            ?: arquivoLogo(ctx, slug, "site").takeIf { it.exists() }
        return arq?.let { BitmapFactory.decodeFile(it.path) }
    }

    /** Pôr o logo do usuário (da galeria): reduz, endireita, centra no quadrado e guarda privado. */
    fun trocarLogo(ctx: Context, slug: String, uri: Uri): Boolean {
        return try {
            // Lê só o tamanho primeiro, para reduzir já ao abrir.
            val opc = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opc) }
            val menor = minOf(opc.outWidth, opc.outHeight)
            // A size of -1 means the bounds could not be read, for example when the stream was
            // null.
            if (menor <= 0) return false
            var escala = 1
            // The power-of-two sample keeps the smaller side at or above LADO_LOGO. For example,
            // 3000 px gives a scale of 4 (750 px), since 8 would give 375 px. `gravarImagem` then
            // brings it down to 512.
            while (menor / (escala * 2) >= LADO_LOGO) escala *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = escala }
            val cru = ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
                ?: return false
            // Endireita conforme a orientação EXIF da foto antes de guardar.
            gravarImagem(arquivoLogo(ctx, slug, "meu"), emPe(ctx, uri, cru))
            // Without clearing the mark, `logo()` would still return null after a new logo is set.
            marcarSemLogo(ctx, slug, false)
            true
        } catch (e: Exception) {
            false
        } catch (e: OutOfMemoryError) {
            false
        }
    }

    /** Gira a imagem conforme a etiqueta de orientação da foto (EXIF). */
    private fun emPe(ctx: Context, uri: Uri, img: Bitmap): Bitmap {
        // The stream constructor of this ExifInterface needs API 24. Below that, the photo is kept
        // unrotated.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return img
        val orient = try {
            ctx.contentResolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL,
                )
            }
        } catch (e: Exception) {
            null
        }
        val graus = when (orient) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        if (graus == 0f) return img
        val m = Matrix().apply { postRotate(graus) }
        // For 90 and 270 degrees the result has width and height swapped.
        return Bitmap.createBitmap(img, 0, 0, img.width, img.height, m, true)
    }

    /** Tirar o logo: some da tela e fica marcado por página. */
    fun tirarLogo(ctx: Context, slug: String) {
        arquivoLogo(ctx, slug, "meu").delete()
        marcarSemLogo(ctx, slug, true)
    }

    private fun semLogo(ctx: Context, slug: String) =
        slug in (prefs(ctx).getStringSet(SEM_LOGO, emptySet()) ?: emptySet())

    private fun marcarSemLogo(ctx: Context, slug: String, sim: Boolean) {
        // The copy is needed because the set returned by `getStringSet` must not be changed in
        // place.
        val s = HashSet(prefs(ctx).getStringSet(SEM_LOGO, emptySet()) ?: emptySet())
        if (sim) s.add(slug) else s.remove(slug)
        prefs(ctx).edit().putStringSet(SEM_LOGO, s).apply()
    }

    private fun arquivoLogo(ctx: Context, slug: String, origem: String): File {
        val dir = File(ctx.filesDir, "logos").apply { mkdirs() }
        // Different slugs can clean to the same text ("a.b" and "a b" both give "a_b"). The hash
        // suffix keeps their files apart.
        val seguro = slug.replace(Regex("[^A-Za-z0-9_-]"), "_").take(40) +
            "_" + Integer.toHexString(slug.hashCode())
        return File(dir, "${seguro}_$origem.png")
    }

    // Decodifica só se os dois lados estiverem entre 16 e 1024 pixels.
    private fun decodificar(b: ByteArray): Bitmap? {
        val opc = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(b, 0, b.size, opc)
        // Reading the bounds first rejects out-of-range images before any pixels are allocated. An
        // unreadable image reports -1 and is rejected too.
        if (opc.outWidth !in 16..1024 || opc.outHeight !in 16..1024) return null
        return BitmapFactory.decodeByteArray(b, 0, b.size)
    }

    private fun gravarImagem(arq: File, img: Bitmap) {
        val lado = minOf(img.width, img.height)
        // The crop is centered. For example, 800x600 gives a 600 side cut at x=100, y=0.
        val quad = Bitmap.createBitmap(img, (img.width - lado) / 2, (img.height - lado) / 2, lado, lado)
        // Only larger squares are scaled down. Smaller ones are stored at their own size.
        val pronto = if (lado > LADO_LOGO) Bitmap.createScaledBitmap(quad, LADO_LOGO, LADO_LOGO, true) else quad
        val bytes = ByteArrayOutputStream().apply { pronto.compress(Bitmap.CompressFormat.PNG, 100, this) }.toByteArray()
        arq.writeBytes(bytes)
    }

    private fun contatosDe(arr: JSONArray?): List<Cartao.Contato> = buildList {
        // At most 8 contacts are read. Non-array entries and unknown type keys are skipped.
        for (i in 0 until minOf(arr?.length() ?: 0, 8)) {
            val par = arr?.optJSONArray(i) ?: continue
            val tipo = Cartao.Tipo.values().firstOrNull { it.chave == par.optString(0) } ?: continue
            add(Cartao.Contato(tipo, par.optString(1)))
        }
    }

    private fun emJson(l: List<Cartao.Contato>) = JSONArray().apply {
        l.forEach { put(JSONArray().put(it.tipo.chave).put(it.valor)) }
    }
}
