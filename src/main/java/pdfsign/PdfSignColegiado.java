/*
 * A Swing window that signs a PDF with a PKCS#12 certificate through iText (com.lowagie) and lists
 * the signatures already in a document. The user picks a PDF, which is read at once to log its
 * existing signers, and imports a certificate, which is checked against a password and copied to
 * one fixed path under a local certificates directory. Two flags, pdfCorrecto and
 * certificadoCorrecto, must both be true before habilitarFirma enables the sign button. Signing
 * then runs in a SwingWorker while the frame is locked. The chosen PDF path and the certificate
 * password are kept in user Preferences, and at startup the saved certificate is checked again
 * with the saved password.
 */
package pdfsign;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;

/**
 * The frame is its own WindowListener, so closing the window goes through the confirmation in
 * windowClosing.
 */
public class PdfSignColegiado extends JFrame implements WindowListener {

	private int screenWidth;
	private int screenHeight;
	/**
	 * Fixed frame size, used by preInit both as the preferred size and to position the window.
	 */
	private int width = 640;
	private int height = 320;
	/**
	 * Despite its name this holds the window size (width by height), not the screen size.
	 */
	public Dimension screenSize;
	private Preferences pref;
	/**
	 * Start directory for every file chooser. It is seeded from the saved PDF path and replaced by
	 * the parent of each file the user opens or saves.
	 */
	private File presentDir;
	private TaskFirmar taskfirmar;
	/**
	 * Written by jButtonFirmarActionPerformed just before the worker starts, and read by
	 * TaskFirmar as the destination file.
	 */
	private String outputfile;
	/**
	 * Password for the file at ruta_certificado. It comes from preferences and is replaced only
	 * after an import has been checked and copied successfully.
	 */
	private String passwordGlobal = "";
	public String msgTitle = "PDF Sign - Firma digital";
	private String certificatesDir = "certificates";
	/**
	 * Relative path, resolved against the working directory. Every import overwrites this one
	 * file, so only one certificate is held at a time.
	 */
	private String ruta_certificado =  "."+File.separator+certificatesDir+File.separator+"00";
	/**
	 * Set by leerfirmantes; together with certificadoCorrecto it decides whether habilitarFirma
	 * enables signing.
	 */
	private boolean pdfCorrecto = false;
	private boolean certificadoCorrecto = false;
	// Variables declaration - do not modify
	private JButton jButtonContacto;
	private JButton jButtonFirmar;
	private JButton jButtonImportarCertificado;
	private JButton jButtonSeleccionarArchivo;
	private JLabel jLabelCopyright;
	private JLabel jLabelEmblema;
	private JLabel jLabelImportarCertificado;
	private JLabel jLabelNombre;
	private JLabel jLabelPDF;
	private JLabel jLabelVersion;
	private JPanel jPanelAyuda;
	private JPanel jPanelFirmar;
	private JProgressBar jProgressBar;
	private JScrollPane jScrollPaneAboutLog;
	private JScrollPane jScrollPaneLog;
	private JTabbedPane jTabbedPane;
	private JTextArea jTextAreaAboutLog;
	private JTextArea jTextAreaLog;
	private JTextField jTextFieldPDF;

	/**
	 * Order matters here: loadPrefs needs the components made by initComponents, and the
	 * certificates directory is created before the saved certificate is checked.
	 */
	public PdfSignColegiado() {
		preInit();
		initComponents();
		loadPrefs();
		generarDirectorioCertificados();
		
		// The saved path is empty when nothing was stored, so this skips reading. Otherwise the
		// PDF is read again to set pdfCorrecto and log its signers.
		if (jTextFieldPDF.getText().length() > 2){
			leerfirmantes(jTextFieldPDF.getText());
		}
		jPanelFirmar.requestFocus();
		// Runs after the PDF has been read, so the habilitarFirma call inside it already sees
		// pdfCorrecto. If the order were swapped, the sign button would stay disabled at startup.
		comprobarCertificadoActual(ruta_certificado,passwordGlobal);
	}

	/**
	 * Builds the "Firmar" and "Acerca de" tabs with absolute coordinates that fit the fixed
	 * 640x320 frame.
	 */
	private void initComponents() {
		jTabbedPane = new javax.swing.JTabbedPane();
		jPanelFirmar = new javax.swing.JPanel();
		jLabelPDF = new javax.swing.JLabel();
		jTextFieldPDF = new javax.swing.JTextField();
		jProgressBar = new javax.swing.JProgressBar();
		jButtonSeleccionarArchivo = new javax.swing.JButton();
		jButtonFirmar = new javax.swing.JButton();
		jScrollPaneLog = new javax.swing.JScrollPane();
		jTextAreaLog = new javax.swing.JTextArea();
		jLabelEmblema = new javax.swing.JLabel();
		jButtonImportarCertificado = new javax.swing.JButton();
		jLabelImportarCertificado = new javax.swing.JLabel();
		jPanelAyuda = new javax.swing.JPanel();
		jLabelNombre = new javax.swing.JLabel();
		jLabelVersion = new javax.swing.JLabel();
		jLabelCopyright = new javax.swing.JLabel();
		jButtonContacto = new javax.swing.JButton();
		jScrollPaneAboutLog = new javax.swing.JScrollPane();
		jTextAreaAboutLog = new javax.swing.JTextArea();
		// Closing is left to windowClosing, which asks for confirmation and saves preferences.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		setName("mainFrame"); // NOI18N
		getContentPane().setLayout(new java.awt.GridLayout(1, 0));
		jPanelFirmar.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
		jLabelPDF.setText("Fichero PDF");
		jPanelFirmar.add(jLabelPDF,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, -1,20));
		// Read-only, so the path can only come from the chooser or from preferences.
		jTextFieldPDF.setEditable(false);
		jPanelFirmar.add(jTextFieldPDF,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(90, 10, 340,
						20));
		jPanelFirmar.add(jProgressBar,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(490, 220,
						130, 20));
		jButtonSeleccionarArchivo.setText("...");
		jButtonSeleccionarArchivo
				.addActionListener(new java.awt.event.ActionListener() {
					@Override
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						jButtonSeleccionarArchivoActionPerformed(evt);
					}
				});
		jPanelFirmar.add(jButtonSeleccionarArchivo,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(440, 10, 40,
						20));
		jButtonFirmar.setText("Firmar PDF");
		jButtonFirmar.setCursor(new java.awt.Cursor(
				java.awt.Cursor.DEFAULT_CURSOR));
		// Stays disabled until both a readable PDF and a valid certificate are present.
		jButtonFirmar.setEnabled(false);
		jButtonFirmar.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonFirmarActionPerformed(evt);
			}
		});
		jPanelFirmar.add(jButtonFirmar,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(490, 10, 130,
						60));
		jTextAreaLog.setColumns(20);
		jTextAreaLog.setRows(5);
		jTextAreaLog.setDisabledTextColor(new java.awt.Color(0, 0, 0));
		// Disabled so the user cannot type into the log; the black disabled-text colour keeps the
		// text readable.
		jTextAreaLog.setEnabled(false);
		jScrollPaneLog.setViewportView(jTextAreaLog);
		jPanelFirmar.add(jScrollPaneLog,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 70, 470,
						170));
		jLabelEmblema.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/sign128.png"))); // NOI18N
		jPanelFirmar.add(jLabelEmblema,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(490, 80, 140,
						140));
		jButtonImportarCertificado.setText("Importar certificado");
		jButtonImportarCertificado
				.addActionListener(new java.awt.event.ActionListener() {
					@Override
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						jButtonImportarCertificadoActionPerformed(evt);
					}
				});
		jPanelFirmar.add(jButtonImportarCertificado,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 40, -1,
						20));
		jLabelImportarCertificado.setForeground(new java.awt.Color(255, 0, 0));
		jLabelImportarCertificado
				.setText("No ha importado ningún certificado aun");
		jPanelFirmar.add(jLabelImportarCertificado,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 40, -1,
						20));
		jTabbedPane.addTab("Firmar", jPanelFirmar);
		jPanelAyuda
				.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
		jLabelNombre.setText("PDF Sign - Visado electrónico");
		jPanelAyuda.add(jLabelNombre,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, 190,
						-1));
		jLabelVersion.setText("V1.0");
		jPanelAyuda.add(jLabelVersion,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(230, 10, 30,
						-1));
		jLabelCopyright.setText("Copyright © 2012");
		jPanelAyuda.add(jLabelCopyright,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(320, 10, 140,
						-1));
		jButtonContacto.setText("Contacto PDF Sign");
		jButtonContacto.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonContactoActionPerformed(evt);
			}
		});
		jPanelAyuda.add(jButtonContacto,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(480, 10, 130,
						20));
		jTextAreaAboutLog.setColumns(20);
		jTextAreaAboutLog.setEditable(false);
		jTextAreaAboutLog.setRows(5);
		
		
		// License text for the about tab. loadPrefs moves its caret to 0 so the text is shown from
		// the top.
		jTextAreaAboutLog.setText("END-USER LICENSE AGREEMENT FOR PDF Sign "
				+ "IMPORTANT PLEASE READ THE TERMS AND CONDITIONS OF THIS LICENSE "
				+ "AGREEMENT CAREFULLY BEFORE CONTINUING WITH THIS PROGRAM INSTALL: "
				+ "{INSERT COMPANY NAME's } End-User License Agreement (\"EULA\") is a "
				+ "legal agreement between you (either an individual or a single "
				+ "entity) and PDF Sign Owner. for the PDF Sign Owner software product(s) "
				+ "identified above which may include associated software components, "
				+ "media, printed materials, and \"online\" or electronic documentation "
				+ "(\"SOFTWARE PRODUCT\"). By installing, copying, or otherwise using the "
				+ "SOFTWARE PRODUCT, you agree to be bound by the terms of this EULA. "
				+ "This license agreement represents the entire agreement concerning "
				+ "the program between you and PDF Sign Owner, (referred to as \"licenser\"), "
				+ "and it supersedes any prior proposal, representation, or understanding "
				+ "between the parties. If you do not agree to the terms of this EULA, do "
				+ "not install or use the SOFTWARE PRODUCT.\n"
				+ "\n"
				+ "The SOFTWARE PRODUCT is protected by copyright laws and international "
				+ "copyright treaties, as well as other intellectual property laws and "
				+ "treaties. The SOFTWARE PRODUCT is licensed, not sold.\n"
				+ "\n"
				+ "1. GRANT OF LICENSE. \n"
				+ "The SOFTWARE PRODUCT is licensed as follows: \n"
				+ "(a) Installation and Use.\n"
				+ "PDF Sign Owner grants you the right to install and use copies of the "
				+ "SOFTWARE PRODUCT on your computer running a validly licensed copy of "
				+ "the operating system for which the SOFTWARE PRODUCT was designed [e.g., "
				+ "Windows 95, Windows NT, Windows 98, Windows 2000, Windows 2003, "
				+ "Windows XP, Windows ME, Windows Vista].\n"
				+ "(b) Backup Copies.\n"
				+ "You may also make copies of the SOFTWARE PRODUCT as may be necessary "
				+ "for backup and archival purposes.\n"
				+ "\n"
				+ "2. DESCRIPTION OF OTHER RIGHTS AND LIMITATIONS.\n"
				+ "(a) Maintenance of Copyright Notices.\n"
				+ "You must not remove or alter any copyright notices on any and all "
				+ "copies of the SOFTWARE PRODUCT.\n"
				+ "(b) Distribution.\n"
				+ "You may not distribute registered copies of the SOFTWARE PRODUCT to "
				+ "third parties. Evaluation versions available for download from "
				+ "PDF Sign Owner's websites may be freely distributed.\n"
				+ "(c) Prohibition on Reverse Engineering, Decompilation, and Disassembly.\n"
				+ "You may not reverse engineer, decompile, or disassemble the SOFTWARE "
				+ "PRODUCT, except and only to the extent that such activity is expressly "
				+ "permitted by applicable law notwithstanding this limitation. \n"
				+ "(d) Rental.\n"
				+ "You may not rent, lease, or lend the SOFTWARE PRODUCT.\n"
				+ "(e) Support Services.\n"
				+ "PDF Sign Owner may provide you with support services related to the "
				+ "SOFTWARE PRODUCT (\"Support Services\"). Any supplemental software code "
				+ "provided to you as part of the Support Services shall be considered "
				+ "part of the SOFTWARE PRODUCT and subject to the terms and conditions "
				+ "of this EULA. \n"
				+ "(f) Compliance with Applicable Laws.\n"
				+ "You must comply with all applicable laws regarding use of the SOFTWARE "
				+ "PRODUCT.\n"
				+ "\n"
				+ "3. TERMINATION \n"
				+ "Without prejudice to any other rights, PDF Sign Owner may terminate "
				+ "this EULA if you fail to comply with the terms and conditions of this "
				+ "EULA. In such event, you must destroy all copies of the SOFTWARE "
				+ "PRODUCT in your possession.\n"
				+ "\n"
				+ "4. COPYRIGHT\n"
				+ "All title, including but not limited to copyrights, in and to the "
				+ "SOFTWARE PRODUCT and any copies thereof are owned by PDF Sign Owner or "
				+ "its suppliers. All title and intellectual property rights in and to "
				+ "the content which may be accessed through use of the SOFTWARE PRODUCT "
				+ "is the property of the respective content owner and may be protected "
				+ "by applicable copyright or other intellectual property laws and "
				+ "treaties. This EULA grants you no rights to use such content. All "
				+ "rights not expressly granted are reserved by PDF Sign Owner.\n"
				+ "\n"
				+ "5. NO WARRANTIES\n"
				+ "PDF Sign Owner expressly disclaims any warranty for the SOFTWARE "
				+ "PRODUCT. The SOFTWARE PRODUCT is provided 'As Is' without any express "
				+ "or implied warranty of any kind, including but not limited to any "
				+ "warranties of merchantability, noninfringement, or fitness of a "
				+ "particular purpose. PDF Sign Owner does not warrant or assume "
				+ "responsibility for the accuracy or completeness of any information, "
				+ "text, graphics, links or other items contained within the SOFTWARE "
				+ "PRODUCT. PDF Sign Owner makes no warranties respecting any harm that "
				+ "may be caused by the transmission of a computer virus, worm, time "
				+ "bomb, logic bomb, or other such computer program. PDF Sign Owner "
				+ "further expressly disclaims any warranty or representation to "
				+ "Authorized Users or to any third party.\n"
				+ "\n"
				+ "6. LIMITATION OF LIABILITY\n"
				+ "In no event shall PDF Sign Owner be liable for any damages "
				+ "(including, without limitation, lost profits, business interruption, "
				+ "or lost information) rising out of 'Authorized Users' use of or "
				+ "inability to use the SOFTWARE PRODUCT, even if PDF Sign Owner has been "
				+ "advised of the possibility of such damages. In no event will PDF Sign "
				+ "Owner be liable for loss of data or for indirect, special, "
				+ "incidental, consequential (including lost profit), or other damages "
				+ "based in contract, tort or otherwise. PDF Sign Owner shall have "
				+ "no liability with respect to the content of the SOFTWARE PRODUCT or "
				+ "any part thereof, including but not limited to errors or omissions "
				+ "contained therein, libel, infringements of rights of publicity, "
				+ "privacy, trademark rights, business interruption, personal injury, "
				+ "loss of privacy, moral rights or the disclosure of confidential "
				+ "information.");
		jScrollPaneAboutLog.setViewportView(jTextAreaAboutLog);
		jPanelAyuda.add(jScrollPaneAboutLog,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 40, 600,
						200));
		jTabbedPane.addTab("Acerca de", jPanelAyuda);
		
		getContentPane().add(jTabbedPane);
		// Sizes the frame from the preferred size set in preInit.
		pack();
	}

	private void jButtonSeleccionarArchivoActionPerformed(
			java.awt.event.ActionEvent evt) {
		seleccionarArchivo();
		// habilitarFirma can only turn the button on. If the PDF could not be read, leerfirmantes
		// has already turned it off.
		habilitarFirma();
	}

	/**
	 * Asks where to save the signed copy, then starts signing in the background.
	 */
	private void jButtonFirmarActionPerformed(java.awt.event.ActionEvent evt) {
		JFileChooser fc = null;
		if (this.presentDir != null) {
			fc = new JFileChooser(this.presentDir);
		} else {
			fc = new JFileChooser();
		}
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setMultiSelectionEnabled(false);
		fc.setAcceptAllFileFilterUsed(false);
		fc.addChoosableFileFilter(new PdfSignColegiado.PDFFilter());
		// Default file name. It has no extension, so the check below turns it into
		// documento_firmado.pdf.
		fc.setSelectedFile(new File("documento_firmado"));
		if (fc.showDialog(this, "Guardar PDF") == JFileChooser.APPROVE_OPTION) {
			this.presentDir = fc.getSelectedFile().getParentFile();
			this.outputfile = fc.getSelectedFile().getAbsolutePath();
			// getExtension works on the whole absolute path and is case-insensitive. "/x/salida"
			// becomes "/x/salida.pdf", "/x/salida.PDF" is kept as it is, and "/x/a.b" becomes
			// "/x/a.b.pdf".
			if (!getExtension(this.outputfile).equalsIgnoreCase(".pdf")) {
				this.outputfile += ".pdf";
			}
			// The frame is locked and shows a busy state until TaskFirmar.done undoes it. A
			// SwingWorker runs only once, so each click creates a new task.
			this.jProgressBar.setIndeterminate(true);
			this.jButtonFirmar.setEnabled(false);
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			this.lock(true);
			this.taskfirmar = new TaskFirmar();
			this.taskfirmar.execute();
		}
	}

	/**
	 * Runs the import steps in order: choose the file, enter the password, check the pair, copy
	 * the file. Cancelling at either prompt leaves all state unchanged.
	 */
	private void jButtonImportarCertificadoActionPerformed(
			java.awt.event.ActionEvent evt) {
		String certificado;
		String password;

		if ((certificado = seleccionarCertificado()) != null) {
			if ((password = ShowPasswordMessage()) != null) {
				if(ComprobarCertificado(certificado, password)){
					// The copy goes to ruta_certificado. If it fails, the flag and label are reset
					// and the password is not stored.
					if(!guardarCertificado(certificado)){
						showMessage(msgTitle, "El certificado no se pudo guardar en " + ruta_certificado, true);
						this.certificadoErroneo();
						return;
					}
					// The password is kept only after the copy succeeded, so it belongs to the
					// file now at ruta_certificado.
					passwordGlobal = password;
					showMessage(msgTitle, "Certificado importado correctamente.");
					this.certificadoCorrecto();
					this.habilitarFirma();
				}else{
					showMessage(msgTitle, "El certificado no se pudo importar. Verifique la contraseña",true);
					this.certificadoErroneo();
				}
			}
		}
	}

	private void jButtonContactoActionPerformed(java.awt.event.ActionEvent evt) {
		this.goToUrl();
	}


	/**
	 * The look and feel is set before any component exists. If that fails, the error is printed
	 * and the default look is used.
	 */
	public static void main(String args[]) {
		com.jgoodies.looks.plastic.PlasticXPLookAndFeel.setPlasticTheme(new com.jgoodies.looks.plastic.theme.Silver());
		try {
			javax.swing.UIManager.setLookAndFeel(new com.jgoodies.looks.plastic.PlasticXPLookAndFeel());
		} catch (Exception e) {
			System.err.println("LaF no válido");
			e.printStackTrace();
		}

		// The frame is built and shown on the event dispatch thread.
		java.awt.EventQueue.invokeLater(new Runnable() {

			@Override
			public void run() {
				new PdfSignColegiado().setVisible(true);
			}
		});
	}

	/**
	 * Centres the window horizontally and places it a third of the way down. On a 1920x1080
	 * screen: ((1920-640)/2, (1080-320)/3) = (640, 253).
	 */
	private void preInit() {
		this.screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
		this.screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
		this.screenSize = new Dimension(width, height);
		this.setPreferredSize(screenSize);
		this.setLocation((this.screenWidth - width) / 2,	(this.screenHeight - height) / 3);
		this.setResizable(false);
		this.setTitle(msgTitle);
		this.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/icon.png")));
		this.addWindowListener(this);
	}

	/**
	 * If the user answers No nothing happens, because the default close operation does nothing. If
	 * Yes, preferences are saved before the frame is disposed.
	 */
	@Override
	public void windowClosing(WindowEvent e) {
		Component source = (Component) e.getSource();
		if (JOptionPane.showConfirmDialog(source,
										  "¿Desea cerrar la aplicación?",
										  "PDF Sign",
										  JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			this.savePrefs();
			this.dispose();
		}
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	/**
	 * Reads from the "/pdfsignlite" node. The starting directory is the saved PDF path, or the
	 * file separator when nothing is saved. The password defaults to empty, which the startup
	 * check then uses.
	 */
	private void loadPrefs() {
		pref = Preferences.userRoot().node("/pdfsignlite");
		this.presentDir = new File(pref.get("inputFile", File.separator));
		this.jTextFieldPDF.setText(pref.get("inputFile", ""));
		this.passwordGlobal = pref.get("certPassword", "");
		this.jTextAreaAboutLog.setCaretPosition(0);
	}

	/**
	 * flush pushes the values to the backing store now. A failure is only logged, and the window
	 * still closes.
	 */
	private void savePrefs() {
		pref.put("inputFile", this.jTextFieldPDF.getText());
		pref.put("certPassword", this.passwordGlobal);
		try {
			pref.flush();
		} catch (BackingStoreException ex) {
			Logger.getLogger(PdfSignColegiado.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	private static void puts(Object string) {
		System.out.println(string);
	}

	/* ******** class PDFFilter ******** */
	private class PDFFilter extends FileFilter {

		@Override
		public boolean accept(File f) {
			if (f.isDirectory()) {
				return true;
			}
			String extension = getExtension(f.getName());
			if (extension != null) {
				if (extension.equalsIgnoreCase(".pdf")) {
					return true;
				} else {
					return false;
				}
			}
			return false;
		}

		@Override
		public String getDescription() {
			return "Fichero PDF (.pdf)";
		}
	}

	/* ******** class CertificateFilter ******** */
	private class CertificateFilter extends FileFilter {

		@Override
		public boolean accept(File f) {
			if (f.isDirectory()) {
				return true;
			}
			String extension = getExtension(f.getName());
			if (extension != null) {
				if (extension.equalsIgnoreCase(".p12") || extension.equalsIgnoreCase(".pfx") || extension.equalsIgnoreCase(".cer")) {
					return true;
				} else {
					return false;
				}
			}
			return false;
		}

		@Override
		public String getDescription() {
			return "Certificado digital";
		}
	}

	/* ******** utilities ******** */
	private String getName(String string) {
		// Strips from the last dot only when that dot is not the first character. "doc.v2.pdf"
		// gives "doc.v2", and ".bashrc" is returned whole.
		return string.substring(0, (string.lastIndexOf(".") > 0) ? string.lastIndexOf(".") : string.length());
	}

	/**
	 * Cuts at the last underscore past position 0: "firma_2_x" gives "firma_2", and "firma" is
	 * returned unchanged.
	 */
	private String getPattern(String string) {
		return string.substring(0, (string.lastIndexOf("_") > 0) ? string.lastIndexOf("_") : string.length());
	}

	private String getExtension(String string) {
		// Returns the extension including its dot, or "" when there is none. "Doc.PDF" gives
		// ".PDF", ".pdf" gives "" because the dot is at index 0, and "/a.b/salida" gives
		// ".b/salida".
		return string.substring((string.lastIndexOf(".") > 0) ? string.lastIndexOf(".") : string.length(), string.length());
	}

	/**
	 * File.length gives 0 for a file that does not exist.
	 */
	private long fileSize(String filename) {
		File file = new File(filename);
		return file.length();
	}

	private void log(String string) {
		log(string, false);
	}

	/**
	 * When reset is true the log is cleared first. Every entry ends with a newline.
	 */
	private void log(String string, boolean reset) {
		if (reset) {
			jTextAreaLog.setText("");
		}
		jTextAreaLog.append(string + "\n");
	}

	/**
	 * Disables the whole frame, not just the buttons, while signing runs.
	 */
	private void lock(boolean key) {
		this.setEnabled(!key);
	}

	private void copyLogToClipboard() {
		StringSelection stringSelection = new StringSelection(this.jTextAreaLog.getText());
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.setContents(stringSelection, null);
	}

	/**
	 * Thin wrapper over File.delete; its boolean result is discarded.
	 */
	private void delete(String string) {
		File f = new File(string);
		f.delete();
	}

	private void rename(String source, String target) {
		File s = new File(source);
		File t = new File(target);
		s.renameTo(t);
	}

	private void showMessage(String title, String message) {
		showMessage(title, message, false);
	}

	/**
	 * Modal and always on top. The call returns only after the user closes the dialog.
	 */
	private void showMessage(String title, String message, boolean error) {
		JOptionPane pane;
		if (error) {
			pane = new JOptionPane(message, JOptionPane.ERROR_MESSAGE);
		} else {
			pane = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE);
		}
		JDialog dialog = pane.createDialog(this, title);
		dialog.setAlwaysOnTop(true);
		dialog.setVisible(true);
	}

	/**
	 * Returns the typed password, or null when the dialog is cancelled, closed or left empty.
	 * Because of this, a certificate with an empty password cannot be imported.
	 */
	private String ShowPasswordMessage() {
		final JPasswordField jpf = new JPasswordField();
		JOptionPane jop = new JOptionPane(jpf, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		JDialog dialog = jop.createDialog(this, "Contraseña del certificado");
		// The focus request is deferred until the dialog is showing, so the password field gets
		// the caret and is ready to type into.
		dialog.addComponentListener(new ComponentAdapter() {
			
			@Override
			public void componentShown(ComponentEvent e) {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						jpf.requestFocusInWindow();
					}
				});
			}
		});
		dialog.setVisible(true);
		// getValue is null when the dialog is closed from its title bar; in every other case it
		// holds the Integer of the option chosen.
		if (jop.getValue() == null) {
			return null;
		}
		int result = (Integer) jop.getValue();
		dialog.dispose();
		if (result == JOptionPane.OK_OPTION) {
			String password = new String(jpf.getPassword());
			if (password.isEmpty()) {
				return null;
			} else {
				return password;
			}
		}
		return null;
	}

	/**
	 * On success the log is reset, any existing signers are listed, and pdfCorrecto is set. Any
	 * exception, such as an unreadable or non-PDF file, resets the log, disables signing and
	 * clears the flag.
	 */
	private void leerfirmantes(String pdf) {
		try {
			ArrayList<String> firmantes = verificarPdf(pdf);
			log("Fichero PDF correcto",true);
			if (!firmantes.isEmpty()) {
				log("El documento ya se encuentra firmado por:");
				Iterator<String> i = firmantes.iterator();
				// Prints the number of signers to standard output.
				puts(firmantes.size());
				while (i.hasNext()) {
					log("·" + i.next());
				}
			}
			this.pdfCorrecto = true;
		} catch (Exception e) {
			log("Error leyendo el fichero PDF",true);
			deshabilitarFirma();
			this.pdfCorrecto = false;
		}
	}

	/**
	 * Only ever enables the button; disabling is done by deshabilitarFirma.
	 */
	private void habilitarFirma() {
		if (this.certificadoCorrecto && this.pdfCorrecto  ) {
			this.jButtonFirmar.setEnabled(true);
		}
	}

	private void deshabilitarFirma() {
		this.jButtonFirmar.setEnabled(false);
	}

	/**
	 * Sets the flag and shows the success text in blue. It does not enable signing itself; callers
	 * follow it with habilitarFirma.
	 */
	private void certificadoCorrecto(){
		this.certificadoCorrecto = true;
		this.jLabelImportarCertificado.setText("Certificado correcto.");
		this.jLabelImportarCertificado.setForeground(Color.BLUE);
	}
	
	/**
	 * Clears the flag and shows the error text in red.
	 */
	private void certificadoErroneo(){
		this.certificadoCorrecto = false;
		this.jLabelImportarCertificado.setText("Certificado incorrecto. Vuelva a importarlo.");
		this.jLabelImportarCertificado.setForeground(Color.RED);
	}
	
	/* ******** class TaskFirmar ******** */
    class TaskFirmar extends SwingWorker<Void, Void> {
        /*
         * Main task. Executed in background thread.
         */
        @Override
        public Void doInBackground() {
			// Reads the PDF path, certificate path, password and output path from the frame fields
			// set before execute. Each checked exception resets the log with its type name, and
			// some add a hint.
			try {
				firmarPdf(jTextFieldPDF.getText(),ruta_certificado, passwordGlobal, outputfile);
				showMessage(msgTitle, "Documento firmado correctamente.");
				
			} catch (KeyStoreException ex) {
				log("Error (KeyStoreException) al firmar el documento",true);
				ex.printStackTrace();
			} catch (NoSuchAlgorithmException ex) {
				log("Error (NoSuchAlgorithmException) al firmar el documento",true);
				ex.printStackTrace();
			} catch (CertificateException ex) {
				log("Error (CertificateException) al firmar el documento",true);
				ex.printStackTrace();
			} catch (UnrecoverableKeyException ex) {
				log("Error (UnrecoverableKeyException) al firmar el documento",true);
				ex.printStackTrace();
			} catch (DocumentException ex) {
				log("Error (DocumentException) al firmar el documento",true);
				log("El fichero PDF de entrada tiene algún error interno");
				ex.printStackTrace();
			} catch (IOException ex) {
				log("Error (IOException) al firmar el documento",true);
				log("Es posible que el fichero PDF de entrada esté protegido");
				ex.printStackTrace();
			}
            // The result type is Void, so null is the only possible return value.
            return null;
        }

        /*
         * Executed in event dispatching thread
         */
        @Override
        public void done(){
			// Runs after doInBackground returns, whether signing worked or not. It undoes the
			// lock, progress bar and wait cursor set in jButtonFirmarActionPerformed;
			// setCursor(null) makes the frame use its parent's cursor again.
			jButtonFirmar.setEnabled(true);
			jProgressBar.setIndeterminate(false);
			setCursor(null);
			lock(false);
        }
    }

	/**
	 * Returns one signer name per signature field, in the order AcroFields lists them, or an empty
	 * list for an unsigned PDF. verifySignature builds a PdfPKCS7 object for each field, and
	 * getSignName takes the name from the signing certificate.
	 */
	public static ArrayList<String> verificarPdf(String pdf) throws IOException, DocumentException, Exception {
		ArrayList<String> firmantes = new ArrayList<String>();
		PdfReader reader = new PdfReader(pdf);
		AcroFields af = reader.getAcroFields();
		ArrayList names = af.getSignatureNames();
		for (int k = 0; k < names.size(); ++k) {
			String name = (String) names.get(k);
			PdfPKCS7 pk = af.verifySignature(name);
			firmantes.add(pk.getSignName());
		}
		return firmantes;
	}

	/**
	 * Loads the PKCS#12 store, takes the private key and chain of its first alias, and writes a
	 * signed copy of pdf to output.
	 */
	public static void firmarPdf(String pdf, String certificado, String password, String output) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, DocumentException {
		KeyStore ks = KeyStore.getInstance("pkcs12");
		try (FileInputStream in = new FileInputStream(certificado)) {
			ks.load(in, password.toCharArray());
		}
		// Only the first alias is used. A store with several entries signs with whichever one the
		// enumeration returns first.
		String alias = ks.aliases().nextElement();
		PrivateKey key = (PrivateKey) ks.getKey(alias, password.toCharArray());
		Certificate[] chain = ks.getCertificateChain(alias);
		PdfReader reader = new PdfReader(pdf);
		try (FileOutputStream fout = new FileOutputStream(output)) {
			// '\0' keeps the input's PDF version, a null temp file keeps the work in memory, and
			// append = true adds the signature as an incremental update so earlier signatures stay
			// valid.
			PdfStamper stp = PdfStamper.createSignature(reader, fout, '\0', null, true);
			PdfSignatureAppearance sap = stp.getSignatureAppearance();
			sap.setCrypto(key, chain, null, PdfSignatureAppearance.SELF_SIGNED);
			sap.setReason("COLEGIOPRUEBA");
			sap.setLocation("Córdoba");
			// Closing the stamper is what computes the signature and writes the document to fout.
			stp.close();
		}
	}
	
	/**
	 * True only when the file loads as PKCS#12 with the password and the first alias's key can be
	 * read. Any exception gives false, including a missing file at startup when nothing has been
	 * imported yet.
	 */
	private boolean ComprobarCertificado(String certificado,String password) {
		try {
			KeyStore ks = KeyStore.getInstance("pkcs12");
			try (FileInputStream in = new FileInputStream(certificado)) {
				ks.load(in, password.toCharArray());
			}
			String alias = ks.aliases().nextElement();
			ks.getKey(alias, password.toCharArray());
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * The text field is set before leerfirmantes runs, so a path that cannot be read is still
	 * shown. Cancelling changes nothing.
	 */
	private void seleccionarArchivo() {
		JFileChooser fc = null;
		if (this.presentDir != null) {
			fc = new JFileChooser(this.presentDir);
		} else {
			fc = new JFileChooser();
		}
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setMultiSelectionEnabled(false);
		fc.setAcceptAllFileFilterUsed(false);
		fc.addChoosableFileFilter(new PdfSignColegiado.PDFFilter());
		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			this.jTextFieldPDF.setText(fc.getSelectedFile().getAbsolutePath());
			leerfirmantes(fc.getSelectedFile().getAbsolutePath());
			this.presentDir = fc.getSelectedFile().getParentFile();
		}

	}

	/**
	 * Returns the absolute path of the chosen certificate, or null when the dialog is cancelled.
	 */
	private String seleccionarCertificado() {
		JFileChooser fc = null;
		if (this.presentDir != null) {
			fc = new JFileChooser(this.presentDir);
		} else {
			fc = new JFileChooser();
		}
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setMultiSelectionEnabled(false);
		fc.setAcceptAllFileFilterUsed(false);
		fc.addChoosableFileFilter(new PdfSignColegiado.CertificateFilter());

		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			return fc.getSelectedFile().getAbsolutePath();
		}else{
			return null;
		}
	}
	
	/**
	 * Copies the chosen certificate over the single stored file at ruta_certificado.
	 */
	private boolean guardarCertificado(String certificado){
		return copyfile(certificado,ruta_certificado);
	}

	/**
	 * Copies in 1024-byte blocks. A 2500-byte file is read as 1024, 1024, 452, and the loop ends
	 * when read returns -1. FileOutputStream truncates any existing target. A missing source or
	 * target directory gives false.
	 */
	private static boolean copyfile(String srFile, String dtFile){
		try{
			File f1 = new File(srFile);
			File f2 = new File(dtFile);
			try (InputStream in = new FileInputStream(f1);
				//For Overwrite the file.
				OutputStream out = new FileOutputStream(f2)) {

				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0){
				  out.write(buf, 0, len);
				}
			}
			System.out.println("File copied.");
			return true;
		}catch(FileNotFoundException ex){
		  System.out.println(ex.getMessage() + " in the specified directory.");
		}catch(IOException e){
		  System.out.println(e.getMessage());      
		}
		return false;
	}
	
	/*
	 * Si existe un certificado se comprueba si está en buen estado
	*/
	private void comprobarCertificadoActual(String certificado, String password) {
		// Acts only when the check passes. Otherwise the label keeps its initial red "not
		// imported" text.
		if (ComprobarCertificado(certificado, password)) {
			this.certificadoCorrecto();
			this.habilitarFirma();
		}
	}

	/*
	 * Crea el directorio donde se almacenarán los certificados 
	*/
	private void generarDirectorioCertificados() {
		// Prints the working directory, which is where the relative certificates directory and
		// ruta_certificado resolve.
		puts(System.getProperty("user.dir"));
		File file = new File(certificatesDir);
		// Creates only one level. If the directory already exists, mkdir returns false and nothing
		// changes.
		file.mkdir();
	}
	
	/*
	 * Visita la página web del proyecto con el navegador predeterminado
	 */
    private void goToUrl()	{
	// Opens the project page in the default browser. URI and browser errors are only logged.
	try {
	    URI uri = new URI("http://www.project-site.example");
	    Desktop.getDesktop().browse(uri);
	} catch (URISyntaxException ex) {
	    Logger.getLogger(PdfSignColegiado.class.getName()).log(Level.SEVERE, null, ex);
	} catch (IOException ex) {
	    Logger.getLogger(PdfSignColegiado.class.getName()).log(Level.SEVERE, null, ex);
	}
    }
	
}
