/*
 * Holds a fixed catalog of special card finishes, each identified by a hex string and a name.
 * Colors arrive as text and are parsed once, when each entry is built: solid colors go through
 * argb into packed ARGB ints, and gradient descriptions go through passos into arrays of
 * offset-to-color stops. The flags metal, sobe and trama mark entries for whatever draws them, and
 * de finds an entry by hex, ignoring case.
 */
package ee.melvalio.tap.poc

class Especial(
    val hex: String,
    val nome: String,
    escura: String, media: String, viva: String, clara: String, tinta: String,
    campo: String, faixa: String,
    val metal: Boolean = false,
    val sobe: Boolean = false,
    val trama: Boolean = false,
) {
    /**
     * Inside these initializers the bare names refer to the String constructor parameters, so each
     * property replaces the text form with its parsed value.
     */
    val escura = argb(escura)
    val media = argb(media)
    val viva = argb(viva)
    val clara = argb(clara)
    val tinta = argb(tinta)
    val campo = passos(campo)
    val faixa = passos(faixa)

    companion object {
        val TODAS = listOf(
            Especial(
                "#C9982B", "Ouro",
                "#3d2a05", "#73500f", "#99701a", "#e8c766", "#271a02",
                "0 #c8982f, 0.14 #f3dc8f, 0.3 #d6a941, 0.46 #fcf1bd, 0.6 #dfb44c, 0.78 #bf8d2c, 0.9 #f0d27a, 1 #cb9b35",
                "0 #8f6516, 0.3 #f6e3a0, 0.55 #a97b22, 0.8 #f0d27a, 1 #8f6516",
                metal = true,
            ),
            Especial(
                "#9AA3AD", "Prata",
                "#20262c", "#49525b", "#69747f", "#c9d0d7", "#14181d",
                "0 #b0b8c0, 0.14 #eef1f3, 0.3 #c2c9d0, 0.46 #ffffff, 0.6 #ccd2d8, 0.78 #a3abb4, 0.9 #e4e8ec, 1 #b3bbc3",
                "0 #707a85, 0.3 #f4f6f8, 0.55 #8b959f, 0.8 #e4e8ec, 1 #707a85",
                metal = true,
            ),
            Especial(
                "#A8652F", "Bronze",
                "#341906", "#70401c", "#9c5e2f", "#e2ab7d", "#210f03",
                "0 #bd7c49, 0.14 #ecbc92, 0.3 #c88451, 0.46 #f6d3b3, 0.6 #d0905d, 0.78 #b4713e, 0.9 #e1a878, 1 #be7d4a",
                "0 #7b4319, 0.3 #f0c6a1, 0.55 #955527, 0.8 #e1a878, 1 #7b4319",
                metal = true,
            ),
            Especial(
                "#8526D9", "Violeta",
                "#26064f", "#5b12a6", "#8a35e6", "#cfa2fb", "#1f0540",
                "0 #5a12ab, 0.16 #9140ee, 0.34 #5f15b3, 0.5 #9645f0, 0.66 #4f0d98, 0.84 #7a2bd8, 1 #35066e",
                "0 #b98af7, 0.3 #f0e2ff, 0.55 #8a35e6, 0.8 #d9b8fd, 1 #8a35e6",
            ),
            Especial(
                "#D12F7B", "Degradê",
                "#3a1466", "#9c1b6b", "#d62f72", "#fba35c", "#2b0b33",
                "0 #fdc64b, 0.1 #f7792c, 0.24 #d92f6a, 0.48 #b32a94, 0.74 #7c35c2, 1 #4a4ed6",
                "0 #fee08a, 0.3 #fda65a, 0.6 #f2699a, 1 #b48cf0",
                sobe = true,
            ),
            Especial(
                "#23272B", "Carbono",
                "#0c0e10", "#2b3036", "#5d6670", "#b4bcc4", "#101316",
                "0 #ffffff@.20, 0.22 #ffffff@.02, 0.45 #ffffff@.13, 0.62 #000000@.10, 1 #000000@.42",
                "0 #7d8791, 0.3 #eef1f4, 0.55 #8b959f, 0.8 #dfe4e8, 1 #6a747e",
                trama = true,
            ),
        )

        // Reads "#rrggbb" with an optional "@fraction" alpha and rounds fraction×255 to the
        // nearest value: "#ffffff@.20" gives 0.2×255+0.5 = 51.5, which truncates to 51, so the
        // result is 0x33FFFFFF. Without '@' the alpha is 255 and the color is opaque.
        private fun argb(c: String): Int {
            val a = if (c.contains('@')) (c.substringAfter('@').toFloat() * 255f + 0.5f).toInt() else 255
            return (a shl 24) or c.substring(1, 7).toInt(16)
        }

        // Splits on comma-space into "offset color" items, so "0 #8f6516, 1 #cb9b35" yields the
        // stops (0.0, 0xFF8F6516) and (1.0, 0xFFCB9B35).
        private fun passos(s: String): Array<Pair<Float, Int>> = s.split(", ").map {
            it.substringBefore(' ').toFloat() to argb(it.substringAfter(' '))
        }.toTypedArray()

        fun de(hex: String): Especial? = TODAS.firstOrNull { it.hex.equals(hex, true) }
    }
}
