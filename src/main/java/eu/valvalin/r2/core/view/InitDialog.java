/*
 * Collects the connection data and a root password in a modal dialog, checks them, and sets up the
 * database. The checks and the database work run in a SwingWorker, off the event thread. The
 * worker's state listener switches the busy label and the Init action and reports success or
 * errors. busyLabel is shared state: CloseAction reads it, so Escape, the window's close button
 * and the Close button are all ignored while the worker runs. After a successful run the dialog
 * closes itself.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.exception.ValidationException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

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

/**
 * Modal dialog that sets up an empty database: it runs the schema script, which records
 * "db.version", and adds the first user, root, with the typed password.
 */
public class InitDialog extends JDialog {

	/**
	 * Besides showing progress, its busy flag is what CloseAction tests to refuse closing during
	 * setup.
	 */
	private JXBusyLabel busyLabel = new JXBusyLabel();

	class InitAction extends MnemonicAction {

		public InitAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			// A ValidationException or SQL error thrown here reaches the listener as the cause of
			// the ExecutionException from get.
			final SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {

				@Override
				protected Boolean doInBackground() throws Exception {
					// Host, database name and login are trimmed, while both passwords are used
					// exactly as typed.
					String host = hostField.getText().trim();
					String dbname = dbNameField.getText().trim();
					String login = loginField.getText().trim();
					String passwd = new String(passwdField.getPassword());
					String rootPasswd = new String(rootPasswdField.getPassword());

					// the keys are translated by showException
					Vector<String> errors = new Vector<String>();
					// Every check runs before anything is thrown, so the user sees all problems at
					// once; an empty login with mismatched root passwords gives two keys.
					if (host.isEmpty() || dbname.isEmpty()) {
						errors.add("REQUIRED_FIELDS_MSG");
					}
					if (login.isEmpty()) {
						errors.add("LOGIN_IS_EMPTY");
					}
					// The login password counts as empty when it is only whitespace, but the root
					// password counts as empty only when it has no characters at all.
					if (passwd.trim().isEmpty()) {
						errors.add("PASSWD_IS_EMPTY");
					}
					if (rootPasswd.isEmpty()) {
						errors.add("EMPLOYEE_PASSWD_CANNOT_BE_EMPTY_MSG");
					} else if (!rootPasswd.equals(new String(rootPasswd2Field.getPassword()))) {
						errors.add("EMPLOYEE_PASSWORD_ERROR_NOT_MATCH_MSG");
					}
					if (errors.size() > 0) {
						throw new ValidationException(errors);
					}

					init(host, dbname, login, passwd, rootPasswd);
					return true;
				}
			};
			worker.addPropertyChangeListener(new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent pce) {
					// Disabling Init at STARTED keeps a second worker from starting; setting the
					// label busy also makes CloseAction refuse to close.
					if (pce.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
						initAction.setEnabled(false);
						busyLabel.setVisible(true);
						busyLabel.setBusy(true);
					} else if (pce.getNewValue().equals(SwingWorker.StateValue.DONE)) {
						// Busy must be cleared before closeAction is called below, because
						// CloseAction disposes only when the label is not busy; otherwise the
						// dialog would stay open after success.
						initAction.setEnabled(true);
						busyLabel.setVisible(false);
						busyLabel.setBusy(false);
						try {
							// get returns normally only after init has finished; on failure the
							// dialog stays open with its fields, so the input can be corrected and
							// Init pressed again.
							worker.get();
							JOptionPane.showMessageDialog(InitDialog.this, Main.getInstance().translate("INIT_SUCCESS"), Main.getInstance().translate("INFO_TITLE"), JOptionPane.INFORMATION_MESSAGE);
							closeAction.actionPerformed(new ActionEvent(InitDialog.this, ActionEvent.ACTION_PERFORMED, null));
						} catch (ExecutionException ex) {
							Main.getInstance().showException(InitDialog.this, ex);
						} catch (Exception ex) {
						} finally {
							// The worker is finished and fires no more states, so its listener is
							// dropped.
							worker.removePropertyChangeListener(this);
						}
					}
				}
			});
			worker.execute();
		}
	}

	class CloseAction extends MnemonicAction {

		public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// ignored while the database is being set up
			if (!busyLabel.isBusy())
				dispose();
		}
	}

	/**
	 * Field initializers run in declaration order before the constructor body, so both actions
	 * exist when initComponents and the key binding use them.
	 */
	private InitAction initAction = new InitAction(Main.getInstance().translate("INIT"),
			IconBundle.getSmallIcon(IconType.START), Main.getInstance().translate("INIT_DESC"), null);

	private CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"),
			IconBundle.getSmallIcon(IconType.CLOSE), Main.getInstance().translate("CLOSE_DESC"), null);

	private JTextField hostField = new JTextField();
	private JTextField dbNameField = new JTextField();
	private JTextField loginField = new JTextField();
	private JPasswordField passwdField = new JPasswordField();
	private JPasswordField rootPasswdField = new JPasswordField();
	private JPasswordField rootPasswd2Field = new JPasswordField();

	/**
	 * Runs the schema script on the empty database host/dbname as login and adds root with
	 * rootPasswd, stored as its md5 hex like every employee password, in one transaction.
	 */
	static void init(String host, String dbname, String login, String passwd, String rootPasswd) throws Exception {
		Connection conn = null;
		try {
			// Loads the PostgreSQL JDBC driver class so that DriverManager can find it for the
			// jdbc:postgresql URL.
			Class.forName("org.postgresql.Driver");
			Properties props = new Properties();
			props.setProperty("user", login);
			props.setProperty("password", passwd);
			conn = DriverManager.getConnection(String.format("jdbc:postgresql://%1$s/%2$s", host, dbname), props);
			// With auto-commit off, the schema and the root row form one transaction, so a failure
			// leaves neither behind.
			conn.setAutoCommit(false);

			String script;
			// schema.sql is looked up next to Main's class and read whole as UTF-8;
			// try-with-resources closes the stream.
			try (InputStream in = Main.class.getResourceAsStream("schema.sql")) {
				script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			// the script also records "db.version"
			Statement stmt = conn.createStatement();
			// The whole script text is sent in a single execute call.
			stmt.execute(script);
			stmt.close();

			// md5 is applied by the database server to the bound password; the root flag is set to
			// true for this first user.
			PreparedStatement pstmt = conn.prepareStatement("INSERT INTO \"Employee\"(login, password, root) VALUES('root', md5(?), true)");
			pstmt.setString(1, rootPasswd);
			pstmt.executeUpdate();
			pstmt.close();

			// Commit happens only after both the script and the insert have succeeded.
			conn.commit();
		} catch (SQLException ex) {
			// Rollback runs only for SQLException; any other exception propagates without it, and
			// the finally block closes the connection in every case.
			if (conn != null)
				conn.rollback();
			throw ex;
		} finally {
			if (conn != null)
				conn.close();
		}
	}

	private void initComponents() {
		// hidemode 3 lets the hidden busy label take no space; the growing third column lets it
		// sit at the right of the button row.
		this.setLayout(new MigLayout("fillx, insets 5, gap 5, hidemode 3", "[pref][pref][grow]", "[grow][pref]"));

		// Four columns hold two label and field pairs per row; the first row is the message,
		// followed by three rows of fields.
		JPanel contentPanel = new JPanel(new MigLayout("fillx, insets 5, gap 5", "[pref][grow]10[pref][grow]", "[pref]20[pref][pref][pref]"));

		JLabel messageLabel = new JLabel(Main.getInstance().translate("INIT_DESC"));
		messageLabel.setFont(messageLabel.getFont().deriveFont(Font.PLAIN));
		messageLabel.setBorder(BorderFactory.createLineBorder(new Color(233, 211, 21)));
		messageLabel.setBackground(new Color(249, 242, 186));
		messageLabel.setOpaque(true);
		// The message spans all four columns of the content panel.
		contentPanel.add(messageLabel, "cell 0 0 4 1, grow");

		contentPanel.add(new JLabel(Main.getInstance().translate("SERVER_ADDRESS") + ":"), "cell 0 1");
		contentPanel.add(this.hostField, "cell 1 1, growx");
		contentPanel.add(new JLabel(Main.getInstance().translate("DATABASE_NAME") + ":"), "cell 2 1");
		contentPanel.add(this.dbNameField, "cell 3 1, growx");
		contentPanel.add(new JLabel(Main.getInstance().translate("LABEL_LOGIN") + ":"), "cell 0 2");
		contentPanel.add(this.loginField, "cell 1 2, growx");
		contentPanel.add(new JLabel(Main.getInstance().translate("LABEL_PASSWORD") + ":"), "cell 2 2");
		contentPanel.add(this.passwdField, "cell 3 2, growx");
		contentPanel.add(new JLabel(Main.getInstance().translate("ROOT") + " - " + Main.getInstance().translate("EMPLOYEE_PASSWORD") + ":"), "cell 0 3");
		contentPanel.add(this.rootPasswdField, "cell 1 3, growx");
		contentPanel.add(new JLabel(Main.getInstance().translate("EMPLOYEE_PASSWORD2") + ":"), "cell 2 3");
		contentPanel.add(this.rootPasswd2Field, "cell 3 3, growx");

		contentPanel.setBorder(Main.LINE_BORDER);

		// The content spans the three dialog columns above the button row.
		this.add(contentPanel, "cell 0 0 3 1, grow");

		this.add(new JButton(initAction), "cell 0 1");
		this.add(new JButton(closeAction), "cell 1 1");

		// Kept hidden until the worker reaches STARTED.
		busyLabel.setVisible(false);
		this.add(this.busyLabel, "cell 2 1, right");
	}

	public InitDialog(Window owner) {
		super(owner);

		// Application modality blocks input to the application's other windows while setup is
		// open.
		setModalityType(ModalityType.APPLICATION_MODAL);
		// The window is not closed directly; windowClosing below routes the request through
		// CloseAction, which ignores it while busy.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		Dimension dim = new Dimension(640, 320);
		// Centres the dialog on its owner; an owner at x 100 and 1040 wide puts the 640-wide
		// dialog at x 100 + (1040 - 640) / 2 = 300.
		this.setLocation(owner.getBounds().x + (owner.getSize().width - dim.width) / 2,
				owner.getBounds().y + (owner.getSize().height - dim.height) / 2);
		this.setSize(dim);

		KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// Escape triggers the same CloseAction anywhere in the focused dialog.
		this.getRootPane().registerKeyboardAction(this.closeAction, closeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

		this.setTitle(Main.getInstance().translate("INIT").substring(1));
		this.setIconImage(IconBundle.getSmallIcon(IconType.DB).getImage());

		initComponents();

		// defaults from the connection settings
		hostField.setText(Main.getInstance().getSetting("db.host", ""));
		dbNameField.setText(Main.getInstance().getSetting("db.name", ""));
		// Login and password are filled in only when auth.type is "db", which is also what an
		// unset setting gives.
		if (Main.getInstance().getSetting("auth.type", "db").equals("db")) {
			loginField.setText(Main.getInstance().getSetting("auth.user", ""));
			passwdField.setText(Main.getInstance().getSetting("auth.password", ""));
		}

		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing the window is routed through CloseAction.
				closeAction.actionPerformed(new ActionEvent(InitDialog.this, ActionEvent.ACTION_PERFORMED, null));
			}
		});
	}
}
