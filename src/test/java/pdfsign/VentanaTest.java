/*
 * Drives the PdfSignColegiado window as a user would, reading its private components by reflection
 * and answering its modal dialogs from the test thread. A button press is queued on the event
 * dispatch thread as a FutureTask, which leaves the test thread free to find each dialog with
 * responder and reply to it. get() is called only after the replies, because waiting earlier would
 * block behind the modal dialog. Before each test the stored preferences and the saved certificate
 * are wiped, and after each test every window is disposed, so no state carries over.
 */
package pdfsign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* Los trabajos de la ventana, con sus botones y sus diálogos, bajo Xvfb */
public class VentanaTest {

	/**
	 * This is the same preferences node the window uses; the tests read and write its certPassword
	 * and inputFile keys.
	 */
	private static final Preferences PREFS = Preferences.userRoot().node("/pdfsignlite");
	/**
	 * The path is relative, so it resolves against the working directory; a successful import
	 * copies the certificate here.
	 */
	private static final File GUARDADO = new File("certificates", "00");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PdfSignColegiado ventana;

	@Before
	public void limpiar() throws Exception {
		PREFS.clear();
		GUARDADO.delete();
	}

	@After
	public void cerrar() throws Exception {
		// invokeAndWait makes the next test start with no window left from this one.
		SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
	}

	private void abrir() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			ventana = new PdfSignColegiado();
			ventana.setVisible(true);
		});
	}

	@SuppressWarnings("unchecked")
	private <T> T campo(String nombre) throws Exception {
		// The name must match a private field of PdfSignColegiado exactly, otherwise
		// getDeclaredField throws NoSuchFieldException.
		Field f = PdfSignColegiado.class.getDeclaredField(nombre);
		f.setAccessible(true);
		return (T) f.get(ventana);
	}

	/* Lo que hace la ventana en el hilo de eventos; se espera con get() tras responder a sus diálogos */
	private static FutureTask<Void> enEdt(Runnable accion) {
		// invokeLater is used instead of invokeAndWait because the action may open a modal dialog
		// that only returns once responder answers it.
		FutureTask<Void> tarea = new FutureTask<>(accion, null);
		SwingUtilities.invokeLater(tarea);
		return tarea;
	}

	private FutureTask<Void> pulsar(String boton) throws Exception {
		JButton b = campo(boton);
		return enEdt(b::doClick);
	}

	private FutureTask<Void> cerrarVentana() {
		// Dispatching WINDOW_CLOSING runs the window's own close handling, just as the title-bar
		// close button would.
		return enEdt(() -> ventana.dispatchEvent(new WindowEvent(ventana, WindowEvent.WINDOW_CLOSING)));
	}

	/**
	 * Searches depth-first and returns the first component of the type in child order, or null
	 * when there is none.
	 */
	private static <T> T buscar(Component c, Class<T> tipo) {
		if (tipo.isInstance(c)) {
			return tipo.cast(c);
		}
		if (c instanceof Container) {
			for (Component h : ((Container) c).getComponents()) {
				T t = buscar(h, tipo);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/*
	 * Espera el diálogo que muestra la ventana y lo responde como un usuario:
	 * un fichero para el JFileChooser, la contraseña para su campo, o el valor del JOptionPane.
	 * Devuelve el mensaje del JOptionPane, o si el JFileChooser muestra el fichero.
	 */
	private static Object responder(Object respuesta) throws Exception {
		// Polls up to 400 times at 50 ms, about 20 seconds, before it fails.
		for (int i = 0; i < 400; i++) {
			for (Window w : Window.getWindows()) {
				// The first showing JDialog is taken, which assumes the window shows only one
				// dialog at a time.
				if (w instanceof JDialog && w.isShowing()) {
					JFileChooser fc = buscar(w, JFileChooser.class);
					JOptionPane op = buscar(w, JOptionPane.class);
					JPasswordField pw = buscar(w, JPasswordField.class);
					Object[] mensaje = new Object[1];
					SwingUtilities.invokeAndWait(() -> {
						if (fc != null) {
							// accept reports whether the chooser's file filter shows the file; the
							// tests use it to check that upper-case extensions pass the filter.
							mensaje[0] = fc.accept((File) respuesta);
							fc.setSelectedFile((File) respuesta);
							fc.approveSelection();
							return;
						}
						// Any dialog without a chooser is treated as a JOptionPane, so op must not
						// be null here.
						mensaje[0] = op.getMessage();
						if (pw != null) {
							pw.setText((String) respuesta);
						}
						// For a password prompt the text is typed and then OK is pressed;
						// otherwise respuesta is the option value itself, for example
						// JOptionPane.OK_OPTION to dismiss a message.
						op.setValue(pw != null ? JOptionPane.OK_OPTION : respuesta);
					});
					return mensaje[0];
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No se muestra ningún diálogo");
	}

	private File pdfFirmado() throws Exception {
		String pdf = FirmaTest.crearPdf(tmp.newFile("documento.pdf"));
		File firmado = new File(tmp.getRoot(), "firmado_uno.pdf");
		// Signing with uno gives the window an existing signer to list when it opens the file.
		PdfSignColegiado.firmarPdf(pdf, FirmaTest.certificado("uno"), FirmaTest.PASSWORD, firmado.getAbsolutePath());
		return firmado;
	}

	/* Lo que la ventana halla al arrancar tras haber importado dos.p12 y elegido un PDF firmado por uno.p12 */
	private File abrirConCertificadoYPdf() throws Exception {
		File firmado = pdfFirmado();
		// Copying the certificate and setting both preferences mimics an earlier import and file
		// choice; Files.copy fails if the target already exists, which limpiar prevents.
		Files.copy(new File(FirmaTest.certificado("dos")).toPath(), GUARDADO.toPath());
		PREFS.put("certPassword", FirmaTest.PASSWORD);
		PREFS.put("inputFile", firmado.getAbsolutePath());
		abrir();
		return firmado;
	}

	@Test
	public void arrancaConSusPestanasYSinFirma() throws Exception {
		// main does not return the window, so the loop below finds it among the showing windows.
		PdfSignColegiado.main(new String[0]);
		for (int i = 0; i < 400 && ventana == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows()) {
				if (w instanceof PdfSignColegiado && w.isShowing()) {
					ventana = (PdfSignColegiado) w;
				}
			}
		}
		JTabbedPane pestanas = campo("jTabbedPane");
		assertEquals("Firmar", pestanas.getTitleAt(0));
		assertEquals("Acerca de", pestanas.getTitleAt(1));
		assertFalse(((JButton) campo("jButtonFirmar")).isEnabled());
		assertEquals("No ha importado ningún certificado aun", ((JLabel) campo("jLabelImportarCertificado")).getText());
		// Startup must create the certificates directory even when nothing has been imported.
		assertTrue(new File("certificates").isDirectory());
	}

	@Test
	public void seleccionaUnPdfYListaSusFirmantes() throws Exception {
		File firmado = pdfFirmado();
		abrir();
		FutureTask<Void> seleccion = pulsar("jButtonSeleccionarArchivo");
		responder(firmado);
		seleccion.get();
		String log = ((JTextArea) campo("jTextAreaLog")).getText();
		assertEquals("Fichero PDF correcto\nEl documento ya se encuentra firmado por:\n·Firmante Uno\n", log);
		assertEquals(firmado.getAbsolutePath(), ((JTextField) campo("jTextFieldPDF")).getText());

		// The file has an upper-case extension but is not a PDF: the filter still accepts it,
		// reading it fails, the log is replaced and signing stays disabled.
		File noPdf = tmp.newFile("texto.PDF");
		Files.write(noPdf.toPath(), "no soy un PDF".getBytes());
		seleccion = pulsar("jButtonSeleccionarArchivo");
		assertTrue("El selector muestra los .PDF en mayúsculas", (Boolean) responder(noPdf));
		seleccion.get();
		assertEquals("Error leyendo el fichero PDF\n", ((JTextArea) campo("jTextAreaLog")).getText());
		assertFalse(((JButton) campo("jButtonFirmar")).isEnabled());
	}

	@Test
	public void importaElCertificadoConSuContrasena() throws Exception {
		File p12 = new File(tmp.getRoot(), "UNO.P12");
		Files.copy(new File(FirmaTest.certificado("uno")).toPath(), p12.toPath());
		abrir();
		FutureTask<Void> importacion = pulsar("jButtonImportarCertificado");
		// An import shows three dialogs in turn: the chooser, the password prompt and the result
		// message.
		responder(p12);
		responder("otra");
		assertEquals("El certificado no se pudo importar. Verifique la contraseña", responder(JOptionPane.OK_OPTION));
		importacion.get();
		assertEquals("Certificado incorrecto. Vuelva a importarlo.", ((JLabel) campo("jLabelImportarCertificado")).getText());
		assertFalse(GUARDADO.exists());

		/* Sin poder escribir en ./certificates/00 no se da por importado */
		GUARDADO.mkdir();
		importacion = pulsar("jButtonImportarCertificado");
		responder(p12);
		responder(FirmaTest.PASSWORD);
		assertEquals("El certificado no se pudo guardar en ./certificates/00", responder(JOptionPane.OK_OPTION));
		importacion.get();
		assertEquals("Certificado incorrecto. Vuelva a importarlo.", ((JLabel) campo("jLabelImportarCertificado")).getText());
		GUARDADO.delete();

		importacion = pulsar("jButtonImportarCertificado");
		assertTrue("El selector muestra los .P12 en mayúsculas", (Boolean) responder(p12));
		responder(FirmaTest.PASSWORD);
		assertEquals("Certificado importado correctamente.", responder(JOptionPane.OK_OPTION));
		importacion.get();
		assertEquals("Certificado correcto.", ((JLabel) campo("jLabelImportarCertificado")).getText());
		// The saved certificate must be a byte-for-byte copy of the chosen file.
		assertArrayEquals(Files.readAllBytes(p12.toPath()), Files.readAllBytes(GUARDADO.toPath()));
	}

	@Test
	public void alArrancarRestauraElCertificadoYElUltimoPdf() throws Exception {
		File firmado = abrirConCertificadoYPdf();
		assertEquals(firmado.getAbsolutePath(), ((JTextField) campo("jTextFieldPDF")).getText());
		assertEquals("Fichero PDF correcto\nEl documento ya se encuentra firmado por:\n·Firmante Uno\n",
				((JTextArea) campo("jTextAreaLog")).getText());
		assertEquals("Certificado correcto.", ((JLabel) campo("jLabelImportarCertificado")).getText());
		assertTrue(((JButton) campo("jButtonFirmar")).isEnabled());
	}

	@Test
	public void firmaElPdfEnElFicheroElegido() throws Exception {
		abrirConCertificadoYPdf();
		pulsar("jButtonFirmar");
		// The output is chosen without an extension, and the window writes it as salida.pdf, which
		// is the file verified below.
		responder(new File(tmp.getRoot(), "salida"));
		assertEquals("Documento firmado correctamente.", responder(JOptionPane.OK_OPTION));
		assertTrue(PdfSignColegiado.verificarPdf(new File(tmp.getRoot(), "salida.pdf").getAbsolutePath())
				.contains("Firmante Dos"));
	}

	@Test
	public void alCerrarConfirmaYGuardaLasPreferencias() throws Exception {
		File firmado = abrirConCertificadoYPdf();
		// Clearing after startup means any value found later was written by the close handling.
		PREFS.clear();

		FutureTask<Void> cierre = cerrarVentana();
		// Answering NO keeps the window open and stores nothing.
		responder(JOptionPane.NO_OPTION);
		cierre.get();
		assertTrue(ventana.isDisplayable());
		assertEquals(null, PREFS.get("inputFile", null));

		cierre = cerrarVentana();
		// Answering YES disposes the window and stores the current file and password.
		responder(JOptionPane.YES_OPTION);
		cierre.get();
		assertFalse(ventana.isDisplayable());
		assertEquals(firmado.getAbsolutePath(), PREFS.get("inputFile", null));
		assertEquals(FirmaTest.PASSWORD, PREFS.get("certPassword", null));
	}

	@Test
	public void contactoAbreLaWebDelProyectoEnElNavegador() throws Exception {
		// The address that was opened is read from the file url under XDG_DATA_HOME; deleting the
		// file first keeps a value from an earlier run from passing the check.
		File url = new File(System.getenv("XDG_DATA_HOME"), "url");
		url.delete();
		abrir();
		pulsar("jButtonContacto").get();
		// The browser runs asynchronously, so the test waits up to about 20 seconds for the file
		// to receive content.
		for (int i = 0; i < 400 && url.length() == 0; i++) {
			Thread.sleep(50);
		}
		assertEquals("http://www.project-site.example\n", new String(Files.readAllBytes(url.toPath())));
	}
}
