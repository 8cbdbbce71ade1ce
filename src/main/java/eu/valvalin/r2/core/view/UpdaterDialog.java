/*
 * Shows a modal dialog that asks for a database login and password and runs a database update from
 * the current to the required version on a background worker. The constructor stores both
 * versions, sizes and centres the window, builds the form and prefills the credentials from
 * configuration when authentication is database-based. The update action checks the fields and
 * calls Updater.update with the configured host and database name, while a busy label signals the
 * run and blocks closing. On success an information message is shown and the dialog closes; a
 * validation or update failure is shown and the dialog stays open for another attempt.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.Updater;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.exception.ValidationException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXBusyLabel;

public class UpdaterDialog extends JDialog {
	
	public final static String COMMAND_UPDATE = "COMMAND_UPDATE";
	public final static String COMMAND_CANCEL = "COMMAND_UPDATE";
	
	private ActionListener commandListener = null;
	/**
	 * Doubles as the running flag: it is busy only while an update worker runs, and CloseAction
	 * checks it before disposing.
	 */
	private JXBusyLabel busyLabel = new JXBusyLabel();

	class UpdateAction extends AbstractAction {
		
		public UpdateAction(String text, ImageIcon icon, String desc, Integer mnemonic, KeyStroke keyStroke) {
			super(text, icon);
			putValue(SHORT_DESCRIPTION, desc);
			putValue(MNEMONIC_KEY, mnemonic);
			putValue(ACCELERATOR_KEY, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			
			final SwingWorker<Boolean, String> worker = new SwingWorker<Boolean, String>() {

				@Override
				protected Boolean doInBackground() throws Exception {
					
					// get entered values
					String login = loginField.getText().trim();
					// The login is trimmed; for both values, input made only of whitespace counts as empty.
					String passwd = new String(passwdField.getPassword());
					
					// validate entered data
					Vector<String> errors = new Vector<String>();
					// Errors are collected so that both empty fields are reported together in one
					// ValidationException. Throwing it on the worker thread makes get rethrow it
					// wrapped in an ExecutionException.
					if (login.isEmpty()) {
						errors.add(Main.getInstance().translate("LOGIN_IS_EMPTY"));
					}
					if (passwd.trim().isEmpty()) {
						errors.add(Main.getInstance().translate("PASSWD_IS_EMPTY"));
					}
					if (errors.size() > 0) {
						throw new ValidationException(errors);
					}

					// Host and database name come from settings, falling back to localhost and the
					// default name when unset; any exception from the update also ends the worker
					// with an error.
					Updater.update(currentVersion, requiredVersion,
							      login, passwd, 
							      Main.getInstance().getSetting("db.host", "localhost"), Main.getInstance().getSetting("db.name", "repertorium_ce"));

					return true;
				}
				
			};
			worker.addPropertyChangeListener(new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent pce) {
					// The listener also receives progress events, whose values never equal a state
					// value, so only STARTED and DONE act here.
					if (pce.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
						updateAction.setEnabled(false);
						
						busyLabel.setVisible(true);
						busyLabel.setBusy(true);
					} else if (pce.getNewValue().equals(SwingWorker.StateValue.DONE)) {
						// The update action is re-enabled and the busy label cleared before get,
						// so after a failure the user can retry and the close action is no longer
						// blocked.
						updateAction.setEnabled(true);

						busyLabel.setVisible(false);
						busyLabel.setBusy(false);
						
						SwingWorker source = (SwingWorker) pce.getSource();
						try {
							// get rethrows the worker's failure, so the success message and
							// closing happen only when it returns normally; the close succeeds
							// because the busy label was already cleared.
							source.get();
							
							// show success message
							JOptionPane.showMessageDialog(UpdaterDialog.this, Main.getInstance().translate("DB_UPDATE_SUCCESS"), Main.getInstance().translate("INFO_TITLE"), JOptionPane.INFORMATION_MESSAGE);
							
							// close dialog
							closeAction.actionPerformed(new ActionEvent(UpdaterDialog.this, ActionEvent.ACTION_PERFORMED, null));
						} catch (ExecutionException ex) {
							// Shows validation messages and update errors, both of which arrive
							// wrapped in an ExecutionException; other exceptions from get, such as
							// an interruption, are ignored.
							Main.getInstance().showException(UpdaterDialog.this, ex);
						} catch (Exception ex) {
							
						} finally {
							// The listener removes itself after DONE, since each click creates a
							// new worker with its own listener.
							source.removePropertyChangeListener(this);
						}
					}
				}
			});

			worker.execute();
		}

	}
	
	class CloseAction extends AbstractAction {

		public CloseAction(String text, ImageIcon icon, String desc, Integer mnemonic, KeyStroke keyStroke) {
			super(text, icon);
			putValue(SHORT_DESCRIPTION, desc);
			putValue(MNEMONIC_KEY, mnemonic);
			putValue(ACCELERATOR_KEY, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Disposes only when no update is running; this also covers ESC and the window close
			// button, since both route here.
			if (!busyLabel.isBusy())
				dispose();
		}
		
	}

	@SuppressWarnings("serial")
	private UpdateAction updateAction = new UpdateAction(Main.getInstance().translate("UPDATE"), 
			IconBundle.getSmallIcon(IconType.START), 
			Main.getInstance().translate("UPDATE_DESC"), 
			KeyEvent.VK_U, null);
	
	@SuppressWarnings("serial")
	private CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE").substring(1), 
			IconBundle.getSmallIcon(IconType.CLOSE), 
			Main.getInstance().translate("CLOSE_DESC"), 
			KeyEvent.VK_Z, null);

	private JTextField loginField = new JTextField();
	private JPasswordField passwdField = new JPasswordField();

	/**
	 * Versions shown in the message and passed to Updater.update; requiredVersion holds the
	 * constructor's requestedVersion argument.
	 */
	private String currentVersion = null;
	private String requiredVersion = null;

	private void initComponents() {

		// create panel
		this.setLayout(new MigLayout("fillx, insets 5, gap 5, hidemode 3", "[pref][pref][grow]", "[grow][pref]"));

		// create content panel
		JPanel contentPanel = new JPanel(new MigLayout("fillx, insets 5, gap 5", "[pref][grow]10[pref][grow]", "[pref]20[pref]"));

		// create description label
		JLabel messageLabel = new JLabel(String.format(Main.getInstance().translate("UPDATE_MESSAGE"), Main.getInstance().getClass().getResource("core/icon/info_s.png").toString(), this.requiredVersion, this.currentVersion));
		messageLabel.setFont(messageLabel.getFont().deriveFont(Font.PLAIN));
		messageLabel.setBorder(BorderFactory.createLineBorder(new Color(233, 211, 21)));
		messageLabel.setBackground(new Color(249, 242, 186));
		messageLabel.setOpaque(true);
		contentPanel.add(messageLabel, "cell 0 0 4 1, grow");
		
		// add fields
		contentPanel.add(new JLabel(Main.getInstance().translate("LABEL_LOGIN") + ":"), "cell 0 1");
		contentPanel.add(this.loginField, "cell 1 1, growx");
		contentPanel.add(new JLabel(Main.getInstance().translate("LABEL_PASSWORD") + ":"), "cell 2 1");
		contentPanel.add(this.passwdField, "cell 3 1, growx");
		
		contentPanel.setBorder(Main.LINE_BORDER);

		this.add(contentPanel, "cell 0 0 3 1, grow");
		
		this.add(new JButton(updateAction), "cell 0 1");
		this.add(new JButton(closeAction), "cell 1 1");
		
		busyLabel.setVisible(false);
		this.add(this.busyLabel, "cell 2 1, right");
	}

	public UpdaterDialog(Window owner, String currentVersion, String requestedVersion, ActionListener commandListener) {
		super(owner);
		
		this.currentVersion = currentVersion;
		this.requiredVersion = requestedVersion;
		
		this.commandListener = commandListener;

		setModalityType(ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		Dimension dim = new Dimension(512, 320);
		// Centres the 512 by 320 size on the owner: an owner at x 100 that is 1024 wide gives x =
		// 100 + (1024 - 512) / 2 = 356.
		this.setLocation(this.getOwner().getBounds().x + (this.getOwner().getSize().width - dim.width) / 2, this.getOwner().getBounds().y
				+ (this.getOwner().getSize().height - dim.height) / 2);
		this.setSize(dim);

		// press ESC to close
		KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		this.getRootPane().registerKeyboardAction(this.closeAction, closeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

		this.setTitle(Main.getInstance().translate("DB_UPDATE"));
		this.setIconImage(IconBundle.getSmallIcon(IconType.DB).getImage());

		initComponents();

		// set default parameters
		if (Main.getInstance().getConfigSetting("auth.type", "db").equals("db")) {
			loginField.setText(Main.getInstance().getConfigSetting("auth.user", ""));
			passwdField.setText(Main.getInstance().getConfigSetting("auth.password", ""));
		}

		this.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				closeAction.actionPerformed(new ActionEvent(UpdaterDialog.this, ActionEvent.ACTION_PERFORMED, null));
			}

			@Override
			public void windowOpened(WindowEvent e) {
			}

		});
	}

}
