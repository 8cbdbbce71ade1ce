/*
 * Shows a modal dialog with the license text rendered as HTML and actions to install a license
 * file or uninstall the current one through a LicenseManager. Install and uninstall run on
 * SwingWorker threads. Their state changes lock the dialog while running, then report success or
 * the wrapped failure. Close is bound to a button, Escape and the window's close control, and does
 * nothing while locked. The install and uninstall buttons start hidden. Uninstall appears only
 * when keys typed into the license pane contain a value built from the current date and hour, and
 * only while no session exists.
 */
package eu.valvalin.r2.core.view;

import de.schlichtherle.license.ftp.LicenseManager;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.ApplicationException;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Setting;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.filechooser.FileFilter;

import org.jdesktop.jxlayer.JXLayer;

public class AboutDialog extends JDialog {

	/**
	 * Layer UI over the license panel. Its locked flag is the one busy signal that CloseAction and
	 * isLocked read.
	 */
	private BusyPainterUI busyUI = null;
	private JTextPane licensePane = null;
	private JButton uninstallButton = null;
	private JButton selectButton = null;

	/**
	 * Collects every character typed into the license pane for the dialog's lifetime. Nothing here
	 * ever clears it.
	 */
	private StringBuilder password = new StringBuilder();
	/**
	 * Set at the end of the constructor and searched for as a substring of password.
	 */
	private String hash = null;

	/**
	 * Shows directories, plus files whose text after the last dot is lic in any letter case.
	 */
	private class LicFileFilter extends FileFilter {

		private String descCaption = Main.getInstance().translate("LICENSE_FILE_FILTER");

		public LicFileFilter() {
		}

		public boolean accept(File f) {
			if (f.isDirectory()) {
				return true;
			}
			String ext = null;
			String s = f.getName();
			int i = s.lastIndexOf('.');
			// i > 0 rejects names whose only dot comes first, such as .lic. i < length - 1 rejects
			// names ending in a dot. Both leave ext null. Example: a.LIC gives i = 1 and ext lic,
			// so the file is accepted.
			if (i > 0 && i < s.length() - 1) {
				ext = s.substring(i + 1).toLowerCase();
			}
			if (ext != null && ext.equals("lic")) {
				return true;
			}
			return false;
		}

		public String getDescription() {
			return descCaption;
		}
	}

	/**
	 * Lets the user pick a license file and installs it in the background.
	 */
	class SelectAction extends AbstractAction {

		public SelectAction(String text, ImageIcon icon, String desc, Integer mnemonic, KeyStroke keyStroke) {
			super(text, icon);
			putValue(SHORT_DESCRIPTION, desc);
			putValue(MNEMONIC_KEY, mnemonic);
			putValue(ACCELERATOR_KEY, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			final JFileChooser fc = new JFileChooser();
			fc.setAcceptAllFileFilterUsed(false);
			fc.addChoosableFileFilter(new LicFileFilter());
			fc.setDialogTitle(Main.getInstance().translate("LICENSE_SELECT_TITLE"));
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			int result = fc.showOpenDialog(AboutDialog.this);
			// Cancel or a chooser error ends the action with nothing installed.
			if (result != JFileChooser.APPROVE_OPTION) {
				return;
			}
			final File selectedFile = fc.getSelectedFile();

			final SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

				@Override
				protected Void doInBackground() throws Exception {
					// Runs off the event thread. An install failure is rethrown wrapped with a
					// message key, and get later surfaces it as an ExecutionException.
					LicenseManager lm = new LicenseManager(new LicenseParam());
					try {
						lm.install(selectedFile);
						displayLicense();
						if (Main.getInstance().getSession() != null) {
							Main.getInstance().getMainFrame().setTitle(Main.getInstance().getTitle());
						}
						return null;
					} catch (Exception ex) {
						throw new ApplicationException("INVALID_LICENSE_KEY_MSG", ex);
					}
				}

			};

			worker.addPropertyChangeListener(new PropertyChangeListener() {

				public void propertyChange(PropertyChangeEvent evt) {
					// Only state changes matter here; a worker also fires progress changes.
					if (evt.getPropertyName().equals("state")) {
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							setLocked(true);
						} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							// Unlocks before get, so the dialog becomes usable again whether get
							// returns or throws.
							setLocked(false);
							try {
								// Returns normally only if doInBackground succeeded, which leads
								// to the info message.
								worker.get();
								JOptionPane.showMessageDialog(AboutDialog.this, Main.getInstance()
										.translate("LICENSE_KEY_HAS_BEEN_INSTALLED"), Main.getInstance().translate("INFO_TITLE"),
										JOptionPane.INFORMATION_MESSAGE);
							} catch (InterruptedException e1) {
							} catch (ExecutionException ex) {
								Main.getInstance().showException(AboutDialog.this, ex);
							}
						}
					}
				}
			});
			worker.execute();
		}

	}

	/**
	 * Removes the installed license and redraws the text. It uses the same lock and report flow as
	 * SelectAction.
	 */
	class UninstallAction extends AbstractAction {

		public UninstallAction(String text, ImageIcon icon, String desc, Integer mnemonic, KeyStroke keyStroke) {
			super(text, icon);
			putValue(SHORT_DESCRIPTION, desc);
			putValue(MNEMONIC_KEY, mnemonic);
			putValue(ACCELERATOR_KEY, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			final SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

				@Override
				protected Void doInBackground() throws Exception {
					LicenseManager lm = new LicenseManager(new LicenseParam());
					try {
						lm.uninstall();
						// Runs only after uninstall returns normally, because an exception jumps
						// straight to the catch.
						LicenseParam.resetFTP();
						displayLicense();
						return null;
					} catch (Exception ex) {
						throw new ApplicationException("INVALID_LICENSE_KEY_MSG", ex);
					}
				}

			};

			worker.addPropertyChangeListener(new PropertyChangeListener() {

				public void propertyChange(PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals("state")) {
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							setLocked(true);
						} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							setLocked(false);
							try {
								worker.get();
								JOptionPane.showMessageDialog(AboutDialog.this, Main.getInstance()
										.translate("LICENSE_KEY_HAS_BEEN_UNINSTALLED"), Main.getInstance().translate("INFO_TITLE"),
										JOptionPane.INFORMATION_MESSAGE);
							} catch (InterruptedException e1) {
							} catch (ExecutionException ex) {
								Main.getInstance().showException(AboutDialog.this, ex);
							}
						}
					}
				}
			});
			worker.execute();
		}

	}

	/**
	 * Shared by the Close button, Escape and the window's close control.
	 */
	class CloseAction extends MnemonicAction {

		public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		public void actionPerformed(ActionEvent e) {
			// windowClosing calls this method directly and skips the disabled state that setLocked
			// sets. This check therefore keeps the dialog open while a worker runs.
			if (!busyUI.isLocked()) {
				AboutDialog.this.dispose();
			}
		}
	}

	/**
	 * Field initializers run before the constructor body, so these actions exist when the
	 * constructor registers closeAction. The uninstall action gets no accelerator.
	 */
	private SelectAction selectAction = new SelectAction(Main.getInstance().translate("INSTALL_KEY"),
			IconBundle.getSmallIcon(IconType.SELECT), Main.getInstance().translate("INSTALL_KEY_DESC"),
			KeyEvent.VK_K, null);
	private CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"),
			IconBundle.getSmallIcon(IconType.CLOSE), Main.getInstance().translate("CLOSE_DESC"), null);
	private UninstallAction uninstallAction = new UninstallAction(Main.getInstance().translate("UNINSTALL_KEY"),
			IconBundle.getSmallIcon(IconType.DEL), Main.getInstance().translate("UNINSTALL_KEY_DESC"),
			KeyEvent.VK_U, null);

	/**
	 * Builds the license pane inside a busy layer, with a button row below. It must run before
	 * displayLicense, which writes to licensePane, and before setLocked, which uses busyUI.
	 */
	public void initComponents() {

		JPanel contentPanel = new JPanel(new BorderLayout(5, 5));
		contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		JPanel mainPanel = new JPanel(new BorderLayout(5, 5));

		licensePane = new JTextPane();
		licensePane.setContentType("text/html");
		licensePane.setEditable(false);
		// Activated links open in the system browser. Any failure, such as an unsupported Desktop,
		// is ignored.
		licensePane.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					try {
						Desktop.getDesktop().browse(e.getURL().toURI());
					} catch (Exception e1) {
					}
				}
			}
		});

		licensePane.addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent e) {
				password.append(e.getKeyChar());
				// Checked on every keystroke. Because password is never trimmed, the hash can
				// appear anywhere in the typed text.
				if (Main.getInstance().getSession() == null && password.toString().contains(hash)) {
					uninstallButton.setVisible(true);
				}
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}
		});

		JScrollPane licenseScroll = new JScrollPane(licensePane);
		mainPanel.add(licenseScroll, BorderLayout.CENTER);

		busyUI = new BusyPainterUI();
		busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// Locking dims and blocks only mainPanel. The button row lies outside the layer, so it is
		// guarded by disabling actions instead.
		JXLayer<JComponent> layer = new JXLayer<JComponent>(mainPanel);
		layer.setUI(busyUI);
		contentPanel.add(layer, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		selectButton = new JButton(selectAction);
		selectButton.setVisible(false);
		buttonPanel.add(selectButton);
		buttonPanel.add(Box.createHorizontalStrut(5));
		uninstallButton = new JButton(uninstallAction);
		uninstallButton.setVisible(false);
		buttonPanel.add(uninstallButton);
		// Glue pushes the close button to the right edge.
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(new JButton(closeAction));
		contentPanel.add(buttonPanel, BorderLayout.PAGE_END);

		setLayout(new BorderLayout());
		add(contentPanel, BorderLayout.CENTER);
	}

	/**
	 * Reads license.html beside Main as UTF-8 and fills in the first logo and holder placeholders.
	 * It then shows the page scrolled to the top. Any failure, such as a missing resource, leaves
	 * the pane as it was.
	 */
	public void displayLicense() {
		try {
			URL logoURL = Main.class.getResource("logo-fullcolor.png");
			StringBuilder sb = new StringBuilder();
			InputStream is = Main.class.getResourceAsStream("license.html");
			InputStreamReader reader = new InputStreamReader(is, "UTF-8");
			BufferedReader bufferedReader = new BufferedReader(reader);
			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				// Line breaks are dropped, so the last word of one line runs into the first word
				// of the next.
				sb.append(line);
			}
			String license = sb.toString();
			// replaceFirst also parses the replacement text, so a backslash or dollar sign in it
			// is treated as an escape or group reference.
			license = license.replaceFirst("\\{logo\\}", logoURL.toString());
			StringBuilder holder = new StringBuilder();
			holder.append(Setting.companyString("<br/>"));
			license = license.replaceFirst("\\{holder\\}", holder.toString());
			licensePane.setText(license);
			licensePane.setCaretPosition(0);
		} catch (Exception e) {
		}
	}

	/**
	 * Order matters: initComponents must come before displayLicense, and the hash is computed
	 * last.
	 */
	public AboutDialog(Window owner) {

		super(owner);
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		// Closing goes through windowClosing to CloseAction, which refuses while locked.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		Dimension dim = new Dimension(640, 480);
		// Centers the 640 by 480 dialog over the owner. Example: a 1000 by 800 owner at x 100, y
		// 50 places it at 280, 210. A smaller owner gives negative offsets, so the dialog extends
		// above and left of the owner.
		setLocation(getOwner().getBounds().x + ((getOwner().getSize().width - dim.width) / 2), getOwner().getBounds().y
				+ ((getOwner().getSize().height - dim.height) / 2));
		setSize(dim);

		KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// Escape works whichever child has focus. Since it goes through an action, it stays inert
		// while setLocked disables closeAction.
		getRootPane().registerKeyboardAction(closeAction, closeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

		// the caption is shown without its first character
		setTitle(Main.getInstance().translate("INFO").substring(1));
		setIconImage(IconBundle.getSmallIcon(IconType.INFO).getImage());

		initComponents();

		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
			}

			public void windowClosing(WindowEvent e) {
				closeAction.actionPerformed(new ActionEvent(AboutDialog.this, ActionEvent.ACTION_PERFORMED, null));
			}
		});

		displayLicense();

		// When the javawebstart.version system property is set, installing from a file is turned
		// off.
		if (System.getProperty("javawebstart.version", null) != null) {
			selectAction.setEnabled(false);
		}

		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		// Reads today's yyyyMMdd text as an integer and divides it by the current hour of day,
		// which runs from 0 to 23. The quotient becomes decimal text, so it changes with the date
		// or the hour. Example: 1234 at hour 10 gives 123.
		hash = String.valueOf(Integer.valueOf(sdf.format(c.getTime())) / c.get(Calendar.HOUR_OF_DAY));

	}

	/**
	 * Called on the event thread by worker state listeners, with true at start and false when
	 * done. It locks the layer and toggles close and select together.
	 */
	public void setLocked(boolean locked) {
		busyUI.setLocked(locked);
		closeAction.setEnabled(!locked);
		selectAction.setEnabled(!locked);
	}

	public boolean isLocked() {
		return busyUI.isLocked();
	}

}
