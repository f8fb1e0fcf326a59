/*
 * STAND-IN for Android's print spooler. Robolectric's PrintManager prints nothing: this one runs
 * the document adapter as the system does (onStart, onLayout, then onWrite into a file, onFinish)
 * and keeps each file in [impressos], which is what reached the printer.
 */
package ee.melvalio.tap.poc.stubs

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

@Implements(PrintManager::class)
class SpoolerImpressao {

    @Implementation
    fun print(nome: String, adaptador: PrintDocumentAdapter, atributos: PrintAttributes?): PrintJob? {
        val pasta = File(RuntimeEnvironment.getApplication().cacheDir, "impressos").apply { mkdirs() }
        val arquivo = File(pasta, "${impressos.size + 1}.pdf")
        adaptador.onStart()
        var paginas = -1
        adaptador.onLayout(null, atributos, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, mudou: Boolean) { paginas = info.pageCount }
            override fun onLayoutFailed(erro: CharSequence?) = throw IllegalStateException("layout: $erro")
        }, Bundle())
        check(paginas != -1) { "o documento não terminou o layout" }
        ParcelFileDescriptor.open(arquivo, ParcelFileDescriptor.MODE_WRITE_ONLY or
            ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE).use { destino ->
            adaptador.onWrite(arrayOf(PageRange.ALL_PAGES), destino, CancellationSignal(),
                object : PrintDocumentAdapter.WriteResultCallback() {
                    override fun onWriteFinished(feitas: Array<out PageRange>?) { impressos += arquivo }
                    override fun onWriteFailed(erro: CharSequence?) = throw IllegalStateException("escrita: $erro")
                })
        }
        adaptador.onFinish()
        return null
    }

    companion object {
        /** Os arquivos que chegaram à impressora, em ordem. */
        @JvmStatic
        val impressos = ArrayList<File>()
    }
}
