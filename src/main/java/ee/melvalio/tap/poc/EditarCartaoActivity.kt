package ee.melvalio.tap.poc

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * Editor do cartão da página principal: nome, profissão, contatos, cor, modelo e logo, com a
 * prévia ao vivo. Salvar guarda o cartão editado; o voltar do sistema sai sem salvar.
 */
class EditarCartaoActivity : Activity() {

    private lateinit var pagina: Favoritos.Pagina
    private lateinit var cartao: Cartao
    private lateinit var previa: CartaoView
    private lateinit var campoNome: EditText
    private lateinit var campoProfissao: EditText
    private lateinit var listaContatos: LinearLayout
    private lateinit var cores: LinearLayout
    private lateinit var modelos: LinearLayout
    private lateinit var voltarSite: TextView
    private var logo: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pagina = Cartoes.principal(this) ?: run { finish(); return }
        cartao = Cartoes.ler(this, pagina)
        montar()
        preencherCampos()
        mostrar()
    }

    // ---- mudanças no cartão ----

    /** Refaz o cartão pelas regras do [Cartao.criar] com o que está nos campos. */
    private fun dosCampos() {
        cartao = Cartao.criar(cartao.slug, campoNome.text.toString(), campoProfissao.text.toString(),
            cartao.contatos, cartao.cor, cartao.modelo.chave)
        // Nome e profissão só mudam a prévia.
        previa.mostrar(cartao, logo)
    }

    private fun mostrar() {
        logo = Cartoes.logo(this, pagina.slug)
        previa.mostrar(cartao, logo)
        mostrarContatos()
        mostrarCores()
        mostrarModelos()
        Pecas.mostrar(voltarSite, Cartoes.foiEditado(this, pagina.slug) && Cartoes.temBase(this, pagina.slug))
    }

    private fun preencherCampos() {
        // Cada setText refaz o cartão pelos campos: os dois valores são lidos antes.
        val (nome, profissao) = cartao.nome to cartao.profissao
        campoNome.setText(nome)
        campoProfissao.setText(profissao)
    }

    private fun mostrarContatos() {
        listaContatos.removeAllViews()
        for ((i, contato) in cartao.contatos.withIndex()) {
            val linha = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = Pecas.caixa(this@EditarCartaoActivity, Pecas.VIDRO, Pecas.BORDA, 12)
                setPadding(dp(10), dp(6), dp(6), dp(6))
            }
            linha.addView(Pecas.texto(this, contato.tipo.rotulo, 13f, Pecas.CIANO, true).apply {
                setOnClickListener { escolherTipo(i) }
            }, LinearLayout.LayoutParams(dp(96), -2))
            linha.addView(Pecas.texto(this, contato.valor, 14f, Pecas.BRANCO).apply {
                maxLines = 1
                setOnClickListener { pedirValor(i, contato.tipo, contato.valor) }
            }, LinearLayout.LayoutParams(0, -2, 1f))
            linha.addView(Pecas.texto(this, "✕", 16f, Pecas.BRANCO).apply {
                gravity = Gravity.CENTER
                contentDescription = "Tirar ${contato.tipo.rotulo}"
                setOnClickListener { cartao = Cartao.tirar(cartao, i); mostrar() }
            }, LinearLayout.LayoutParams(dp(40), dp(40)))
            listaContatos.addView(linha, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        }
        if (cartao.contatos.size < Cartao.MAX_CONTATOS) {
            listaContatos.addView(Pecas.texto(this, "+ Adicionar contato", 14f, Pecas.CIANO, true).apply {
                setPadding(0, dp(12), 0, dp(4))
                setOnClickListener { escolherTipo(cartao.contatos.size) }
            })
        }
    }

    /** Só os tipos que a posição pode ter; depois, o valor. */
    private fun escolherTipo(posicao: Int) {
        val tipos = Cartao.tiposPara(cartao, posicao)
        AlertDialog.Builder(this).setTitle("Tipo do contato")
            .setItems(tipos.map { it.rotulo }.toTypedArray()) { _, i ->
                val tipo = tipos[i]
                val atual = cartao.contatos.getOrNull(posicao)
                pedirValor(posicao, tipo,
                    if (atual?.tipo == tipo) atual.valor else Cartoes.sugestao(this, pagina.slug, tipo))
            }
            .setNegativeButton("Fechar", null).show()
    }

    private fun pedirValor(posicao: Int, tipo: Cartao.Tipo, valor: String) {
        val campo = EditText(this).apply {
            setText(valor)
            hint = tipo.dica
            setSingleLine(true)
        }
        AlertDialog.Builder(this).setTitle(tipo.rotulo).setView(campo)
            .setPositiveButton("Pronto") { _, _ ->
                val texto = campo.text.toString()
                // Um valor que não tem forma de contato deixa o cartão como estava.
                if (Cartao.limpar(tipo, texto) == null) avisar("Esse ${tipo.rotulo} não parece certo. Nada mudou.")
                else cartao = Cartao.trocar(cartao, posicao, Cartao.Contato(tipo, texto))
                mostrar()
            }
            .setNegativeButton("Cancelar", null).show()
    }

    private fun mostrarCores() {
        cores.removeAllViews()
        val lisas = (Cartao.CORES + listOfNotNull(Cartoes.corDaPagina(this, pagina)))
            .map { it.uppercase() }.distinct().filter { Especial.de(it) == null }
        for (hex in lisas) {
            val bolinha = View(this).apply {
                background = Pecas.caixa(this@EditarCartaoActivity, Color.parseColor(hex), Pecas.BORDA, 20)
            }
            cores.addView(amostra(bolinha, hex))
        }
        for (estilo in Especial.TODAS) cores.addView(amostra(AmostraView(this, estilo), estilo.hex))
    }

    /** Uma amostra de cor com a moldura que marca a escolhida. */
    private fun amostra(v: View, hex: String): View = FrameLayout(this).apply {
        val escolhida = hex.equals(cartao.cor, true)
        isSelected = escolhida
        contentDescription = Especial.de(hex)?.nome ?: hex
        if (escolhida) background = Pecas.caixa(this@EditarCartaoActivity, 0, 0, 24).apply {
            setStroke(dp(3), Pecas.BRANCO)
        }
        setPadding(dp(4), dp(4), dp(4), dp(4))
        addView(v, FrameLayout.LayoutParams(dp(36), dp(36)))
        setOnClickListener { cartao = cartao.com(cor = hex.uppercase()); mostrar() }
        layoutParams = LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(6) }
    }

    private fun mostrarModelos() {
        modelos.removeAllViews()
        for (modelo in Cartao.Modelo.values()) {
            val ativo = modelo == cartao.modelo
            modelos.addView(Pecas.texto(this, modelo.rotulo, 14f, Pecas.BRANCO, true).apply {
                gravity = Gravity.CENTER
                Pecas.marcar(this@EditarCartaoActivity, this, ativo)
                setOnClickListener { cartao = cartao.com(modelo = modelo); mostrar() }
            }, LinearLayout.LayoutParams(0, dp(40), 1f).apply { rightMargin = dp(8) })
        }
    }

    // ---- logo ----

    private fun trocarLogo() {
        try {
            startActivityForResult(
                Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"),
                LOGO,
            )
        } catch (e: Exception) {
            avisar("Este celular não abriu a escolha de imagem.")
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode != LOGO || resultCode != RESULT_OK || uri == null) return
        if (!Cartoes.trocarLogo(this, pagina.slug, uri)) avisar("Não deu para usar essa imagem.")
        mostrar()
    }

    // ---- montagem ----

    private fun montar() {
        val raiz = FrameLayout(this)
        raiz.addView(FundoEecodView(this), FrameLayout.LayoutParams(-1, -1))
        val rolagem = ScrollView(this)
        val coluna = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(4), dp(16), dp(24))
        }
        rolagem.addView(coluna)
        raiz.addView(rolagem, FrameLayout.LayoutParams(-1, -1))
        Bordas.respeitar(rolagem, teclado = true)

        coluna.addView(Pecas.topo(this, "Editar cartão") { finish() }.first)

        previa = CartaoView(this, true)
        coluna.addView(previa, LinearLayout.LayoutParams(-1, dp(300)).apply { topMargin = dp(8) })

        coluna.addView(titulo("Nome"))
        campoNome = campo(Cartao.MAX_NOME)
        coluna.addView(campoNome)
        coluna.addView(titulo("Profissão"))
        campoProfissao = campo(Cartao.MAX_PROFISSAO)
        coluna.addView(campoProfissao)

        coluna.addView(titulo("Contatos"))
        listaContatos = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        coluna.addView(listaContatos)

        coluna.addView(titulo("Cor"))
        cores = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        coluna.addView(HorizontalScrollView(this).apply { addView(cores) })

        coluna.addView(titulo("Modelo"))
        modelos = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        coluna.addView(modelos)

        coluna.addView(titulo("Logo"))
        val logo = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        logo.addView(botao("Trocar") { trocarLogo() }, LinearLayout.LayoutParams(0, dp(44), 1f).apply { rightMargin = dp(8) })
        logo.addView(botao("Tirar") { Cartoes.tirarLogo(this, pagina.slug); mostrar() },
            LinearLayout.LayoutParams(0, dp(44), 1f))
        coluna.addView(logo)

        voltarSite = Pecas.texto(this, "Voltar ao cartão do site", 14f, Pecas.CIANO, true).apply {
            setPadding(0, dp(18), 0, 0)
            setOnClickListener {
                Cartoes.voltarAoDoSite(this@EditarCartaoActivity, pagina.slug)
                cartao = Cartoes.ler(this@EditarCartaoActivity, pagina)
                preencherCampos()
                mostrar()
            }
        }
        coluna.addView(voltarSite)

        coluna.addView(botao("Salvar") {
            Cartoes.gravar(this, cartao)
            finish()
        }.apply { background = Pecas.caixa(this@EditarCartaoActivity, Pecas.BRANCO, 0, 14)
            setTextColor(Color.parseColor("#0B2C68")) },
            LinearLayout.LayoutParams(-1, dp(52)).apply { topMargin = dp(22) })

        setContentView(raiz)
        Pecas.barras(this)
    }

    private fun titulo(texto: String) = Pecas.texto(this, texto.uppercase(), 12f, Pecas.CIANO, true).apply {
        letterSpacing = 0.10f
        setPadding(0, dp(18), 0, dp(6))
    }

    private fun campo(limite: Int) = EditText(this).apply {
        setSingleLine(true)
        filters = arrayOf(InputFilter.LengthFilter(limite))
        setTextColor(Pecas.BRANCO)
        background = Pecas.caixa(this@EditarCartaoActivity, Pecas.VIDRO, Pecas.BORDA, 14)
        setPadding(dp(14), dp(10), dp(14), dp(10))
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, i: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, i: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) { if (::campoProfissao.isInitialized) dosCampos() }
        })
    }

    private fun botao(rotulo: String, acao: () -> Unit) = Pecas.texto(this, rotulo, 14.5f, Pecas.BRANCO, true).apply {
        gravity = Gravity.CENTER
        background = Pecas.caixa(this@EditarCartaoActivity, Pecas.VIDRO, Pecas.BORDA, 14)
        setOnClickListener { acao() }
    }

    private fun avisar(texto: String) = Toast.makeText(this, texto, Toast.LENGTH_LONG).show()

    private fun dp(v: Int) = Pecas.dp(this, v)

    companion object { private const val LOGO = 52 }
}
