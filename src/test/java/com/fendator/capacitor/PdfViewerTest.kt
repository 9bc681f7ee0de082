/*
 * Exercises the PDF viewer plugin's launch call. A successful HTTPS download of a generated
 * one-page PDF is shown in a PDFView inside a dialog, and the call answers completed true. A 404
 * answers completed false and closes the dialog. A missing url, a non-PDF url or a plain-http url
 * is rejected with a message. The HTTPS case runs against a MockWebServer with a self-signed
 * certificate, which the default socket factory trusts only while the test runs.
 */
package com.fendator.capacitor

import androidx.core.view.allViews
import com.fendator.capacitor.testing.Page
import com.github.barteksc.pdfviewer.PDFView
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PdfViewerTest {
    private fun onePagePdf(): ByteArray {
        var pdf = "%PDF-1.4\n"
        // Builds a minimal PDF with three objects: the catalog, the page tree and one 300 by 600
        // page. Each xref entry is the byte offset of its object, taken from pdf.length just
        // before that object is appended and padded to ten digits.
        val xref = listOf("Catalog/Pages 2 0 R", "Pages/Kids[3 0 R]/Count 1", "Page/Parent 2 0 R/MediaBox[0 0 300 600]")
            .mapIndexed { i, o -> "%010d 00000 n \n".format(pdf.length).also { pdf += "${i + 1} 0 obj<</Type/$o>>endobj\n" } }
        // The xref table starts at the final pdf.length, which is why startxref points there.
        return ("${pdf}xref\n0 4\n0000000000 65535 f \n${xref.joinToString("")}" +
            "trailer<</Size 4/Root 1 0 R>>\nstartxref\n${pdf.length}\n%%EOF\n").toByteArray()
    }

    private fun Page.launch(options: String) = call("FendatorPdfViewer", "launch", options)

    @Test
    fun httpsPdfIsShownAndFailedDownloadClosesDialog() {
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val server = MockWebServer()
        // false: the server does not ask the client for a certificate.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        // Responses are served in order, so the first launch gets the PDF and the second gets the
        // 404.
        server.enqueue(MockResponse().setBody(Buffer().write(onePagePdf())))
        server.enqueue(MockResponse().setResponseCode(404))
        // The default factory is kept so that finally can restore it for other tests.
        val factory = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build().sslSocketFactory())
        try {
            val page = Page.start()
            assertEquals("""{"completed":true}""", page.launch("""{"url":"${server.url("/a.pdf")}"}""").getJSONObject("data").toString())
            // single() fails if the dialog holds no PDFView or more than one.
            val pdfView = ShadowDialog.getLatestDialog().window!!.decorView.allViews.filterIsInstance<PDFView>().single()
            // Waits for the view to be on screen and to hold one child.
            Page.await { pdfView.isShown && pdfView.childCount == 1 }

            assertEquals("""{"completed":false}""", page.launch("""{"url":"${server.url("/b.pdf")}"}""").getJSONObject("data").toString())
            Page.await { !ShadowDialog.getLatestDialog().isShowing }
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(factory)
            server.shutdown()
        }
    }

    @Test
    fun missingNonPdfOrHttpUrlRejects() {
        val page = Page.start()
        mapOf("{}" to "Must provide a url to open",
            """{"url":"https://x.test/a.doc"}""" to "Must provide a valid pdf link",
            """{"url":"http://x.test/a.pdf"}""" to "Cannot handle unsecure (http) urls")
            .forEach { (options, message) -> assertEquals(message, page.launch(options).error()) }
    }
}
