/*
 * Ties each Figtree weight to the file name of its font.
 */
package ee.melvalio.tap.poc

/** Pesos da fonte Figtree, cada um com o seu arquivo. */
enum class Letra(val arquivo: String) {
    MEDIA("figtree_500.ttf"),
    NEGRITO("figtree_700.ttf"),
    FORTE("figtree_800.ttf"),
    FORTE_INCLINADA("figtree_800i.ttf"),
}
