/*
 * Tests the signing and verification entry points of PdfSignColegiado. Each test writes a
 * one-paragraph PDF into a JUnit temporary folder, signs it with a PKCS#12 certificate from the
 * test classpath and compares the signer names that verificarPdf reads back. The helpers
 * certificado and crearPdf are static and package-visible so that VentanaTest can reuse them.
 */
package pdfsign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FirmaTest {

	static final String PASSWORD = "secreto";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/* Certificados de prueba de src/test/resources: uno.p12 (CN=Firmante Uno) y dos.p12 (CN=Firmante Dos) */
	static String certificado(String nombre) throws Exception {
		// firmarPdf takes plain path strings, so the classpath resource is turned into an absolute
		// file path; File(URI) only works while the resources sit unpacked on disk, not inside a
		// jar.
		return new File(FirmaTest.class.getResource("/" + nombre + ".p12").toURI()).getAbsolutePath();
	}

	static String crearPdf(File f) throws Exception {
		Document doc = new Document();
		PdfWriter.getInstance(doc, new FileOutputStream(f));
		doc.open();
		doc.add(new Paragraph("Documento de prueba"));
		// Closing the document finishes and flushes the PDF, so the file is complete before it is
		// signed.
		doc.close();
		return f.getAbsolutePath();
	}

	@Test
	public void firmaYListaALosFirmantes() throws Exception {
		String pdf = crearPdf(tmp.newFile("documento.pdf"));
		String una = new File(tmp.getRoot(), "una.pdf").getAbsolutePath();
		String dos = new File(tmp.getRoot(), "dos.pdf").getAbsolutePath();

		PdfSignColegiado.firmarPdf(pdf, certificado("uno"), PASSWORD, una);
		assertEquals(Arrays.asList("Firmante Uno"), PdfSignColegiado.verificarPdf(una));

		// The second signature goes onto the already signed file, so the result must list both
		// signers; sets are compared because the test does not fix their order.
		PdfSignColegiado.firmarPdf(una, certificado("dos"), PASSWORD, dos);
		assertEquals(new HashSet<>(Arrays.asList("Firmante Uno", "Firmante Dos")), new HashSet<>(PdfSignColegiado.verificarPdf(dos)));
	}

	@Test
	public void contrasenaErroneaNoFirma() throws Exception {
		String pdf = crearPdf(tmp.newFile("documento.pdf"));
		File salida = new File(tmp.getRoot(), "firmado.pdf");

		// A wrong password must fail with IOException before anything is written, which is why the
		// next line checks that the output file does not exist.
		assertThrows(IOException.class,
				() -> PdfSignColegiado.firmarPdf(pdf, certificado("uno"), "otra", salida.getAbsolutePath()));
		assertFalse(salida.exists());
	}
}
