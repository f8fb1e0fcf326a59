/*
 * STAND-IN for Android's PDF renderer. Robolectric has no PdfDocument: here each page's canvas
 * draws into a bitmap of the page's size (twice the points, with the NATIVE graphics mode), and
 * writeTo writes a real PDF of those pages with Apache PDFBox, one image per page.
 */
package ee.melvalio.tap.poc.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.awt.image.BufferedImage
import java.io.OutputStream

@Implements(PdfDocument::class)
class PdfRenderizador {
    private val paginas = ArrayList<Pair<PdfDocument.PageInfo, Bitmap>>()
    private var atual: PdfDocument.Page? = null
    private var fechado = false

    @Implementation
    protected fun __constructor__() {}

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(!fechado) { "document is closed!" }
        check(atual == null) { "current page not finished!" }
        val bmp = Bitmap.createBitmap(info.pageWidth * ESCALA, info.pageHeight * ESCALA, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.WHITE)
        val canvas = Canvas(bmp).apply { scale(ESCALA.toFloat(), ESCALA.toFloat()) }
        val criar = PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }
        return criar.newInstance(canvas, info).also { atual = it; paginas += info to bmp }
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        check(page === atual) { "invalid page" }
        atual = null
    }

    @Implementation
    fun getPages(): List<PdfDocument.PageInfo> = paginas.map { it.first }

    @Implementation
    fun writeTo(saida: OutputStream) {
        check(!fechado) { "document is closed!" }
        check(atual == null) { "current page not finished!" }
        PDDocument().use { doc ->
            for ((info, bmp) in paginas) {
                val pagina = PDPage(PDRectangle(info.pageWidth.toFloat(), info.pageHeight.toFloat()))
                doc.addPage(pagina)
                val pontos = IntArray(bmp.width * bmp.height)
                bmp.getPixels(pontos, 0, bmp.width, 0, 0, bmp.width, bmp.height)
                val imagem = BufferedImage(bmp.width, bmp.height, BufferedImage.TYPE_INT_RGB)
                imagem.setRGB(0, 0, bmp.width, bmp.height, pontos, 0, bmp.width)
                PDPageContentStream(doc, pagina).use {
                    it.drawImage(LosslessFactory.createFromImage(doc, imagem), 0f, 0f,
                        info.pageWidth.toFloat(), info.pageHeight.toFloat())
                }
            }
            // The saved PDF has one lossless picture per page, sized to the page's points, whereas
            // Android's PdfDocument writes the drawn content itself, so text in these files cannot
            // be selected or extracted.
            doc.save(saida)
        }
    }

    @Implementation
    fun close() {
        fechado = true
        paginas.forEach { it.second.recycle() }
        paginas.clear()
    }

    companion object { private const val ESCALA = 2 }
}
