/*
 * Builds a modal settings window in which a tree of sections on the left chooses which card of a
 * CardLayout is shown on the right. The cards cover the connection configuration, the office
 * address, the per-user reminder sound, admin defaults, and editable dictionaries of formats,
 * currencies, provinces, countries, institution types and template types. The constructor loads
 * the local configuration and the stored company settings into the fields, then adds tree nodes
 * according to the session employee's privileges. Selecting a node starts a SwingWorker that
 * reloads that section's data, and every worker started here locks one shared busy layer while it
 * runs; save and close do nothing while it is locked. Some workers report to the dialog's own
 * propertyChange, which tells them apart by a toString tag, while others carry their own listener.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.BasicComparator;
import eu.valvalin.r2.core.model.Country;
import eu.valvalin.r2.core.model.Currency;
import eu.valvalin.r2.core.model.Employee;
import eu.valvalin.r2.core.model.Format;
import eu.valvalin.r2.core.model.InstitutionType;
import eu.valvalin.r2.core.model.Privilege;
import eu.valvalin.r2.core.model.Province;
import eu.valvalin.r2.core.model.Setting;
import eu.valvalin.r2.core.model.TemplateType;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.operation.OperationEvent;
import eu.valvalin.r2.core.operation.OperationListener;
import eu.valvalin.r2.core.operation.OperationState;
import eu.valvalin.r2.core.operation.OperationType;
import eu.valvalin.r2.core.view.document.LimitedPlainDocument;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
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
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.swingx.JXHeader;
import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;

/**
 * Also implements PropertyChangeListener, so tagged SwingWorkers can register the dialog itself
 * and have their results applied in propertyChange.
 */
public class SettingsDialog extends JDialog implements PropertyChangeListener {
	/**
	 * Tags returned by the toString of workers that report to propertyChange. Each DONE branch
	 * there compares the worker's tag against one of these values, so a worker and its branch must
	 * use the same constant.
	 */
	public static final String SAVE_WORKER = "saveWorker";
	public static final String SELECT_FORMAT_WORKER = "selectFormatWorker";
	public static final String DELETE_FORMAT_WORKER = "updateFormatWorker";
	public static final String SELECT_CURRENCY_WORKER = "selectCurrencyWorker";
	public static final String DELETE_CURRENCY_WORKER = "updateCurrencyWorker";
	public static final String SELECT_PROVINCE_WORKER = "selectProvinceWorker";
	public static final String DELETE_PROVINCE_WORKER = "updateProvinceWorker";
	public static final String SELECT_COUNTRY_WORKER = "selectCountryWorker";
	public static final String DELETE_COUNTRY_WORKER = "updateCountryWorker";
	/**
	 * Card key of the placeholder panel shown when the tree has no usable selection; unlike the
	 * section keys it is a fixed, untranslated string.
	 */
	public static final String EMPTY_PANEL = "emptyPanel";
	/**
	 * Translated section titles serve three roles at once: section names, CardLayout card keys,
	 * and the values the tree listener compares a selected section's name with to pick which data
	 * to load. A title, its card and its loader branch therefore all depend on the same translated
	 * string.
	 */
	public static final String SETTINGS_CONNECTION = Main.getInstance().translate("SETTINGS_CONNECTION");
	public static final String SETTINGS_CONNECTION_DESC = Main.getInstance().translate("SETTINGS_CONNECTION_DESC");
	public static final String SETTINGS_FORMAT = Main.getInstance().translate("SETTINGS_FORMAT");
	public static final String SETTINGS_FORMAT_DESC = Main.getInstance().translate("SETTINGS_FORMAT_DESC");
	public static final String SETTINGS_DICTIONARIES = Main.getInstance().translate("SETTINGS_DICTIONARIES");
	public static final String SETTINGS_DICTIONARIES_DESC = Main.getInstance().translate("SETTINGS_DICTIONARIES_DESC");
	public static final String SETTINGS_CURRENCIES = Main.getInstance().translate("SETTINGS_CURRENCIES");
	public static final String SETTINGS_CURRENCIES_DESC = Main.getInstance().translate("SETTINGS_CURRENCIES_DESC");
	public static final String SETTINGS_PROVINCIES = Main.getInstance().translate("SETTINGS_PROVINCIES");
	public static final String SETTINGS_PROVINCIES_DESC = Main.getInstance().translate("SETTINGS_PROVINCIES_DESC");
	public static final String SETTINGS_COUNTRIES = Main.getInstance().translate("SETTINGS_COUNTRIES");
	public static final String SETTINGS_COUNTRIES_DESC = Main.getInstance().translate("SETTINGS_COUNTRIES_DESC");
	public static final String SETTINGS_INSTITUTION_TYPES = Main.getInstance().translate("SETTINGS_INSTITUTION_TYPES");
	public static final String SETTINGS_INSTITUTION_TYPES_DESC = Main.getInstance().translate("SETTINGS_INSTITUTION_TYPES_DESC");
	public static final String SETTINGS_TEMPLATE_TYPES = Main.getInstance().translate("SETTINGS_TEMPLATE_TYPES");
	public static final String SETTINGS_TEMPLATE_TYPES_DESC = Main.getInstance().translate("SETTINGS_TEMPLATE_TYPES_DESC");
	public static final String SETTINGS_DEFAULTS = Main.getInstance().translate("SETTINGS_DEFAULTS");
	public static final String SETTINGS_DEFAULTS_DESC = Main.getInstance().translate("SETTINGS_DEFAULTS_DESC");
	public static final String SETTINGS_USER = Main.getInstance().translate("SETTINGS_USER");
	public static final String SETTINGS_USER_DESC = Main.getInstance().translate("SETTINGS_USER_DESC");
	public static final String SETTINGS_OFFICE = Main.getInstance().translate("SETTINGS_OFFICE");
	public static final String SETTINGS_OFFICE_DESC = Main.getInstance().translate("SETTINGS_OFFICE_DESC");

	/**
	 * Entry shown in the settings tree. The renderer takes its icon and shows its description as a
	 * tooltip, toString supplies the node text, and the name is the key matched against the
	 * SETTINGS_ constants both for loading and for card switching.
	 */
	private class Section {
		private Icon icon = null;
		private String id = null;
		private String name = null;
		private String description = null;
		private SettingsDialog.Section parent = null;
		/**
		 * Stays null for leaf sections; the tree-building loop in the constructor checks for null
		 * before adding child nodes under a section.
		 */
		private List<SettingsDialog.Section> children = null;

		public Icon getIcon() {
			return this.icon;
		}

		public void setIcon(final Icon icon) {
			this.icon = icon;
		}

		public String getName() {
			return this.name;
		}

		public void setName(final String name) {
			this.name = name;
		}

		public String getDescription() {
			return this.description;
		}

		public void setDescription(final String description) {
			this.description = description;
		}

		public SettingsDialog.Section getParent() {
			return this.parent;
		}

		public void setParent(final SettingsDialog.Section parent) {
			this.parent = parent;
		}

		public List<SettingsDialog.Section> getChildren() {
			return this.children;
		}

		public void setChildren(final List<SettingsDialog.Section> children) {
			this.children = children;
		}

		public Section(final Icon icon, final String name, final String description) {
			setIcon(icon);
			setName(name);
			setDescription(description);
		}

		/**
		 * DefaultMutableTreeNode and the default tree renderer display the user object's toString,
		 * so the section name becomes the visible node label.
		 */
		@Override
		public String toString() {
			return getName();
		}
	}

	/**
	 * File filter that limits the reminder-sound chooser to WAV files while still listing
	 * directories.
	 */
	public class WavFileFilter extends FileFilter {
		@Override
		public boolean accept(final File f) {
			// Directories pass the filter so the user can move through folders inside the chooser.
			if (f.isDirectory()) {
				return true;
			}
			String ext = null;
			final String s = f.getName();
			// The extension is taken after the last dot, and only when that dot is neither the
			// first nor the last character. For example, alarm.WAV gives wav and is accepted,
			// while .wav (dot at index 0) and alarm. (dot at the end) leave ext null and are
			// rejected. toLowerCase makes the match case-insensitive.
			final int i = s.lastIndexOf('.');
			if (i > 0 && i < s.length() - 1) {
				ext = s.substring(i + 1).toLowerCase();
			}
			return ext != null && ext.equals("wav");
		}

		@Override
		public String getDescription() {
			return Main.getInstance().translate("FILE_WAV");
		}
	}

	private static Log log = LogFactory.getLog(SettingsDialog.class);
	/**
	 * Layer UI laid over the whole dialog body. Its locked flag is the single busy indicator:
	 * workers set and clear it, and SaveAction and CloseAction read it before acting. It is
	 * created in initComponents, so no action may run before that call.
	 */
	private BusyPainterUI busyUI = null;
	/**
	 * The layout and its panel are both assigned in initComponents; the tree listener switches
	 * cards with section names as keys.
	 */
	private CardLayout contentLayout = null;
	private JPanel contentPanel = null;
	/**
	 * Invisible root node. The constructor appends each top-level section node under it and hides
	 * the root afterwards.
	 */
	private DefaultMutableTreeNode settingsTreeRoot = new DefaultMutableTreeNode();
	private DefaultTreeModel settingsTreeModel = new DefaultTreeModel(this.settingsTreeRoot);
	private JTree settingsTree = new JTree(this.settingsTreeModel);
	/**
	 * Top-level sections in tree order. The constructor fills this list according to the session
	 * employee's privileges and then turns it into tree nodes.
	 */
	private List<Section> sections = new ArrayList<SettingsDialog.Section>();
	/**
	 * Index 0 means database authentication and index 1 server authentication. SaveAction writes
	 * db or server to auth.type from this index, and the combo listener shows the login and both
	 * password rows only for index 0.
	 */
	private JComboBox authTypeCombo = new JComboBox();
	private JTextField dbHostField = new JTextField();
	private JTextField dbNameField = new JTextField();
	/**
	 * The auth user, password and confirmation rows, tip labels included, are fields so that the
	 * combo listener and the constructor can hide and show all nine components together.
	 */
	private JLabel authUserLabel = new JLabel("Login połączeniowy:");
	private JTextField authUserField = new JTextField();
	private JLabel authUserTipLabel = ViewUtilities.createHelpLabel("SERVER_LOGIN_TIP");
	private JLabel authPasswdLabel = new JLabel("Hasło połączeniowe:");
	private JPasswordField authPasswdField = new JPasswordField();
	private JLabel authPasswdTipLabel = ViewUtilities.createHelpLabel("SERVER_PASSWD_TIP");
	private JLabel authPasswd2Label = new JLabel(Main.getInstance().translate("SERVER_PASSWD2") + ":");
	private JPasswordField authPasswd2Field = new JPasswordField();
	private JLabel authPasswd2TipLabel = ViewUtilities.createHelpLabel("SERVER_PASSWD2_TIP");
	private JTextField dbUserField = new JTextField();
	private JPasswordField dbPasswdField = new JPasswordField();
	private JCheckBox dbSslCheck = new JCheckBox(Main.getInstance().translate("SSL"));
	private JTextField companyNameField = new JTextField();
	private JTextField companyNipField = new JTextField();
	private JTextField companyStreetField = new JTextField();
	private JTextField companyNumberField = new JTextField();
	private JTextField companyZipField = new JTextField();
	private JTextField companyCityField = new JTextField();
	/**
	 * Controls whether the four correspondence fields are editable and whether their text is
	 * saved; when it is cleared, SaveAction stores empty strings for them.
	 */
	private JCheckBox correspondenceAddress = new JCheckBox(Main.getInstance().translate("ENTER_CORRESPONDENCE_ADDRESS"));
	private JTextField correspondenceStreetField = new JTextField();
	private JTextField correspondenceNumberField = new JTextField();
	private JTextField correspondenceZipField = new JTextField();
	private JTextField correspondenceCityField = new JTextField();
	private JTextField hostField = new JTextField();
	private JTextField nameField = new JTextField();
	private JPasswordField loginField = new JPasswordField();
	private JPasswordField passwordField = new JPasswordField();
	private JCheckBox soundCheck = new JCheckBox(Main.getInstance().translate("SETTINGS_REMINDER_SOUND_PLAY"));
	/**
	 * Holds the absolute path picked through SelectSoundAction. initUserPanel makes it
	 * non-editable, so besides loading the stored setting the chooser is the only way to change
	 * it.
	 */
	private JTextField soundField = new JTextField();
	private JComboBox templateTypeCombo = new JComboBox();
	private JComboBox institutionTypeCombo = new JComboBox();
	private JComboBox formatCombo = new JComboBox();
	private JComboBox currencyCombo = new JComboBox();
	private JComboBox countryCombo = new JComboBox();
	private JComboBox provinceCombo = new JComboBox();
	/**
	 * Limited to 50 characters by LimitedPlainDocument and sized to 30 columns; its trimmed text
	 * is saved as the default city.
	 */
	private JTextField cityField = new JTextField(new LimitedPlainDocument(50), null, 30);
	/**
	 * Each table model and table stays null until the matching init…Panel method runs inside
	 * initComponents; actions and workers reach them only after that.
	 */
	private ModelTableModel<Format> formatTableModel = null;
	private JXTable formatTable = null;
	private ModelTableModel<Currency> currencyTableModel = null;
	private JXTable currencyTable = null;
	private ModelTableModel<Province> provinceTableModel = null;
	private JXTable provinceTable = null;
	private ModelTableModel<Country> countryTableModel = null;
	private JXTable countryTable = null;
	private ModelTableModel<InstitutionType> institutionTypeTableModel = null;
	private JXTable institutionTypeTable = null;
	private ModelTableModel<TemplateType> templateTypeTableModel = null;
	private JXTable templateTypeTable = null;
	/**
	 * Employee of the current session, or null when there is none; in that case SaveAction saves
	 * only the connection configuration.
	 */
	private Employee user = null;
	/**
	 * Company settings loaded by prefix in the constructor. SaveAction overwrites their keys from
	 * the office fields and passes the whole map to Setting.saveFromMap.
	 */
	private Map<String, String> settings = null;

	/**
	 * Checks the password confirmation, then saves configuration and settings in a SwingWorker and
	 * closes the dialog when the worker completes without error.
	 */
	class SaveAction extends MnemonicAction {
		public SaveAction(final String text, final ImageIcon icon, final String desc, final KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// Ignores repeated triggers, such as a second Enter press, while a save or load is
			// still running.
			if (SettingsDialog.this.busyUI.isLocked()) return;
			// Only database authentication shows password fields, so only then must the two
			// entries match. For example, abc and abd show an error and nothing is saved.
			if (SettingsDialog.this.authTypeCombo.getSelectedIndex() == 0) {
				final String authPasswd = new String(SettingsDialog.this.authPasswdField.getPassword());
				final String authPasswd2 = new String(SettingsDialog.this.authPasswd2Field.getPassword());
				if (!authPasswd.equals(authPasswd2)) {
					JOptionPane.showMessageDialog(
							SettingsDialog.this,
							Main.getInstance().translate("AUTH_PASSWDS_NOT_EQUAL"),
							Main.getInstance().translate("ERROR_TITLE"),
							JOptionPane.ERROR_MESSAGE
							);
					return;
				}
			}
			// Steps run in order, and an exception at any step stops the rest, so a failed
			// configuration write also skips the user, default and company settings.
			final SwingWorker saveWorker = new SwingWorker<Void, Void>() {
				@Override
				protected Void doInBackground() throws Exception {
					final Properties settings = new Properties();
					// In server mode the stored auth user and password are replaced with empty
					// strings.
					final String authType = (SettingsDialog.this.authTypeCombo.getSelectedIndex() == 0) ? "db" : "server";
					settings.setProperty("auth.type", authType);
					if (authType.equals("db")) {
						settings.setProperty("auth.user", SettingsDialog.this.authUserField.getText());
						settings.setProperty("auth.password", new String(SettingsDialog.this.authPasswdField.getPassword()));
					}
					else {
						settings.setProperty("auth.user", "");
						settings.setProperty("auth.password", "");
					}
					// Host, name and user are trimmed, but passwords are kept exactly as typed, so
					// leading or trailing spaces in a password are preserved.
					settings.setProperty("db.name", SettingsDialog.this.dbNameField.getText().trim());
					settings.setProperty("db.host", SettingsDialog.this.dbHostField.getText().trim());
					settings.setProperty("db.user", SettingsDialog.this.dbUserField.getText().trim());
					settings.setProperty("db.password", new String(SettingsDialog.this.dbPasswdField.getPassword()));
					settings.setProperty("db.ssl", SettingsDialog.this.dbSslCheck.isSelected() ? "true" : "false");
					// A false return from saveConfig becomes a ModelException whose message is a
					// translation key; the listener below translates that key for the error
					// dialog.
					if (!Main.getInstance().saveConfig(settings)) {
						throw new ModelException("CONFIG_SAVE_MSG");
					}
					// Without a session employee, only the connection configuration is saved and
					// the user, default and company settings are skipped.
					if (SettingsDialog.this.user == null) {
						return null;
					}
					// Reminder preferences are stored as strings: the checkbox as true or false,
					// and the sound path trimmed.
					final Map<String, String> userSettings = new HashMap<String, String>();
					userSettings.put("app.setting.user.reminder.sound.play", String.valueOf(SettingsDialog.this.soundCheck.isSelected()));
					userSettings.put("app.setting.user.reminder.sound.file", SettingsDialog.this.soundField.getText().trim());
					SettingsDialog.this.user.storeSettings(userSettings, false);
					// Defaults are written only for employees with ADMIN_MANAGE, the same
					// privilege that makes the constructor add the defaults section to the tree.
					if (SettingsDialog.this.user.hasPrivilege(Privilege.ADMIN_MANAGE)) {
						final Map<String, String> defaults = new HashMap<String, String>();
						// A null selection, which is the none entry at index 0 of each combo, is
						// stored as an empty string. Other entries are stored by toString, except
						// the format, which is stored by getFormat. The defaults loader matches
						// these same values back to restore each selection.
						defaults.put("app.setting.default.templateType", ((SettingsDialog.this.templateTypeCombo.getSelectedItem() == null) ? "" : SettingsDialog.this.templateTypeCombo.getSelectedItem().toString()));
						defaults.put("app.setting.default.institutionType", ((SettingsDialog.this.institutionTypeCombo.getSelectedItem() == null) ? "" : SettingsDialog.this.institutionTypeCombo.getSelectedItem().toString()));
						defaults.put("app.setting.default.format", ((SettingsDialog.this.formatCombo.getSelectedItem() == null) ? "" : ((Format) SettingsDialog.this.formatCombo.getSelectedItem()).getFormat()));
						defaults.put("app.setting.default.currency", ((SettingsDialog.this.currencyCombo.getSelectedItem() == null) ? "" : SettingsDialog.this.currencyCombo.getSelectedItem().toString()));
						defaults.put("app.setting.default.country", ((SettingsDialog.this.countryCombo.getSelectedItem() == null) ? "" : SettingsDialog.this.countryCombo.getSelectedItem().toString()));
						defaults.put("app.setting.default.province", ((SettingsDialog.this.provinceCombo.getSelectedItem() == null) ? "" : SettingsDialog.this.provinceCombo.getSelectedItem().toString()));
						defaults.put("app.setting.default.city", SettingsDialog.this.cityField.getText().trim());
						SettingsDialog.this.user.storeSettings(defaults, true);
					}
					// Company fields are put untrimmed into the map loaded in the constructor,
					// replacing the loaded values.
					SettingsDialog.this.settings.put("app.setting.company.name", SettingsDialog.this.companyNameField.getText());
					SettingsDialog.this.settings.put("app.setting.company.nip", SettingsDialog.this.companyNipField.getText());
					SettingsDialog.this.settings.put("app.setting.company.street", SettingsDialog.this.companyStreetField.getText());
					SettingsDialog.this.settings.put("app.setting.company.number", SettingsDialog.this.companyNumberField.getText());
					SettingsDialog.this.settings.put("app.setting.company.zip", SettingsDialog.this.companyZipField.getText());
					SettingsDialog.this.settings.put("app.setting.company.city", SettingsDialog.this.companyCityField.getText());
					SettingsDialog.this.settings.put("app.setting.company.correspondence.has", SettingsDialog.this.correspondenceAddress.isSelected() ? "true" : "false");
					// When the correspondence checkbox is cleared, all four correspondence values
					// are saved empty, whatever the disabled fields still show.
					SettingsDialog.this.settings.put("app.setting.company.correspondence.street", SettingsDialog.this.correspondenceAddress.isSelected() ? SettingsDialog.this.correspondenceStreetField.getText() : "");
					SettingsDialog.this.settings.put("app.setting.company.correspondence.number", SettingsDialog.this.correspondenceAddress.isSelected() ? SettingsDialog.this.correspondenceNumberField.getText() : "");
					SettingsDialog.this.settings.put("app.setting.company.correspondence.zip", SettingsDialog.this.correspondenceAddress.isSelected() ? SettingsDialog.this.correspondenceZipField.getText() : "");
					SettingsDialog.this.settings.put("app.setting.company.correspondence.city", SettingsDialog.this.correspondenceAddress.isSelected() ? SettingsDialog.this.correspondenceCityField.getText() : "");
					// Writes the merged company map back; the second argument is null, as in the
					// constructor's load.
					Setting.saveFromMap(SettingsDialog.this.settings, null);
					return null;
				}
			};
			// Drives the busy lock for the save and reacts to completion; it removes itself once
			// the worker is done.
			saveWorker.addPropertyChangeListener(new PropertyChangeListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void propertyChange(final PropertyChangeEvent evt) {
					// SwingWorker also fires progress changes; only the state property is handled
					// here.
					if (evt.getPropertyName().equals("state")) {
						final SwingWorker<Void, Void> worker = (SwingWorker<Void, Void>) evt.getSource();
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							SettingsDialog.this.busyUI.setLocked(true);
						} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							// The lock is cleared before closing because CloseAction disposes the
							// dialog only when the layer is unlocked.
							SettingsDialog.this.busyUI.setLocked(false);
							try {
								// get rethrows any exception from doInBackground wrapped in an
								// ExecutionException, so reaching the next line means the whole
								// save succeeded.
								worker.get();
								SettingsDialog.this.closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
							} catch (final ExecutionException ex) {
								// A ModelException carries a translation key as its message. The
								// key UNKNOWN_MSG marks an unexpected error, whose cause message
								// is appended after a colon and line break. Any other cause shows
								// UNKNOWN_MSG with the wrapper's own message. The dialog stays
								// open so the values can be corrected and saved again.
								SettingsDialog.this.busyUI.setLocked(false);
								String msg = null;
								if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
									final ModelException me = (ModelException) ex.getCause();
									if (me.getMessage().equals("UNKNOWN_MSG")) {
										msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
									} else {
										msg = Main.getInstance().translate(me.getMessage());
									}
								} else {
									msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
								}
								JOptionPane.showMessageDialog(SettingsDialog.this, msg, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
							} catch (final Exception ex) {
								// Other exceptions from get, such as an interruption, go to the
								// application's general exception display.
								Main.getInstance().showException(SettingsDialog.this, ex);
							}
							// The listener detaches itself once DONE has been handled.
							worker.removePropertyChangeListener(this);
						}
					}
				}
			});
			// Locking before execute makes isLocked true at once, because the STARTED notification
			// arrives later on the event thread. A second trigger in that gap is therefore ignored
			// by the check at the top of this method.
			SettingsDialog.this.busyUI.setLocked(true);
			saveWorker.execute();
		}
	}

	/**
	 * Disposes the dialog unless the busy layer is locked. Escape, the Close button, the window
	 * close button and a successful save all route through this action.
	 */
	class CloseAction extends MnemonicAction {
		public CloseAction(final String text, final ImageIcon icon, final String desc, final KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// While a worker holds the lock, the close request does nothing.
			if (!SettingsDialog.this.busyUI.isLocked()) {
				SettingsDialog.this.dispose();
			}
		}
	}
	/**
	 * Action instances are shared by the buttons and the key bindings, so enabling or disabling an
	 * action updates every button built from it.
	 */
	SaveAction saveAction = new SaveAction(Main.getInstance().translate("SAVE"), IconBundle.getSmallIcon(IconType.SAVE), Main.getInstance().translate("SAVE_DESC"), null);
	CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"), IconBundle.getSmallIcon(IconType.CLOSE), Main.getInstance().translate("CLOSE_DESC"), null);

	/**
	 * Opens a file chooser limited to WAV files and puts the chosen file's absolute path into
	 * soundField.
	 */
	class SelectSoundAction extends MnemonicAction {
		public SelectSoundAction(final String text, final ImageIcon icon, final String desc, final KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final JFileChooser chooser = new JFileChooser();
			// Removing the accept-all filter leaves WavFileFilter as the only filter offered.
			chooser.setAcceptAllFileFilterUsed(false);
			chooser.addChoosableFileFilter(new SettingsDialog.WavFileFilter());
			final int result = chooser.showOpenDialog(SettingsDialog.this);
			// Cancelling or closing the chooser leaves the current path unchanged.
			if (result == JFileChooser.APPROVE_OPTION) {
				SettingsDialog.this.soundField.setText(chooser.getSelectedFile().getAbsolutePath());
			}
		}
	}
	/**
	 * The empty text leaves the button with just its icon.
	 */
	SelectSoundAction selectSoundAction = new SelectSoundAction("", IconBundle.getSmallIcon(IconType.SELECT), Main.getInstance().translate("SETTINGS_REMINDER_SOUND_FILE_DESC"), null);

	/**
	 * Opens an empty FormatDialog owned by this dialog.
	 */
	class AddFormatAction extends MnemonicAction {
		public AddFormatAction(final String text, final ImageIcon icon, final String desc, final KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final FormatDialog formatDialog = new FormatDialog(SettingsDialog.this);
			formatDialog.setVisible(true);
		}
	}

	/**
	 * Edits the format in the selected row. The view row is converted to a model index because the
	 * JXTable can be sorted, so view and model order may differ. The selection listener enables
	 * this action only when exactly one row is selected.
	 */
	class EditFormatAction extends MnemonicAction {
		public EditFormatAction(final String text, final ImageIcon icon, final String desc, final KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final FormatDialog formatDialog = new FormatDialog(SettingsDialog.this);
			// getSelectedRow gives the first selected view row, which is the only one when the
			// action is enabled.
			formatDialog.setFormat(SettingsDialog.this.formatTableModel.getModel(SettingsDialog.this.formatTable.convertRowIndexToModel(SettingsDialog.this.formatTable.getSelectedRow())));
			formatDialog.setVisible(true);
		}
	}

	/**
	 * Deletes every selected format in one call; propertyChange removes the rows once the worker
	 * reports DONE.
	 */
	class DeleteFormatAction extends MnemonicAction {
		public DeleteFormatAction(final String text, final ImageIcon icon, final String desc, final KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final SwingWorker deleteWorker = new SwingWorker<Void, Void>() {
				@Override
				protected Void doInBackground() throws Exception {
					// Selected view rows are mapped to model rows before each Format is looked up,
					// so sorting does not change which records are deleted.
					final int[] rows = SettingsDialog.this.formatTable.getSelectedRows();
					final Format[] formats = new Format[rows.length];
					for (int i = 0; i < rows.length; i++) {
						formats[i] = SettingsDialog.this.formatTableModel.getModel(SettingsDialog.this.formatTable.convertRowIndexToModel(rows[i]));
					}
					Format.delete(formats);
					return null;
				}

				// The tag routes this worker's STARTED and DONE events in propertyChange, which
				// locks the busy layer and afterwards removes the selected rows from the table.
				@Override
				public String toString() {
					return SettingsDialog.DELETE_FORMAT_WORKER;
				}
			};
			// Registering the dialog itself hands both the lock and the result handling to
			// propertyChange.
			deleteWorker.addPropertyChangeListener(SettingsDialog.this);
			deleteWorker.execute();
		}
	}
	AddFormatAction addFormatAction = new AddFormatAction(Main.getInstance().translate("FORMAT_ADD"), IconBundle.getSmallIcon(IconType.ADD), Main.getInstance().translate("FORMAT_ADD_DESC"), null);
	EditFormatAction editFormatAction = new EditFormatAction(Main.getInstance().translate("FORMAT_EDIT"), IconBundle.getSmallIcon(IconType.EDIT), Main.getInstance().translate("FORMAT_EDIT_DESC"), null);
	DeleteFormatAction deleteFormatAction = new DeleteFormatAction(Main.getInstance().translate("FORMAT_DELETE"), IconBundle.getSmallIcon(IconType.DEL), Main.getInstance().translate("FORMAT_DELETE_DESC"), null);

	/**
	 * Opens an empty CurrencyDialog owned by this dialog.
	 */
	class AddCurrencyAction extends MnemonicAction {
		public AddCurrencyAction(final String text, final ImageIcon icon, final String desc, final KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final CurrencyDialog currencyDialog = new CurrencyDialog(SettingsDialog.this);
			currencyDialog.setVisible(true);
		}
	}

	/**
	 * Edits the single selected currency, converting its view row to a model index as the format
	 * edit does.
	 */
	class EditCurrencyAction extends MnemonicAction {
		public EditCurrencyAction(final String text, final ImageIcon icon, final String desc, final KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final CurrencyDialog currencyDialog = new CurrencyDialog(SettingsDialog.this);
			currencyDialog.setCurrency(SettingsDialog.this.currencyTableModel.getModel(SettingsDialog.this.currencyTable.convertRowIndexToModel(SettingsDialog.this.currencyTable.getSelectedRow())));
			currencyDialog.setVisible(true);
		}
	}

	/**
	 * Deletes all selected currencies through one Currency.delete call; propertyChange removes the
	 * rows when the worker tagged DELETE_CURRENCY_WORKER finishes.
	 */
	class DeleteCurrencyAction extends MnemonicAction {
		public DeleteCurrencyAction(final String text, final ImageIcon icon, final String desc, final KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final SwingWorker deleteWorker = new SwingWorker<Void, Void>() {
				@Override
				protected Void doInBackground() throws Exception {
					// View rows are converted before lookup so a sorted table still deletes the
					// records the user selected.
					final int[] rows = SettingsDialog.this.currencyTable.getSelectedRows();
					final Currency[] currencies = new Currency[rows.length];
					for (int i = 0; i < rows.length; i++) {
						currencies[i] = SettingsDialog.this.currencyTableModel.getModel(SettingsDialog.this.currencyTable.convertRowIndexToModel(rows[i]));
					}
					Currency.delete(currencies);
					return null;
				}

				@Override
				public String toString() {
					return SettingsDialog.DELETE_CURRENCY_WORKER;
				}
			};
			deleteWorker.addPropertyChangeListener(SettingsDialog.this);
			deleteWorker.execute();
		}
	}
	AddCurrencyAction addCurrencyAction = new AddCurrencyAction(Main.getInstance().translate("CURRENCY_ADD"), IconBundle.getSmallIcon(IconType.ADD), Main.getInstance().translate("CURRENCY_ADD_DESC"), null);
	EditCurrencyAction editCurrencyAction = new EditCurrencyAction(Main.getInstance().translate("CURRENCY_EDIT"), IconBundle.getSmallIcon(IconType.EDIT), Main.getInstance().translate("CURRENCY_EDIT_DESC"), null);
	DeleteCurrencyAction deleteCurrencyAction = new DeleteCurrencyAction(Main.getInstance().translate("CURRENCY_DELETE"), IconBundle.getSmallIcon(IconType.DEL), Main.getInstance().translate("CURRENCY_DELETE_DESC"), null);

	/**
	 * Opens an empty ProvinceDialog owned by this dialog.
	 */
	class AddProvinceAction extends MnemonicAction {
		public AddProvinceAction(final String text, final ImageIcon icon, final String desc, final KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final ProvinceDialog provinceDialog = new ProvinceDialog(SettingsDialog.this);
			provinceDialog.setVisible(true);
		}
	}

	/**
	 * Edits the single selected province; the view row is converted to a model index first.
	 */
	class EditProvinceAction extends MnemonicAction {
		public EditProvinceAction(final String text, final ImageIcon icon, final String desc, final KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final ProvinceDialog provinceDialog = new ProvinceDialog(SettingsDialog.this);
			provinceDialog.setProvince(SettingsDialog.this.provinceTableModel.getModel(SettingsDialog.this.provinceTable.convertRowIndexToModel(SettingsDialog.this.provinceTable.getSelectedRow())));
			provinceDialog.setVisible(true);
		}
	}

	/**
	 * Deletes all selected provinces in one Province.delete call and leaves the table update to
	 * the DELETE_PROVINCE_WORKER branch of propertyChange.
	 */
	class DeleteProvinceAction extends MnemonicAction {
		public DeleteProvinceAction(final String text, final ImageIcon icon, final String desc, final KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final SwingWorker deleteWorker = new SwingWorker<Void, Void>() {
				@Override
				protected Void doInBackground() throws Exception {
					final int[] rows = SettingsDialog.this.provinceTable.getSelectedRows();
					final Province[] provincies = new Province[rows.length];
					for (int i = 0; i < rows.length; i++) {
						provincies[i] = SettingsDialog.this.provinceTableModel.getModel(SettingsDialog.this.provinceTable.convertRowIndexToModel(rows[i]));
					}
					Province.delete(provincies);
					return null;
				}

				@Override
				public String toString() {
					return SettingsDialog.DELETE_PROVINCE_WORKER;
				}
			};
			deleteWorker.addPropertyChangeListener(SettingsDialog.this);
			deleteWorker.execute();
		}
	}
	AddProvinceAction addProvinceAction = new AddProvinceAction(Main.getInstance().translate("PROVINCE_ADD"), IconBundle.getSmallIcon(IconType.ADD), Main.getInstance().translate("PROVINCE_ADD_DESC"), null);
	EditProvinceAction editProvinceAction = new EditProvinceAction(Main.getInstance().translate("PROVINCE_EDIT"), IconBundle.getSmallIcon(IconType.EDIT), Main.getInstance().translate("PROVINCE_EDIT_DESC"), null);
	DeleteProvinceAction deleteProvinceAction = new DeleteProvinceAction(Main.getInstance().translate("PROVINCE_DELETE"), IconBundle.getSmallIcon(IconType.DEL), Main.getInstance().translate("PROVINCE_DELETE_DESC"), null);

	/**
	 * Opens an empty CountryDialog owned by this dialog.
	 */
	class AddCountryAction extends MnemonicAction {
		public AddCountryAction(final String text, final ImageIcon icon, final String desc, final KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final CountryDialog countryDialog = new CountryDialog(SettingsDialog.this);
			countryDialog.setVisible(true);
		}
	}

	/**
	 * Edits the single selected country, with the view row converted to a model index.
	 */
	class EditCountryAction extends MnemonicAction {
		public EditCountryAction(final String text, final ImageIcon icon, final String desc, final KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final CountryDialog countryDialog = new CountryDialog(SettingsDialog.this);
			countryDialog.setCountry(SettingsDialog.this.countryTableModel.getModel(SettingsDialog.this.countryTable.convertRowIndexToModel(SettingsDialog.this.countryTable.getSelectedRow())));
			countryDialog.setVisible(true);
		}
	}

	/**
	 * Deletes all selected countries in one Country.delete call; the DELETE_COUNTRY_WORKER branch
	 * of propertyChange removes the rows afterwards.
	 */
	class DeleteCountryAction extends MnemonicAction {
		public DeleteCountryAction(final String text, final ImageIcon icon, final String desc, final KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final SwingWorker deleteWorker = new SwingWorker<Void, Void>() {
				@Override
				protected Void doInBackground() throws Exception {
					final int[] rows = SettingsDialog.this.countryTable.getSelectedRows();
					final Country[] countries = new Country[rows.length];
					for (int i = 0; i < rows.length; i++) {
						countries[i] = SettingsDialog.this.countryTableModel.getModel(SettingsDialog.this.countryTable.convertRowIndexToModel(rows[i]));
					}
					Country.delete(countries);
					return null;
				}

				@Override
				public String toString() {
					return SettingsDialog.DELETE_COUNTRY_WORKER;
				}
			};
			deleteWorker.addPropertyChangeListener(SettingsDialog.this);
			deleteWorker.execute();
		}
	}
	AddCountryAction addCountryAction = new AddCountryAction(Main.getInstance().translate("COUNTRY_ADD"), IconBundle.getSmallIcon(IconType.ADD), Main.getInstance().translate("COUNTRY_ADD_DESC"), null);
	EditCountryAction editCountryAction = new EditCountryAction(Main.getInstance().translate("COUNTRY_EDIT"), IconBundle.getSmallIcon(IconType.EDIT), Main.getInstance().translate("COUNTRY_EDIT_DESC"), null);
	DeleteCountryAction deleteCountryAction = new DeleteCountryAction(Main.getInstance().translate("COUNTRY_DELETE"), IconBundle.getSmallIcon(IconType.DEL), Main.getInstance().translate("COUNTRY_DELETE_DESC"), null);

	/**
	 * Opens an InstitutionTypeDialog, and when the dialog reports a finished insert, appends the
	 * returned institution type to the table so the list updates without a reload.
	 */
	class InstitutionTypeAddAction extends MnemonicAction {
		public InstitutionTypeAddAction(final String text, final ImageIcon icon, final String desc, final KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final InstitutionTypeDialog itd = new InstitutionTypeDialog(SettingsDialog.this);
			itd.addOperationListener(new OperationListener() {
				@Override
				public void operationExecuted(final OperationEvent evt) {
					// Only DONE insert events are handled; other states and operation types are
					// ignored.
					if (evt.getState().equals(OperationState.DONE) && evt.getType().equals(OperationType.INSERT)) {
						SettingsDialog.this.institutionTypeTableModel.addRow((InstitutionType) evt.getResult());
					}
				}
			});
			itd.setVisible(true);
		}
	}

	/**
	 * Opens InstitutionTypeDialog for the selected row, converted from view to model index; edit
	 * is enabled only when exactly one row is selected.
	 */
	class InstitutionTypeEditAction extends MnemonicAction {
		public InstitutionTypeEditAction(final String text, final ImageIcon icon, final String desc, final KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final InstitutionTypeDialog itd = new InstitutionTypeDialog(SettingsDialog.this);
			itd.setInstitutionType(SettingsDialog.this.institutionTypeTableModel.getModel(SettingsDialog.this.institutionTypeTable.convertRowIndexToModel(SettingsDialog.this.institutionTypeTable.getSelectedRow())));
			itd.setVisible(true);
		}
	}

	/**
	 * Asks for confirmation, then deletes the single selected institution type in a SwingWorker
	 * and removes it from the table once the worker is done.
	 */
	class InstitutionTypeDeleteAction extends MnemonicAction {
		public InstitutionTypeDeleteAction(final String text, final ImageIcon icon, final String desc, final KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final String yes = Main.getInstance().translate("YES");
			final String no = Main.getInstance().translate("NO");
			// With custom options, showOptionDialog returns the index of the chosen button. Yes is
			// index 0, equal to YES_OPTION; no is 1; closing the prompt gives CLOSED_OPTION, which
			// is -1. No is passed as the initial value.
			final int result = JOptionPane.showOptionDialog(
					SettingsDialog.this,
					Main.getInstance().translate("DELETE_QUESTION"),
					Main.getInstance().translate("QUESTION_TITLE"),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null,
					new Object[] {yes, no},
					no
					);
			// Any answer other than yes, including closing the prompt, cancels the delete.
			if (result != JOptionPane.YES_OPTION) return;
			final SwingWorker<InstitutionType, Void> deleteWorker = new SwingWorker<InstitutionType, Void>() {
				@Override
				protected InstitutionType doInBackground() throws Exception {
					// The selected row is read when the worker runs, and the same object is
					// returned, so the DONE handler can remove it by reference rather than by
					// index.
					final InstitutionType it = SettingsDialog.this.institutionTypeTableModel.getModel(SettingsDialog.this.institutionTypeTable.convertRowIndexToModel(SettingsDialog.this.institutionTypeTable.getSelectedRow()));
					it.delete();
					return it;
				}
			};
			deleteWorker.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(final PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals("state")) {
						final SwingWorker<InstitutionType, Void> worker = (SwingWorker<InstitutionType, Void>) evt.getSource();
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)){
							SettingsDialog.this.busyUI.setLocked(true);
						} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							// The lock is released first, so the error dialog below is shown with
							// the layer unlocked.
							SettingsDialog.this.busyUI.setLocked(false);
							try {
								final InstitutionType it = worker.get();
								// removeRow receives the deleted object itself rather than a row
								// index.
								SettingsDialog.this.institutionTypeTableModel.removeRow(it);
							} catch (final Exception ex) {
								// A ModelException's message is a translation key; for UNKNOWN_MSG
								// the cause's message is appended. Other exceptions show
								// UNKNOWN_MSG with their own message.
								String msg = null;
								if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
									final ModelException me = (ModelException) ex.getCause();
									if (me.getMessage().equals("UNKNOWN_MSG")) {
										msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
									} else {
										msg = Main.getInstance().translate(me.getMessage());
									}
								} else {
									msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
								}
								JOptionPane.showMessageDialog(SettingsDialog.this, msg, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
							} finally {
								// finally detaches the listener after both success and failure.
								worker.removePropertyChangeListener(this);
							}
						}
					}
				}
			});
			deleteWorker.execute();
		}
	}
	InstitutionTypeAddAction institutionTypeAddAction = new InstitutionTypeAddAction(Main.getInstance().translate("ADD"), IconBundle.getSmallIcon(IconType.ADD), Main.getInstance().translate("INSTITUTION_TYPE_ADD_DESC"), null);
	InstitutionTypeEditAction institutionTypeEditAction = new InstitutionTypeEditAction(Main.getInstance().translate("EDIT"), IconBundle.getSmallIcon(IconType.EDIT), Main.getInstance().translate("INSTITUTION_TYPE_EDIT_DESC"), null);
	InstitutionTypeDeleteAction institutionTypeDeleteAction = new InstitutionTypeDeleteAction(Main.getInstance().translate("DELETE"), IconBundle.getSmallIcon(IconType.DEL), Main.getInstance().translate("INSTITUTION_TYPE_DELETE_DESC"), null);

	/**
	 * Opens TemplateTypeDialog, and a finished insert reported by it is appended to the template
	 * type table.
	 */
	class TemplateTypeAddAction extends MnemonicAction {
		public TemplateTypeAddAction(final String text, final ImageIcon icon, final String desc, final KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final TemplateTypeDialog ttd = new TemplateTypeDialog(SettingsDialog.this);
			ttd.addOperationListener(new OperationListener() {
				@Override
				public void operationExecuted(final OperationEvent evt) {
					if (evt.getState().equals(OperationState.DONE) && evt.getType().equals(OperationType.INSERT)) {
						SettingsDialog.this.templateTypeTableModel.addRow((TemplateType) evt.getResult());
					}
				}
			});
			ttd.setVisible(true);
		}
	}

	/**
	 * Opens TemplateTypeDialog for the single selected template type, converting its view row to a
	 * model index.
	 */
	class TemplateTypeEditAction extends MnemonicAction {
		public TemplateTypeEditAction(final String text, final ImageIcon icon, final String desc, final KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final TemplateTypeDialog ttd = new TemplateTypeDialog(SettingsDialog.this);
			ttd.setTemplateType(SettingsDialog.this.templateTypeTableModel.getModel(SettingsDialog.this.templateTypeTable.convertRowIndexToModel(SettingsDialog.this.templateTypeTable.getSelectedRow())));
			ttd.setVisible(true);
		}
	}

	/**
	 * Asks for confirmation, then deletes the selected template type in a SwingWorker and removes
	 * the returned object from the table.
	 */
	class TemplateTypeDeleteAction extends MnemonicAction {
		public TemplateTypeDeleteAction(final String text, final ImageIcon icon, final String desc, final KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final String yes = Main.getInstance().translate("YES");
			final String no = Main.getInstance().translate("NO");
			final int result = JOptionPane.showOptionDialog(
					SettingsDialog.this,
					Main.getInstance().translate("DELETE_QUESTION"),
					Main.getInstance().translate("QUESTION_TITLE"),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null,
					new Object[] {yes, no},
					no
					);
			// Any answer but yes, including closing the prompt, cancels.
			if (result != JOptionPane.YES_OPTION) return;
			final SwingWorker<TemplateType, Void> deleteWorker = new SwingWorker<TemplateType, Void>() {
				@Override
				protected TemplateType doInBackground() throws Exception {
					// The selection is read when the worker runs; the returned object lets the
					// DONE handler remove the row by reference.
					final TemplateType tt = SettingsDialog.this.templateTypeTableModel.getModel(SettingsDialog.this.templateTypeTable.convertRowIndexToModel(SettingsDialog.this.templateTypeTable.getSelectedRow()));
					tt.delete();
					return tt;
				}
			};
			deleteWorker.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(final PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals("state")) {
						final SwingWorker<TemplateType, Void> worker = (SwingWorker<TemplateType, Void>) evt.getSource();
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)){
							SettingsDialog.this.busyUI.setLocked(true);
						} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							// The busy layer is unlocked before get, so an error message appears
							// with the dialog responsive again.
							SettingsDialog.this.busyUI.setLocked(false);
							try {
								final TemplateType tt = worker.get();
								SettingsDialog.this.templateTypeTableModel.removeRow(tt);
							} catch (final Exception ex) {
								String msg = null;
								if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
									final ModelException me = (ModelException) ex.getCause();
									if (me.getMessage().equals("UNKNOWN_MSG")) {
										msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
									} else {
										msg = Main.getInstance().translate(me.getMessage());
									}
								} else {
									msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
								}
								JOptionPane.showMessageDialog(SettingsDialog.this, msg, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
							} finally {
								worker.removePropertyChangeListener(this);
							}
						}
					}
				}
			});
			deleteWorker.execute();
		}
	}
	TemplateTypeAddAction templateTypeAddAction = new TemplateTypeAddAction(Main.getInstance().translate("ADD"), IconBundle.getSmallIcon(IconType.ADD), Main.getInstance().translate("TEMPLATE_TYPE_ADD_DESC"), null);
	TemplateTypeEditAction templateTypeEditAction = new TemplateTypeEditAction(Main.getInstance().translate("EDIT"), IconBundle.getSmallIcon(IconType.EDIT), Main.getInstance().translate("TEMPLATE_TYPE_EDIT_DESC"), null);
	TemplateTypeDeleteAction templateTypeDeleteAction = new TemplateTypeDeleteAction(Main.getInstance().translate("DELETE"), IconBundle.getSmallIcon(IconType.DEL), Main.getInstance().translate("TEMPLATE_TYPE_DELETE_DESC"), null);

	/**
	 * Builds the connection card: auth type, server address, database name, auth credentials,
	 * default database user and password, SSL flag and a caution banner.
	 */
	public JPanel initConnectionPanel() {
		// hidemode 3 makes hidden components take no space, so hiding the three auth rows closes
		// the gap instead of leaving empty rows.
		final JPanel connectionPanel = new JPanel(new MigLayout("fillx, insets 0, gap 0, hidemode 3", "[pref]5[grow][5][pref]", "[pref]5[pref]5[pref]5[pref]5[pref][pref][pref]5[pref]5[pref]5[pref]5[pref]5"));
		final JXHeader header = new JXHeader(SETTINGS_CONNECTION, SETTINGS_CONNECTION_DESC, IconBundle.getLargeIcon(IconType.CONNECTION));
		connectionPanel.add(header, "cell 0 0 3 1, grow");
		connectionPanel.add(new JLabel(Main.getInstance().translate("AUTH_TYPE") + ":"), "cell 0 1, align right, gap 5 5 0 0");
		// Item order fixes the meaning of the index: 0 is database auth and 1 is server auth.
		this.authTypeCombo.addItem(Main.getInstance().translate("AUTH_DATABASE"));
		this.authTypeCombo.addItem(Main.getInstance().translate("AUTH_SERVER"));
		// Shows the auth user, password and confirmation rows with their tips only for database
		// auth (index 0), and hides all nine components for server auth.
		this.authTypeCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent ae) {
				final int index = SettingsDialog.this.authTypeCombo.getSelectedIndex();
				if (index == 0) {
					SettingsDialog.this.authUserField.setVisible(true);
					SettingsDialog.this.authUserLabel.setVisible(true);
					SettingsDialog.this.authUserTipLabel.setVisible(true);
					SettingsDialog.this.authPasswdLabel.setVisible(true);
					SettingsDialog.this.authPasswdField.setVisible(true);
					SettingsDialog.this.authPasswdTipLabel.setVisible(true);
					SettingsDialog.this.authPasswd2Label.setVisible(true);
					SettingsDialog.this.authPasswd2Field.setVisible(true);
					SettingsDialog.this.authPasswd2TipLabel.setVisible(true);
				} else {
					SettingsDialog.this.authUserField.setVisible(false);
					SettingsDialog.this.authUserLabel.setVisible(false);
					SettingsDialog.this.authUserTipLabel.setVisible(false);
					SettingsDialog.this.authPasswdLabel.setVisible(false);
					SettingsDialog.this.authPasswdField.setVisible(false);
					SettingsDialog.this.authPasswdTipLabel.setVisible(false);
					SettingsDialog.this.authPasswd2Label.setVisible(false);
					SettingsDialog.this.authPasswd2Field.setVisible(false);
					SettingsDialog.this.authPasswd2TipLabel.setVisible(false);
				}
			}
		});
		connectionPanel.add(this.authTypeCombo, "cell 1 1, growx, gapright 5");
		connectionPanel.add(new JLabel(Main.getInstance().translate("SERVER_ADDRESS") + ":"), "cell 0 2, align right, gap 5 5 0 0");
		connectionPanel.add(this.dbHostField, "cell 1 2, growx, gapright 5");
		connectionPanel.add(new JLabel(Main.getInstance().translate("DATABASE_NAME") + ":"), "cell 0 3, align right, gap 5 5 0 0");
		connectionPanel.add(this.dbNameField, "cell 1 3, growx, gapright 5");
		// The three auth rows take grid rows 4 to 6, with their tip labels in column 2.
		connectionPanel.add(this.authUserLabel, "cell 0 4, align right, gap 5 5 0 5");
		connectionPanel.add(this.authUserField, "cell 1 4, growx, gap 0 5 0 5");
		connectionPanel.add(this.authUserTipLabel, "cell 2 4, gap 0 5 0 5");
		connectionPanel.add(this.authPasswdLabel, "cell 0 5, align right, gap 5 5 0 5");
		connectionPanel.add(this.authPasswdField, "cell 1 5, growx, gap 0 5 0 5");
		connectionPanel.add(this.authPasswdTipLabel, "cell 2 5, gap 0 5 0 5");
		connectionPanel.add(this.authPasswd2Label, "cell 0 6, align right, gap 5 5 0 5");
		connectionPanel.add(this.authPasswd2Field, "cell 1 6, growx, gap 0 5 0 5");
		connectionPanel.add(this.authPasswd2TipLabel, "cell 2 6, gap 0 5 0 5");
		connectionPanel.add(new JLabel(Main.getInstance().translate("DEFAULT_USER") + ":"), "cell 0 7, align right, gap 5 5 0 0");
		connectionPanel.add(this.dbUserField, "cell 1 7, growx, gapright 5");
		connectionPanel.add(new JLabel(Main.getInstance().translate("DEFAULT_PASSWD") + ":"), "cell 0 8, align right, gap 5 5 0 0");
		connectionPanel.add(this.dbPasswdField, "cell 1 8, growx, gapright 5");
		connectionPanel.add(this.dbSslCheck, "cell 1 9, gapright 5");
		connectionPanel.add(ViewUtilities.createHelpLabel("SSL_TIP"), "cell 2 9, gapright 5");
		// The translated caution text is a format pattern; its placeholder receives the URL of the
		// warning icon resource, looked up relative to Main's class.
		final JLabel warningLabel = new JLabel(
				String.format(Main.getInstance().translate("SETTINGS_DB_CAUTION"),
				Main.getInstance().getClass().getResource("core/icon/warning_s.png").toString())
				);
		warningLabel.setFont(warningLabel.getFont().deriveFont(Font.PLAIN));
		warningLabel.setBorder(BorderFactory.createLineBorder(new Color(233, 211, 21)));
		warningLabel.setBackground(new Color(249, 242, 186));
		warningLabel.setOpaque(true);
		// Spans two columns in row 10, below the SSL row.
		connectionPanel.add(warningLabel, "cell 0 10 2 1, growx, gap 5 5 0 0");
		return connectionPanel;
	}

	/**
	 * Builds the office card: company name, tax number, street and number, zip and city, then the
	 * correspondence address under its checkbox.
	 */
	public JPanel initOfficePanel() {
		// A right-aligned label column followed by four growing columns. Each field row fills the
		// four, for example street 3 plus number 1, and zip 1 plus city 3.
		final JPanel officePanel = new JPanel(new MigLayout("fillx, insets 0, gap 0, hidemode 3", "5[right]5[grow]5[grow]5[grow]5[grow]5", "5[pref]5[pref]5[pref]5[pref]5[pref][pref][pref]5[pref]5[pref]5[pref]5[pref]5"));
		final JXHeader header = new JXHeader(SettingsDialog.SETTINGS_OFFICE, SettingsDialog.SETTINGS_OFFICE_DESC, IconBundle.getLargeIcon(IconType.CASE));
		officePanel.add(header, "spanx 5, wrap");
		officePanel.add(new JXLabel(Main.getInstance().translate("COMPANY_NAME") + ":"));
		officePanel.add(this.companyNameField, "spanx 4, growx, wrap");
		officePanel.add(new JXLabel(Main.getInstance().translate("NIP") + ":"));
		officePanel.add(this.companyNipField, "spanx 4, growx, wrap");
		officePanel.add(new JXLabel(Main.getInstance().translate("STREET_NUMBER") + ":"));
		officePanel.add(this.companyStreetField, "spanx 3, growx");
		officePanel.add(this.companyNumberField, "spanx 1, growx, wrap");
		officePanel.add(new JXLabel(Main.getInstance().translate("ZIP_CITY") + ":"));
		officePanel.add(this.companyZipField, "spanx 1, growx");
		officePanel.add(this.companyCityField, "spanx 3, growx, wrap");
		// skip 1 leaves the label column empty, so the checkbox lines up with the fields.
		officePanel.add(this.correspondenceAddress, "skip 1, spanx 4, growx, wrap");
		officePanel.add(new JXLabel(Main.getInstance().translate("STREET_NUMBER") + ":"));
		officePanel.add(this.correspondenceStreetField, "spanx 3, growx");
		officePanel.add(this.correspondenceNumberField, "spanx 1, growx, wrap");
		officePanel.add(new JXLabel(Main.getInstance().translate("ZIP_CITY") + ":"));
		officePanel.add(this.correspondenceZipField, "spanx 1, growx");
		officePanel.add(this.correspondenceCityField, "spanx 3, growx, wrap");
		return officePanel;
	}

	/**
	 * Builds the format card: a header, a sortable striped table of formats, and add, edit and
	 * delete buttons. The rows come from SELECT_FORMAT_WORKER when the section is selected.
	 */
	public JPanel initFormatPanel() {
		final JPanel formatPanel = new JPanel(new BorderLayout());
		final JXHeader header = new JXHeader(SETTINGS_FORMAT, SETTINGS_FORMAT_DESC, IconBundle.getLargeIcon(IconType.FORMAT));
		formatPanel.add(header, BorderLayout.NORTH);
		final JPanel tablePanel = new JPanel(new BorderLayout());
		tablePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// The first row lists the column keys name and format, the second the translated headers,
		// in the same column order.
		final Object[][] columnSpec = {
			{"name", "format"}, 
			{Main.getInstance().translate("NAME"), Main.getInstance().translate("FORMAT")}
		};
		this.formatTableModel = new ModelTableModel<Format>(columnSpec);
		this.formatTable = new JXTable(this.formatTableModel);
		// Cells are read-only; changes go through FormatDialog.
		this.formatTable.setEditable(false);
		this.formatTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		this.formatTable.setColumnControlVisible(true);
		this.formatTable.setHighlighters(new Highlighter[] {HighlighterFactory.createSimpleStriping()});
		// Keeps the actions in step with the selection: none selected disables edit and delete,
		// one enables both, and several enable only delete, because edit works on a single row.
		this.formatTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(final ListSelectionEvent e) {
				final int[] rows = SettingsDialog.this.formatTable.getSelectedRows();
				if (rows.length == 0) {
					SettingsDialog.this.editFormatAction.setEnabled(false);
					SettingsDialog.this.deleteFormatAction.setEnabled(false);
				} else if (rows.length == 1) {
					SettingsDialog.this.editFormatAction.setEnabled(true);
					SettingsDialog.this.deleteFormatAction.setEnabled(true);
				} else {
					SettingsDialog.this.editFormatAction.setEnabled(false);
					SettingsDialog.this.deleteFormatAction.setEnabled(true);
				}
			}
		});
		tablePanel.add(new JScrollPane(this.formatTable), BorderLayout.CENTER);
		formatPanel.add(tablePanel, BorderLayout.CENTER);
		final JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
		final BoxLayout buttonPanelLayout = new BoxLayout(buttonPanel, BoxLayout.X_AXIS);
		buttonPanel.setLayout(buttonPanelLayout);
		buttonPanel.add(new JButton(this.addFormatAction));
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(new JButton(this.editFormatAction));
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(new JButton(this.deleteFormatAction));
		buttonPanel.add(Box.createHorizontalGlue());
		formatPanel.add(buttonPanel, BorderLayout.SOUTH);
		// The table starts empty with no selection, so edit and delete start disabled.
		this.editFormatAction.setEnabled(false);
		this.deleteFormatAction.setEnabled(false);
		return formatPanel;
	}

	/**
	 * Builds the user card: a header over a titled reminder box that holds the sound path, the
	 * chooser button and the play-sound checkbox.
	 */
	public JPanel initUserPanel() {
		final JPanel userPanel = new JPanel(new TableLayout(new double[][]{
			{5, TableLayout.FILL, 5},
			{TableLayout.PREFERRED, 5, TableLayout.PREFERRED}
		}));
		final JXHeader header = new JXHeader(SettingsDialog.SETTINGS_USER, SettingsDialog.SETTINGS_USER_DESC, IconBundle.getLargeIcon(IconType.USER));
		userPanel.add(header, "0,0,2,0");
		final JPanel reminderPanel = new JPanel(new TableLayout(new double[][]{
			{5, TableLayout.PREFERRED, 5, TableLayout.FILL, 3, TableLayout.PREFERRED, 5},
			{5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}
		}));
		reminderPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")), Main.getInstance().translate("SETTINGS_REMINDER")));
		final JLabel soundLabel = new JLabel(Main.getInstance().translate("SETTINGS_REMINDER_SOUND_FILE") + ":");
		reminderPanel.add(soundLabel, "1,1,f,c");
		// Not editable, so the path changes only through the chooser or the stored user setting.
		this.soundField.setEditable(false);
		reminderPanel.add(this.soundField, "3,1,f,c");
		reminderPanel.add(new JButton(this.selectSoundAction), "5,1,f,c");
		reminderPanel.add(this.soundCheck, "3,3,5,3");
		userPanel.add(reminderPanel, "1,2,f,f");
		return userPanel;
	}

	/**
	 * Builds the defaults card with six combos and the city field; the combos are filled by the
	 * defaults worker started when the section is selected.
	 */
	public JPanel initDefaultsPanel() {
		final JPanel defaultsPanel = new JPanel(new TableLayout(new double[][]{
			{5, TableLayout.FILL, 5},
			{TableLayout.PREFERRED, 5, TableLayout.PREFERRED}
		}));
		final JXHeader header = new JXHeader(SettingsDialog.SETTINGS_DEFAULTS, SETTINGS_DEFAULTS_DESC, IconBundle.getLargeIcon(IconType.DEFAULTS));
		defaultsPanel.add(header, "0,0,2,0");
		final JPanel widgetPanel = new JPanel(new TableLayout(new double[][]{
			{5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5},
			{5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}
		}));
		final JLabel templateTypeLabel = new JLabel(Main.getInstance().translate("TEMPLATE_TYPE") + ":");
		widgetPanel.add(templateTypeLabel, "1,1,r,c");
		// Each combo gets a null first item, which the renderer shows as the translated none text.
		// The defaults loader and SaveAction both rely on index 0 being this null entry.
		this.templateTypeCombo.setRenderer(new EmptyComboBoxRenderer(Main.getInstance().translate("NONE")));
		this.templateTypeCombo.addItem(null);
		widgetPanel.add(this.templateTypeCombo, "3,1,f,c");
		final JLabel institutionTypeLabel = new JLabel(Main.getInstance().translate("INSTITUTION_TYPE") + ":");
		widgetPanel.add(institutionTypeLabel, "1,3,r,c");
		this.institutionTypeCombo.setRenderer(new EmptyComboBoxRenderer(Main.getInstance().translate("NONE")));
		this.institutionTypeCombo.addItem(null);
		widgetPanel.add(this.institutionTypeCombo, "3,3,f,c");
		final JLabel formatLabel = new JLabel(Main.getInstance().translate("CASE_FORMAT") + ":");
		widgetPanel.add(formatLabel, "1,5,r,c");
		this.formatCombo.setRenderer(new EmptyComboBoxRenderer(Main.getInstance().translate("NONE")));
		this.formatCombo.addItem(null);
		widgetPanel.add(this.formatCombo, "3,5,f,c");
		final JLabel currencyLabel = new JLabel(Main.getInstance().translate("CURRENCY") + ":");
		widgetPanel.add(currencyLabel, "1,7,r,c");
		// Currency entries are shown as the name followed by the ISO code in brackets; for
		// example, name Euro and ISO EUR render as Euro [EUR].
		this.currencyCombo.setRenderer(new BasicComboBoxRenderer() {
			@Override
			public Component getListCellRendererComponent(
					final JList list, final Object value, final int index,
					final boolean isSelected, final boolean cellHasFocus) {
				final JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Null, which includes the none entry, or a value whose toString is empty shows
				// the translated none text.
				if (value == null || value.toString().isEmpty()) {
					label.setText(Main.getInstance().translate("NONE"));
				} else {
					final Currency c = (Currency) value;
					label.setText(String.format("%1$s [%2$s]", c.getName(), c.getIso()));
				}
				return label;
			}
		});
		// The currency combo gets the same null first entry as the other combos.
		this.currencyCombo.addItem(null);
		widgetPanel.add(this.currencyCombo, "3,7,f,c");
		final JLabel countryLabel = new JLabel(Main.getInstance().translate("ADDRESS_COUNTRY") + ":");
		widgetPanel.add(countryLabel, "1,9,r,c");
		this.countryCombo.setRenderer(new EmptyComboBoxRenderer(Main.getInstance().translate("NONE")));
		this.countryCombo.addItem(null);
		widgetPanel.add(this.countryCombo, "3,9,f,c");
		final JLabel provinceLabel = new JLabel(Main.getInstance().translate("ADDRESS_PROVINCE") + ":");
		widgetPanel.add(provinceLabel, "1,11,r,c");
		this.provinceCombo.setRenderer(new EmptyComboBoxRenderer(Main.getInstance().translate("NONE")));
		this.provinceCombo.addItem(null);
		widgetPanel.add(this.provinceCombo, "3,11,f,c");
		final JLabel cityLabel = new JLabel(Main.getInstance().translate("ADDRESS_CITY") + ":");
		widgetPanel.add(cityLabel, "1,13,r,c");
		widgetPanel.add(this.cityField, "3,13,f,c");
		defaultsPanel.add(widgetPanel, "1,2,f,f");
		return defaultsPanel;
	}

	/**
	 * Builds the parent card for the dictionary subsections; it holds only a header and a centred
	 * explanatory label.
	 */
	public JPanel initDictionariesPanel() {
		final JPanel dictionariesPanel = new JPanel(new BorderLayout());
		final JXHeader header = new JXHeader(SETTINGS_DICTIONARIES, SETTINGS_DICTIONARIES_DESC, IconBundle.getLargeIcon(IconType.DICTIONARIES));
		dictionariesPanel.add(header, BorderLayout.NORTH);
		final JPanel majorPanel = new JPanel(new BorderLayout());
		majorPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// Wrapping the text in html lets the label break long text over several lines.
		final JLabel subLabel = new JLabel("<html>" + Main.getInstance().translate("SETTINGS_DIALOG_SUB") + "</html>");
		subLabel.setHorizontalAlignment(SwingConstants.CENTER);
		subLabel.setVerticalAlignment(SwingConstants.CENTER);
		majorPanel.add(subLabel, BorderLayout.CENTER);
		dictionariesPanel.add(majorPanel, BorderLayout.CENTER);
		return dictionariesPanel;
	}

	/**
	 * Builds the currencies card: a sortable read-only table of name and ISO code with add, edit
	 * and delete buttons, without a header.
	 */
	public JPanel initCurrenciesPanel() {
		final JPanel currencyPanel = new JPanel(new BorderLayout());
		final JPanel tablePanel = new JPanel(new BorderLayout());
		tablePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		final Object[][] columnSpec = {
			{"name", "iso"}, 
			{Main.getInstance().translate("NAME"), Main.getInstance().translate("CURRENCY_ISO")}
		};
		this.currencyTableModel = new ModelTableModel<Currency>(columnSpec);
		this.currencyTable = new JXTable(this.currencyTableModel);
		this.currencyTable.setEditable(false);
		this.currencyTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		this.currencyTable.setColumnControlVisible(true);
		this.currencyTable.setHighlighters(new Highlighter[] {HighlighterFactory.createSimpleStriping()});
		this.currencyTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			// Same rule as the format table: edit needs exactly one row, and delete needs one or
			// more.
			@Override
			public void valueChanged(final ListSelectionEvent e) {
				final int[] rows = SettingsDialog.this.currencyTable.getSelectedRows();
				if (rows.length == 0) {
					SettingsDialog.this.editCurrencyAction.setEnabled(false);
					SettingsDialog.this.deleteCurrencyAction.setEnabled(false);
				} else if (rows.length == 1) {
					SettingsDialog.this.editCurrencyAction.setEnabled(true);
					SettingsDialog.this.deleteCurrencyAction.setEnabled(true);
				} else {
					SettingsDialog.this.editCurrencyAction.setEnabled(false);
					SettingsDialog.this.deleteCurrencyAction.setEnabled(true);
				}
			}
		});
		tablePanel.add(new JScrollPane(this.currencyTable), BorderLayout.CENTER);
		currencyPanel.add(tablePanel, BorderLayout.CENTER);
		final JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
		final BoxLayout buttonPanelLayout = new BoxLayout(buttonPanel, BoxLayout.X_AXIS);
		buttonPanel.setLayout(buttonPanelLayout);
		buttonPanel.add(new JButton(this.addCurrencyAction));
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(new JButton(this.editCurrencyAction));
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(new JButton(this.deleteCurrencyAction));
		buttonPanel.add(Box.createHorizontalGlue());
		currencyPanel.add(buttonPanel, BorderLayout.SOUTH);
		this.editCurrencyAction.setEnabled(false);
		this.deleteCurrencyAction.setEnabled(false);
		return currencyPanel;
	}

	/**
	 * Builds the provinces card: a single name column with add, edit and delete buttons, following
	 * the same selection rules as the currencies card.
	 */
	public JPanel initProvinciesPanel() {
		final JPanel provincePanel = new JPanel(new BorderLayout());
		final JPanel tablePanel = new JPanel(new BorderLayout());
		tablePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		final Object[][] columnSpec = {
			{"name"}, 
			{Main.getInstance().translate("NAME")}
		};
		this.provinceTableModel = new ModelTableModel<Province>(columnSpec);
		this.provinceTable = new JXTable(this.provinceTableModel);
		this.provinceTable.setEditable(false);
		this.provinceTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		this.provinceTable.setColumnControlVisible(true);
		this.provinceTable.setHighlighters(new Highlighter[] {HighlighterFactory.createSimpleStriping()});
		this.provinceTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(final ListSelectionEvent e) {
				final int[] rows = SettingsDialog.this.provinceTable.getSelectedRows();
				if (rows.length == 0) {
					SettingsDialog.this.editProvinceAction.setEnabled(false);
					SettingsDialog.this.deleteProvinceAction.setEnabled(false);
				} else if (rows.length == 1) {
					SettingsDialog.this.editProvinceAction.setEnabled(true);
					SettingsDialog.this.deleteProvinceAction.setEnabled(true);
				} else {
					SettingsDialog.this.editProvinceAction.setEnabled(false);
					SettingsDialog.this.deleteProvinceAction.setEnabled(true);
				}
			}
		});
		tablePanel.add(new JScrollPane(this.provinceTable), BorderLayout.CENTER);
		provincePanel.add(tablePanel, BorderLayout.CENTER);
		final JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
		final BoxLayout buttonPanelLayout = new BoxLayout(buttonPanel, BoxLayout.X_AXIS);
		buttonPanel.setLayout(buttonPanelLayout);
		buttonPanel.add(new JButton(this.addProvinceAction));
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(new JButton(this.editProvinceAction));
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(new JButton(this.deleteProvinceAction));
		buttonPanel.add(Box.createHorizontalGlue());
		provincePanel.add(buttonPanel, BorderLayout.SOUTH);
		this.editProvinceAction.setEnabled(false);
		this.deleteProvinceAction.setEnabled(false);
		return provincePanel;
	}

	/**
	 * Builds the countries card with a single name column and the same selection rules and buttons
	 * as the provinces card.
	 */
	public JPanel initCountriesPanel() {
		final JPanel countryPanel = new JPanel(new BorderLayout());
		final JPanel tablePanel = new JPanel(new BorderLayout());
		tablePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		final Object[][] columnSpec = {
			{"name"}, 
			{Main.getInstance().translate("NAME")}
		};
		this.countryTableModel = new ModelTableModel<Country>(columnSpec);
		this.countryTable = new JXTable(this.countryTableModel);
		this.countryTable.setEditable(false);
		this.countryTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		this.countryTable.setColumnControlVisible(true);
		this.countryTable.setHighlighters(new Highlighter[] {HighlighterFactory.createSimpleStriping()});
		this.countryTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(final ListSelectionEvent e) {
				final int[] rows = SettingsDialog.this.countryTable.getSelectedRows();
				if (rows.length == 0) {
					SettingsDialog.this.editCountryAction.setEnabled(false);
					SettingsDialog.this.deleteCountryAction.setEnabled(false);
				} else if (rows.length == 1) {
					SettingsDialog.this.editCountryAction.setEnabled(true);
					SettingsDialog.this.deleteCountryAction.setEnabled(true);
				} else {
					SettingsDialog.this.editCountryAction.setEnabled(false);
					SettingsDialog.this.deleteCountryAction.setEnabled(true);
				}
			}
		});
		tablePanel.add(new JScrollPane(this.countryTable), BorderLayout.CENTER);
		countryPanel.add(tablePanel, BorderLayout.CENTER);
		final JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
		final BoxLayout buttonPanelLayout = new BoxLayout(buttonPanel, BoxLayout.X_AXIS);
		buttonPanel.setLayout(buttonPanelLayout);
		buttonPanel.add(new JButton(this.addCountryAction));
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(new JButton(this.editCountryAction));
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(new JButton(this.deleteCountryAction));
		buttonPanel.add(Box.createHorizontalGlue());
		countryPanel.add(buttonPanel, BorderLayout.SOUTH);
		this.editCountryAction.setEnabled(false);
		this.deleteCountryAction.setEnabled(false);
		return countryPanel;
	}

	/**
	 * Builds the institution types card. Unlike the format, currency, province and country tables,
	 * its delete action also needs exactly one selected row, since InstitutionTypeDeleteAction
	 * deletes only the row from getSelectedRow.
	 */
	public JPanel initInstitutionTypePanel() {
		final JPanel institutionTypePanel = new JPanel(new BorderLayout());
		final JPanel tablePanel = new JPanel(new BorderLayout());
		tablePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		final Object[][] columnSpec = {
			{"name"}, 
			{Main.getInstance().translate("NAME")}
		};
		this.institutionTypeTableModel = new ModelTableModel<InstitutionType>(columnSpec);
		this.institutionTypeTable = new JXTable(this.institutionTypeTableModel);
		this.institutionTypeTable.setEditable(false);
		this.institutionTypeTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		this.institutionTypeTable.setColumnControlVisible(true);
		this.institutionTypeTable.setHighlighters(new Highlighter[] {HighlighterFactory.createSimpleStriping()});
		this.institutionTypeTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(final ListSelectionEvent e) {
				final int[] rows = SettingsDialog.this.institutionTypeTable.getSelectedRows();
				// Both actions are enabled only for a single selected row; none or several disable
				// them.
				if (rows.length == 1) {
					SettingsDialog.this.institutionTypeEditAction.setEnabled(true);
					SettingsDialog.this.institutionTypeDeleteAction.setEnabled(true);
				} else {
					SettingsDialog.this.institutionTypeEditAction.setEnabled(false);
					SettingsDialog.this.institutionTypeDeleteAction.setEnabled(false);
				}
			}
		});
		tablePanel.add(new JScrollPane(this.institutionTypeTable), BorderLayout.CENTER);
		institutionTypePanel.add(tablePanel, BorderLayout.CENTER);
		final JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
		final BoxLayout buttonPanelLayout = new BoxLayout(buttonPanel, BoxLayout.X_AXIS);
		buttonPanel.setLayout(buttonPanelLayout);
		buttonPanel.add(new JButton(this.institutionTypeAddAction));
		buttonPanel.add(Box.createHorizontalStrut(5));
		// Disabled until a single row is selected.
		this.institutionTypeEditAction.setEnabled(false);
		buttonPanel.add(new JButton(this.institutionTypeEditAction));
		buttonPanel.add(Box.createHorizontalStrut(5));
		this.institutionTypeDeleteAction.setEnabled(false);
		buttonPanel.add(new JButton(this.institutionTypeDeleteAction));
		buttonPanel.add(Box.createHorizontalGlue());
		institutionTypePanel.add(buttonPanel, BorderLayout.SOUTH);
		return institutionTypePanel;
	}

	/**
	 * Builds the template types card, with the same one-row rule for edit and delete as the
	 * institution types card.
	 */
	public JPanel initTemplateTypePanel() {
		final JPanel templateTypePanel = new JPanel(new BorderLayout());
		final JPanel tablePanel = new JPanel(new BorderLayout());
		tablePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		final Object[][] columnSpec = {
			{"name"}, 
			{Main.getInstance().translate("NAME")}
		};
		this.templateTypeTableModel = new ModelTableModel<TemplateType>(columnSpec);
		this.templateTypeTable = new JXTable(this.templateTypeTableModel);
		this.templateTypeTable.setEditable(false);
		this.templateTypeTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		this.templateTypeTable.setColumnControlVisible(true);
		this.templateTypeTable.setHighlighters(new Highlighter[] {HighlighterFactory.createSimpleStriping()});
		this.templateTypeTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(final ListSelectionEvent e) {
				final int[] rows = SettingsDialog.this.templateTypeTable.getSelectedRows();
				// Edit and delete are enabled only when exactly one template type is selected.
				if (rows.length == 1) {
					SettingsDialog.this.templateTypeEditAction.setEnabled(true);
					SettingsDialog.this.templateTypeDeleteAction.setEnabled(true);
				} else {
					SettingsDialog.this.templateTypeEditAction.setEnabled(false);
					SettingsDialog.this.templateTypeDeleteAction.setEnabled(false);
				}
			}
		});
		tablePanel.add(new JScrollPane(this.templateTypeTable), BorderLayout.CENTER);
		templateTypePanel.add(tablePanel, BorderLayout.CENTER);
		final JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
		final BoxLayout buttonPanelLayout = new BoxLayout(buttonPanel, BoxLayout.X_AXIS);
		buttonPanel.setLayout(buttonPanelLayout);
		buttonPanel.add(new JButton(this.templateTypeAddAction));
		buttonPanel.add(Box.createHorizontalStrut(5));
		this.templateTypeEditAction.setEnabled(false);
		buttonPanel.add(new JButton(this.templateTypeEditAction));
		buttonPanel.add(Box.createHorizontalStrut(5));
		this.templateTypeDeleteAction.setEnabled(false);
		buttonPanel.add(new JButton(this.templateTypeDeleteAction));
		buttonPanel.add(Box.createHorizontalGlue());
		templateTypePanel.add(buttonPanel, BorderLayout.SOUTH);
		return templateTypePanel;
	}

	/**
	 * Assembles the dialog body: the section tree on the left, the card panel on the right, and
	 * save and close buttons below, all wrapped in a JXLayer whose busy UI can lock input. It must
	 * run before any action fires, because the actions use busyUI and the tables created here.
	 */
	public void initComponents() {
		final JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// A fixed 200-pixel tree column, a 5-pixel gap, and a content column that takes the
		// remaining width.
		final double[][] wrapperPanelSize = {{200, 5, TableLayout.FILL}, {TableLayout.FILL}};
		final JPanel wrapperPanel = new JPanel(new TableLayout(wrapperPanelSize));
		final JPanel treePanel = new JPanel(new BorderLayout());
		// Single selection keeps one section active at a time; the listener still checks for
		// several paths.
		this.settingsTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		// On each selection change, starts the worker that refreshes the chosen section's data and
		// then shows its card. Sections with nothing to load, such as connection, office and
		// dictionaries, only switch cards.
		this.settingsTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(final TreeSelectionEvent e) {
				final TreePath[] selection = SettingsDialog.this.settingsTree.getSelectionPaths();
				// A null or empty selection shows the placeholder card.
				if (selection != null && selection.length != 0) {
					if (selection.length <= 1) {
						// The node's user object is a Section; its translated name chooses both
						// the loader below and the card to show.
						final SettingsDialog.Section section = (SettingsDialog.Section) ((DefaultMutableTreeNode) SettingsDialog.this.settingsTree.getSelectionPath().getLastPathComponent()).getUserObject();
						if (section.getName().equals(SettingsDialog.SETTINGS_FORMAT)) {
							// Format rows are loaded by a tagged worker, and propertyChange puts
							// the result into the format table.
							final SwingWorker formatSelectWorker = new SwingWorker<List<Format>, Void>() {
								@Override
								protected List<Format> doInBackground() throws Exception {
									return Format.selectAll();
								}

								@Override
								public String toString() {
									return SettingsDialog.SELECT_FORMAT_WORKER;
								}
							};
							formatSelectWorker.addPropertyChangeListener(SettingsDialog.this);
							formatSelectWorker.execute();
						} else if (section.getName().equals(SettingsDialog.SETTINGS_USER)) {
							// Reads the session employee's stored properties and fills the
							// reminder checkbox and path. With no stored properties, the fields
							// keep their current values; missing keys give false for play and an
							// empty path.
							final SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
								@Override
								protected Void doInBackground() throws Exception {
									// The user section is added only when the session has an
									// employee, so user is set whenever this section can be
									// selected.
									final Properties properties = SettingsDialog.this.user.getProperties();
									if (properties != null && properties.size() > 0) {
										SettingsDialog.this.soundCheck.setSelected(Boolean.valueOf(properties.getProperty("app.setting.user.reminder.sound.play", "false")));
										SettingsDialog.this.soundField.setText(properties.getProperty("app.setting.user.reminder.sound.file", ""));
									}
									return null;
								}
							};
							worker.addPropertyChangeListener(new PropertyChangeListener() {
								@SuppressWarnings("unchecked")
								@Override
								public void propertyChange(final PropertyChangeEvent evt) {
									if (evt.getPropertyName().equals("state")) {
										final SwingWorker<Void, Void> worker = (SwingWorker<Void, Void>) evt.getSource();
										if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)){
											SettingsDialog.this.busyUI.setLocked(true);
										} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
											SettingsDialog.this.busyUI.setLocked(false);
											try {
												// get is called only to surface an exception from
												// doInBackground.
												worker.get();
											} catch (final Exception ex) {
												ex.printStackTrace();
												String msg = null;
												if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
													final ModelException me = (ModelException) ex.getCause();
													if (me.getMessage().equals("UNKNOWN_MSG")) {
														msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
													} else {
														msg = Main.getInstance().translate(me.getMessage());
													}
												} else {
													msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
												}
												JOptionPane.showMessageDialog(SettingsDialog.this, msg, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
											} finally {
												worker.removePropertyChangeListener(this);
											}
										}
									}
								}
							});
							worker.execute();
						} else if (section.getName().equals(SettingsDialog.SETTINGS_DEFAULTS)) {
							// Loads the six lists, refills each combo with its leading null entry
							// followed by the records, then selects the stored defaults.
							final SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
								@Override
								protected Void doInBackground() throws Exception {
									final List<TemplateType> templateTypes = TemplateType.selectAll();
									final List<InstitutionType> institutionTypes = InstitutionType.selectAll();
									final List<Format> formats = Format.selectAll();
									// Currencies are requested with iso here, while the currencies
									// table requests name. Collections.binarySearch below needs
									// each list ordered consistently with BasicComparator.
									final List<Currency> currencies = Currency.selectAll("iso");
									final List<Country> countries = Country.selectAll();
									final List<Province> provincies = Province.selectAll();
									// Clearing the combo and re-adding the null entry keeps index
									// 0 as the none choice on every reload, so list position p
									// maps to combo index p + 1.
									SettingsDialog.this.templateTypeCombo.removeAllItems();
									SettingsDialog.this.templateTypeCombo.addItem(null);
									SettingsDialog.this.institutionTypeCombo.removeAllItems();
									SettingsDialog.this.institutionTypeCombo.addItem(null);
									SettingsDialog.this.formatCombo.removeAllItems();
									SettingsDialog.this.formatCombo.addItem(null);
									SettingsDialog.this.currencyCombo.removeAllItems();
									SettingsDialog.this.currencyCombo.addItem(null);
									SettingsDialog.this.countryCombo.removeAllItems();
									SettingsDialog.this.countryCombo.addItem(null);
									SettingsDialog.this.provinceCombo.removeAllItems();
									SettingsDialog.this.provinceCombo.addItem(null);
									for (final TemplateType tt : templateTypes) {
										SettingsDialog.this.templateTypeCombo.addItem(tt);
									}
									for (final InstitutionType it : institutionTypes) {
										SettingsDialog.this.institutionTypeCombo.addItem(it);
									}
									for (final Format f : formats) {
										SettingsDialog.this.formatCombo.addItem(f);
									}
									for (final Currency c : currencies) {
										SettingsDialog.this.currencyCombo.addItem(c);
									}
									for (final Country c : countries) {
										SettingsDialog.this.countryCombo.addItem(c);
									}
									for (final Province p : provincies) {
										SettingsDialog.this.provinceCombo.addItem(p);
									}
									// Without stored properties, each combo keeps the selection it
									// has after the refill.
									final Properties properties = SettingsDialog.this.user.getProperties();
									int index;
									if ((properties != null) && (properties.size() > 0)) {
										final BasicComparator comparator = new BasicComparator();
										// binarySearch returns the list position on a hit, and
										// minus the insertion point minus one on a miss. Adding
										// one turns a hit at position 2 into combo index 3, past
										// the null entry. A miss becomes zero or less, which max
										// clamps to 0, the none entry.
										index = Math.max(Collections.binarySearch(
												templateTypes,
												properties.getProperty("app.setting.default.templateType", ""),
												comparator
												) + 1, 0);
										SettingsDialog.this.templateTypeCombo.setSelectedIndex(index);
										index = Math.max(Collections.binarySearch(
												institutionTypes,
												properties.getProperty("app.setting.default.institutionType", ""),
												comparator
												) + 1, 0);
										SettingsDialog.this.institutionTypeCombo.setSelectedIndex(index);
										// Formats are matched by getFormat, the value SaveAction
										// stores, scanning from the last item down. Index 0 is
										// null and is skipped, so with no match the loop ends at
										// -1, and setSelectedIndex(-1) clears the selection rather
										// than choosing none.
										for (index = SettingsDialog.this.formatCombo.getItemCount() - 1; index >= 0; index--) {
											final Format f = (Format) SettingsDialog.this.formatCombo.getItemAt(index);
											if (f != null && f.getFormat().equals(properties.getProperty("app.setting.default.format", ""))) {
												break;
											}
										}
										SettingsDialog.this.formatCombo.setSelectedIndex(index);
										index = Math.max(Collections.binarySearch(
												currencies,
												properties.getProperty("app.setting.default.currency", ""),
												comparator
												) + 1, 0);
										SettingsDialog.this.currencyCombo.setSelectedIndex(index);
										index = Math.max(Collections.binarySearch(
												countries,
												properties.getProperty("app.setting.default.country", ""),
												comparator
												) + 1, 0);
										SettingsDialog.this.countryCombo.setSelectedIndex(index);
										index = Math.max(Collections.binarySearch(
												provincies,
												properties.getProperty("app.setting.default.province", ""),
												comparator
												) + 1, 0);
										SettingsDialog.this.provinceCombo.setSelectedIndex(index);
										// app.default.city is read first, and
										// app.setting.default.city only when it is absent;
										// SaveAction writes only the latter key.
										SettingsDialog.this.cityField.setText(properties.getProperty("app.default.city", properties.getProperty("app.setting.default.city", "")));
									}
									return null;
								}
							};
							worker.addPropertyChangeListener(new PropertyChangeListener() {
								@SuppressWarnings("unchecked")
								@Override
								public void propertyChange(final PropertyChangeEvent evt) {
									if (evt.getPropertyName().equals("state")) {
										final SwingWorker<Void, Void> worker = (SwingWorker<Void, Void>) evt.getSource();
										if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)){
											SettingsDialog.this.busyUI.setLocked(true);
										} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
											SettingsDialog.this.busyUI.setLocked(false);
											try {
												worker.get();
											} catch (final Exception ex) {
												String msg = null;
												if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
													final ModelException me = (ModelException) ex.getCause();
													if (me.getMessage().equals("UNKNOWN_MSG")) {
														msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
													} else {
														msg = Main.getInstance().translate(me.getMessage());
													}
												} else {
													msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
												}
												JOptionPane.showMessageDialog(SettingsDialog.this, msg, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
											} finally {
												worker.removePropertyChangeListener(this);
											}
										}
									}
								}
							});
							worker.execute();
						} else if (section.getName().equals(SettingsDialog.SETTINGS_CURRENCIES)) {
							// Currencies for the table are requested with the name argument and
							// applied by propertyChange under SELECT_CURRENCY_WORKER.
							final SwingWorker currencySelectWorker = new SwingWorker<List<Currency>, Void>() {
								@Override
								protected List<Currency> doInBackground() throws Exception {
									return Currency.selectAll("name");
								}

								@Override
								public String toString() {
									return SettingsDialog.SELECT_CURRENCY_WORKER;
								}
							};
							currencySelectWorker.addPropertyChangeListener(SettingsDialog.this);
							currencySelectWorker.execute();
						} else if (section.getName().equals(SettingsDialog.SETTINGS_PROVINCIES)) {
							// Provinces are loaded under the SELECT_PROVINCE_WORKER tag and
							// applied to the table by propertyChange.
							final SwingWorker currencySelectWorker = new SwingWorker<List<Province>, Void>() {
								@Override
								protected List<Province> doInBackground() throws Exception {
									return Province.selectAll();
								}

								@Override
								public String toString() {
									return SettingsDialog.SELECT_PROVINCE_WORKER;
								}
							};
							currencySelectWorker.addPropertyChangeListener(SettingsDialog.this);
							currencySelectWorker.execute();
						} else if (section.getName().equals(SettingsDialog.SETTINGS_COUNTRIES)) {
							// Countries are loaded under the SELECT_COUNTRY_WORKER tag and applied
							// to the table by propertyChange.
							final SwingWorker countrySelectWorker = new SwingWorker<List<Country>, Void>() {
								@Override
								protected List<Country> doInBackground() throws Exception {
									return Country.selectAll();
								}

								@Override
								public String toString() {
									return SettingsDialog.SELECT_COUNTRY_WORKER;
								}
							};
							countrySelectWorker.addPropertyChangeListener(SettingsDialog.this);
							countrySelectWorker.execute();
						} else if (section.getName().equals(SettingsDialog.SETTINGS_INSTITUTION_TYPES)) {
							// Institution types use their own listener: on DONE the table is
							// cleared and refilled, and a null result leaves it empty.
							final SwingWorker<List<InstitutionType>, Void> countrySelectWorker = new SwingWorker<List<InstitutionType>, Void>() {
								@Override
								protected List<InstitutionType> doInBackground() throws Exception {
									return InstitutionType.selectAll();
								}
							};
							countrySelectWorker.addPropertyChangeListener(new PropertyChangeListener() {
								@Override
								public void propertyChange(final PropertyChangeEvent evt) {
									if (evt.getPropertyName().equals("state")) {
										final SwingWorker<List<InstitutionType>, Void> worker = (SwingWorker<List<InstitutionType>, Void>) evt.getSource();
										if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)){
											SettingsDialog.this.busyUI.setLocked(true);
										} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
											SettingsDialog.this.busyUI.setLocked(false);
											try {
												final List<InstitutionType> its = worker.get();
												// removeAll runs before the null check, so
												// reselecting the section always replaces rows
												// rather than appending them.
												SettingsDialog.this.institutionTypeTableModel.removeAll();
												if (its != null) {
													for (final InstitutionType it : its) {
														SettingsDialog.this.institutionTypeTableModel.addRow(it);
													}
												}
											} catch (final Exception ex) {
												SettingsDialog.this.busyUI.setLocked(false);
												String msg = null;
												if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
													final ModelException me = (ModelException) ex.getCause();
													if (me.getMessage().equals("UNKNOWN_MSG")) {
														msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
													} else {
														msg = Main.getInstance().translate(me.getMessage());
													}
												} else {
													msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
												}
												JOptionPane.showMessageDialog(SettingsDialog.this, msg, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
											} finally {
												worker.removePropertyChangeListener(this);
											}
										}
									}
								}
							});
							countrySelectWorker.execute();
						} else if (section.getName().equals(SettingsDialog.SETTINGS_TEMPLATE_TYPES)) {
							// Template types are reloaded with their own listener: on DONE the
							// table is cleared and refilled from the result, and stays empty for a
							// null list.
							final SwingWorker<List<TemplateType>, Void> templateTypeWorker = new SwingWorker<List<TemplateType>, Void>() {
								@Override
								protected List<TemplateType> doInBackground() throws Exception {
									return TemplateType.selectAll();
								}
							};
							templateTypeWorker.addPropertyChangeListener(new PropertyChangeListener() {
								@Override
								public void propertyChange(final PropertyChangeEvent evt) {
									if (evt.getPropertyName().equals("state")) {
										final SwingWorker<List<TemplateType>, Void> worker = (SwingWorker<List<TemplateType>, Void>) evt.getSource();
										if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)){
											SettingsDialog.this.busyUI.setLocked(true);
										} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
											SettingsDialog.this.busyUI.setLocked(false);
											try {
												final List<TemplateType> its = worker.get();
												SettingsDialog.this.templateTypeTableModel.removeAll();
												if (its != null) {
													for (final TemplateType it : its) {
														SettingsDialog.this.templateTypeTableModel.addRow(it);
													}
												}
											} catch (final Exception ex) {
												SettingsDialog.this.busyUI.setLocked(false);
												String msg = null;
												if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
													final ModelException me = (ModelException) ex.getCause();
													if (me.getMessage().equals("UNKNOWN_MSG")) {
														msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
													} else {
														msg = Main.getInstance().translate(me.getMessage());
													}
												} else {
													msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
												}
												JOptionPane.showMessageDialog(SettingsDialog.this, msg, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
											} finally {
												worker.removePropertyChangeListener(this);
											}
										}
									}
								}
							});
							templateTypeWorker.execute();
						}
						// The card is shown right after its loader starts, so the panel appears
						// while the busy layer is locked and fills in when the worker finishes.
						SettingsDialog.this.contentLayout.show(SettingsDialog.this.contentPanel, section.getName());
					} else {
						// More than one selected path shows the placeholder card.
						SettingsDialog.this.contentLayout.show(SettingsDialog.this.contentPanel, SettingsDialog.EMPTY_PANEL);
					}
				}
				else {
					SettingsDialog.this.contentLayout.show(SettingsDialog.this.contentPanel, SettingsDialog.EMPTY_PANEL);
				}
			}
		});
		// The custom renderer replaces the default icons with each section's icon and uses its
		// description as the tooltip; the hidden root holds no Section and gets no tooltip.
		this.settingsTree.setCellRenderer(new DefaultTreeCellRenderer() {
			@Override
			public Component getTreeCellRendererComponent(
					final JTree tree,
					final Object value,
					final boolean selected,
					final boolean expanded,
					final boolean leaf,
					final int row,
					final boolean hasFocus
					)
			{
				super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
				final DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
				if (node.getUserObject() instanceof SettingsDialog.Section) {
					final SettingsDialog.Section section = (SettingsDialog.Section) node.getUserObject();
					setIcon(section.getIcon());
					setToolTipText(section.getDescription());
				} else {
					setToolTipText(null);
				}
				return this;
			}
		});
		// JTree shows renderer tooltips only after it is registered with the shared
		// ToolTipManager.
		ToolTipManager.sharedInstance().registerComponent(this.settingsTree);
		treePanel.add(new JScrollPane(this.settingsTree));
		wrapperPanel.add(treePanel, "0,0,f,f");
		// Cards are created before the constructor adds any tree nodes, so every section name
		// already has a card when the first selection arrives.
		this.contentLayout = new CardLayout();
		this.contentPanel = new JPanel(this.contentLayout);
		this.contentPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
		final JPanel emptyPanel = new JPanel(new BorderLayout());
		emptyPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		final JLabel emptyLabel = new JLabel("<html>" + Main.getInstance().translate("SETTINGS_DIALOG_EMPTY") + "</html>");
		emptyLabel.setVerticalAlignment(SwingConstants.CENTER);
		emptyLabel.setHorizontalAlignment(SwingConstants.CENTER);
		emptyPanel.add(emptyLabel, BorderLayout.CENTER);
		// The placeholder is added first, and CardLayout shows its first card until another is
		// chosen.
		this.contentPanel.add(SettingsDialog.EMPTY_PANEL, emptyPanel);
		// Every card is built, even for sections the employee may not see; a card without a tree
		// node is never shown.
		this.contentPanel.add(SettingsDialog.SETTINGS_CONNECTION, initConnectionPanel());
		this.contentPanel.add(SettingsDialog.SETTINGS_OFFICE, initOfficePanel());
		this.contentPanel.add(SettingsDialog.SETTINGS_USER, initUserPanel());
		this.contentPanel.add(SettingsDialog.SETTINGS_DEFAULTS, initDefaultsPanel());
		this.contentPanel.add(SettingsDialog.SETTINGS_FORMAT, initFormatPanel());
		this.contentPanel.add(SETTINGS_DICTIONARIES, initDictionariesPanel());
		this.contentPanel.add(SETTINGS_CURRENCIES, initCurrenciesPanel());
		this.contentPanel.add(SETTINGS_PROVINCIES, initProvinciesPanel());
		this.contentPanel.add(SETTINGS_COUNTRIES, initCountriesPanel());
		this.contentPanel.add(SETTINGS_INSTITUTION_TYPES, initInstitutionTypePanel());
		this.contentPanel.add(SETTINGS_TEMPLATE_TYPES, initTemplateTypePanel());
		wrapperPanel.add(this.contentPanel, "2,0,f,f");
		mainPanel.add(wrapperPanel, BorderLayout.CENTER);
		final JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		final BoxLayout buttonPanelLayout = new BoxLayout(buttonPanel, BoxLayout.X_AXIS);
		buttonPanel.setLayout(buttonPanelLayout);
		buttonPanel.add(new JButton(this.saveAction));
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(new JButton(this.closeAction));
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		// busyUI is assigned here, after the actions exist; the actions read it only when they
		// run.
		this.busyUI = new BusyPainterUI();
		this.busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// The layer wraps the whole body, so a lock blocks the tree, the cards and the buttons
		// alike and shows the wait cursor.
		final JXLayer<JComponent> layer = new JXLayer<JComponent>(mainPanel);
		layer.setUI(this.busyUI);
		setLayout(new BorderLayout());
		add(layer, BorderLayout.CENTER);
	}

	/**
	 * Reads the session, builds the components, adds the sections allowed by the employee's
	 * privileges, and loads the configuration and company settings into the fields. initComponents
	 * runs first because it creates busyUI and the cards before the tree nodes that trigger card
	 * switches exist.
	 */
	public SettingsDialog(final Window owner) {
		super(owner);
		this.user = (Main.getInstance().getSession() != null) ? Main.getInstance().getSession().getEmployee() : null;
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		final Dimension dim = new Dimension(640, 640);
		// Centres the 640 by 640 dialog on its owner. An owner at x 100 that is 1040 wide gives x
		// = 100 + (1040 - 640) / 2 = 300; an owner smaller than the dialog yields an offset to the
		// left or above.
		setLocation(
				owner.getBounds().x + (owner.getSize().width - dim.width) / 2,
				owner.getBounds().y + (owner.getSize().height - dim.height) / 2
				);
		setPreferredSize(dim);
		setIconImage(IconBundle.getSmallIcon(IconType.SETTINGS).getImage());
		initComponents();
		final KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// Escape goes to closeAction and Enter to saveAction anywhere in the window, so pressing
		// Enter in any field saves the settings.
		getRootPane().registerKeyboardAction(this.closeAction, closeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		final KeyStroke saveKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		getRootPane().registerKeyboardAction(this.saveAction, saveKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		setTitle(Main.getInstance().translate("SETTINGS_DIALOG"));
		// Routes the window close button through closeAction, which disposes the dialog when it is
		// not locked.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent e) {
				SettingsDialog.this.closeAction.actionPerformed(new ActionEvent(SettingsDialog.this, ActionEvent.ACTION_PERFORMED, null));
			}
		});
		final Employee employee = (Main.getInstance().getSession() != null) ? Main.getInstance().getSession().getEmployee() : null;
		final SettingsDialog.Section connectionSection = new SettingsDialog.Section(IconBundle.getSmallIcon(IconType.CONNECTION), SettingsDialog.SETTINGS_CONNECTION, SettingsDialog.SETTINGS_CONNECTION_DESC);
		this.sections.add(connectionSection);
		// Without a session, only the connection section is offered.
		if (employee != null) {
			final SettingsDialog.Section officeSection = new SettingsDialog.Section(IconBundle.getSmallIcon(IconType.CASE), SettingsDialog.SETTINGS_OFFICE, SettingsDialog.SETTINGS_OFFICE_DESC);
			this.sections.add(officeSection);
			final SettingsDialog.Section userSection = new SettingsDialog.Section(IconBundle.getSmallIcon(IconType.USER), SettingsDialog.SETTINGS_USER, SettingsDialog.SETTINGS_USER_DESC);
			this.sections.add(userSection);
			// ADMIN_MANAGE adds the defaults and format sections; ADMIN_DICTIONARY adds the
			// dictionaries section with five subsections. Sections appear in the tree in the order
			// they are added here.
			if (employee.hasPrivilege(Privilege.ADMIN_MANAGE)) {
				final SettingsDialog.Section defaultsSection = new SettingsDialog.Section(IconBundle.getSmallIcon(IconType.DEFAULTS), SettingsDialog.SETTINGS_DEFAULTS, SettingsDialog.SETTINGS_DEFAULTS_DESC);
				this.sections.add(defaultsSection);
				final SettingsDialog.Section formatSection = new SettingsDialog.Section(IconBundle.getSmallIcon(IconType.FORMAT), SettingsDialog.SETTINGS_FORMAT, SettingsDialog.SETTINGS_FORMAT_DESC);
				this.sections.add(formatSection);
			}
			if (employee.hasPrivilege(Privilege.ADMIN_DICTIONARY)) {
				final SettingsDialog.Section dictionariesSection = new SettingsDialog.Section(IconBundle.getSmallIcon(IconType.DICTIONARIES), SettingsDialog.SETTINGS_DICTIONARIES, SettingsDialog.SETTINGS_DICTIONARIES_DESC);
				this.sections.add(dictionariesSection);
				final List<SettingsDialog.Section> children = new ArrayList<SettingsDialog.Section>();
				children.add(new SettingsDialog.Section(IconBundle.getSmallIcon(IconType.CURRENCY), SETTINGS_CURRENCIES, SETTINGS_CURRENCIES_DESC));
				children.add(new SettingsDialog.Section(IconBundle.getSmallIcon(IconType.PROVINCE), SETTINGS_PROVINCIES, SETTINGS_PROVINCIES_DESC));
				children.add(new SettingsDialog.Section(IconBundle.getSmallIcon(IconType.COUNTRY), SETTINGS_COUNTRIES, SETTINGS_COUNTRIES_DESC));
				children.add(new SettingsDialog.Section(IconBundle.getSmallIcon(IconType.INSTITUTION), SETTINGS_INSTITUTION_TYPES, SETTINGS_INSTITUTION_TYPES_DESC));
				children.add(new SettingsDialog.Section(IconBundle.getSmallIcon(IconType.TEMPLATE), SETTINGS_TEMPLATE_TYPES, SETTINGS_TEMPLATE_TYPES_DESC));
				dictionariesSection.setChildren(children);
			}
		}
		for (final SettingsDialog.Section s : sections) {
			final DefaultMutableTreeNode sectionNode = new DefaultMutableTreeNode(s);
			// insertNodeInto at getChildCount appends the node and notifies the tree model, so
			// nodes appear in list order.
			this.settingsTreeModel.insertNodeInto(sectionNode, this.settingsTreeRoot, this.settingsTreeRoot.getChildCount());
			if (s.getChildren() != null) {
				for (final SettingsDialog.Section ss : s.getChildren()) {
					final DefaultMutableTreeNode subSectionNode = new DefaultMutableTreeNode(ss);
					this.settingsTreeModel.insertNodeInto(subSectionNode, sectionNode, sectionNode.getChildCount());
				}
			}
		}
		// The root is expanded so its top-level sections are visible once it is hidden; root
		// handles let the dictionaries node be expanded and collapsed.
		this.settingsTree.expandPath(new TreePath(this.settingsTreeRoot));
		this.settingsTree.setRootVisible(false);
		this.settingsTree.setShowsRootHandles(true);
		// Supplies false for the correspondence flag when no stored value exists.
		final Map<String, String> defaults = new HashMap<String, String>();
		defaults.put("app.setting.company.correspondence.has", "false");
		// If loading the company settings fails, the message is printed and an empty map is used,
		// so the office fields start blank.
		try {
			this.settings = Setting.selectByPrefixAsMap("app.setting.company.", null, defaults);
		} catch (final Exception ex) {
			System.out.println(ex.getMessage());
			this.settings = new HashMap<String, String>();
		}
		// auth.type defaults to db when it is missing, which selects database auth.
		final String authType = Main.getInstance().getConfigSetting("auth.type", "db");
		this.dbHostField.setText(Main.getInstance().getConfigSetting("db.host"));
		this.dbNameField.setText(Main.getInstance().getConfigSetting("db.name"));
		this.dbUserField.setText(Main.getInstance().getConfigSetting("db.user"));
		this.dbPasswdField.setText(Main.getInstance().getConfigSetting("db.password"));
		this.dbSslCheck.setSelected(Main.getInstance().getConfigSetting("db.ssl", "false").equals("true"));
		// In database mode, the confirmation field is also filled with the stored password, so
		// saving without changes passes the equality check in SaveAction.
		if (authType.equals("db")) {
			this.authUserField.setText(Main.getInstance().getConfigSetting("auth.user"));
			this.authPasswdField.setText(Main.getInstance().getConfigSetting("auth.password"));
			this.authPasswd2Field.setText(Main.getInstance().getConfigSetting("auth.password"));
			this.authTypeCombo.setSelectedIndex(0);
		} else {
			// Server mode hides the nine auth components directly and selects index 1.
			this.authUserField.setVisible(false);
			this.authUserLabel.setVisible(false);
			this.authUserTipLabel.setVisible(false);
			this.authPasswdLabel.setVisible(false);
			this.authPasswdField.setVisible(false);
			this.authPasswdTipLabel.setVisible(false);
			this.authPasswd2Label.setVisible(false);
			this.authPasswd2Field.setVisible(false);
			this.authPasswd2TipLabel.setVisible(false);
			this.authTypeCombo.setSelectedIndex(1);
		}
		// getOrDefault with null clears a field whose key is missing, since setText(null) empties
		// a text component.
		this.companyNameField.setText(this.settings.getOrDefault("app.setting.company.name", null));
		this.companyNipField.setText(this.settings.getOrDefault("app.setting.company.nip", null));
		this.companyStreetField.setText(this.settings.getOrDefault("app.setting.company.street", null));
		this.companyNumberField.setText(this.settings.getOrDefault("app.setting.company.number", null));
		this.companyZipField.setText(this.settings.getOrDefault("app.setting.company.zip", null));
		this.companyCityField.setText(this.settings.getOrDefault("app.setting.company.city", null));
		// The flag comes from the map, where the load defaults supplied false when it is absent.
		final boolean hasCorrespondenceAddress  = this.settings.getOrDefault("app.setting.company.correspondence.has", "false").equals("true");
		this.correspondenceAddress.setSelected(hasCorrespondenceAddress);
		// Keeps the four correspondence fields editable only while the checkbox is selected; the
		// lines below set the same state once for the loaded value.
		this.correspondenceAddress.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final JCheckBox checkBox = (JCheckBox) e.getSource();
				final boolean enabled = checkBox.isSelected();
				SettingsDialog.this.correspondenceStreetField.setEnabled(enabled);
				SettingsDialog.this.correspondenceNumberField.setEnabled(enabled);
				SettingsDialog.this.correspondenceZipField.setEnabled(enabled);
				SettingsDialog.this.correspondenceCityField.setEnabled(enabled);
			}
		});
		this.correspondenceStreetField.setText(this.settings.getOrDefault("app.setting.company.correspondence.street", null));
		this.correspondenceStreetField.setEnabled(hasCorrespondenceAddress);
		this.correspondenceNumberField.setText(this.settings.getOrDefault("app.setting.company.correspondence.number", null));
		this.correspondenceNumberField.setEnabled(hasCorrespondenceAddress);
		this.correspondenceZipField.setText(this.settings.getOrDefault("app.setting.company.correspondence.zip", null));
		this.correspondenceZipField.setEnabled(hasCorrespondenceAddress);
		this.correspondenceCityField.setText(this.settings.getOrDefault("app.setting.company.correspondence.city", null));
		this.correspondenceCityField.setEnabled(hasCorrespondenceAddress);
	}

	// Workers registered with this dialog are told apart by their toString() names.
	@SuppressWarnings("unchecked")
	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		// Events from sources other than SwingWorker are ignored.
		if (evt.getSource() instanceof SwingWorker) {
			if (evt.getPropertyName().equals("state")) {
				final SwingWorker worker = (SwingWorker) evt.getSource();
				// On STARTED, the busy layer is locked only for the select and delete tags listed;
				// other tags start without locking.
				if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
					if (
							worker.toString().equals(SettingsDialog.SELECT_FORMAT_WORKER) ||
							worker.toString().equals(SettingsDialog.DELETE_FORMAT_WORKER) ||
							worker.toString().equals(SettingsDialog.SELECT_CURRENCY_WORKER) ||
							worker.toString().equals(SettingsDialog.DELETE_CURRENCY_WORKER) ||
							worker.toString().equals(SettingsDialog.SELECT_PROVINCE_WORKER) ||
							worker.toString().equals(SettingsDialog.DELETE_PROVINCE_WORKER) ||
							worker.toString().equals(SettingsDialog.SELECT_COUNTRY_WORKER) ||
							worker.toString().equals(SettingsDialog.DELETE_COUNTRY_WORKER)
					)
					{
						SettingsDialog.this.busyUI.setLocked(true);
					}
				} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
					// On DONE, each branch calls get, applies the result and unlocks. An exception
					// from get skips that branch's unlock and is handled by the shared catch
					// below, which unlocks and shows the message.
					try {
						if (worker.toString().equals(SettingsDialog.SAVE_WORKER)) {
							// A SAVE_WORKER tag unlocks before closing, because closeAction does
							// nothing while the layer is locked.
							this.busyUI.setLocked(false);
							this.closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
						} else if (worker.toString().equals(SettingsDialog.SELECT_FORMAT_WORKER)) {
							// The table is cleared and refilled with the loaded list, so selecting
							// the section again does not duplicate rows.
							final List<Format> result = (List<Format>) worker.get();
							this.formatTableModel.removeAll();
							this.formatTableModel.addMany(result);
							busyUI.setLocked(false);
						} else if (worker.toString().equals(SettingsDialog.DELETE_FORMAT_WORKER)) {
							// get rethrows a failed delete, so on failure no rows are removed from
							// the table.
							worker.get();
							// The table selection still holds the deleted rows. They are removed
							// from last to first, so that in an unsorted view each removal does
							// not shift the rows still to be removed.
							final int[] rows = this.formatTable.getSelectedRows();
							for (int i = rows.length - 1; i >= 0; i--) {
								this.formatTableModel.removeRow(this.formatTable.convertRowIndexToModel(rows[i]));
							}
							busyUI.setLocked(false);
						} else if (worker.toString().equals("formatInsertWorker")) {
							// Workers tagged formatInsertWorker add the returned Format. Any
							// failure is caught here and not reported, and this tag neither sets
							// nor clears the busy lock.
							try {
								final Format format = (Format) worker.get();
								this.formatTableModel.addRow(format);
							} catch(final Exception e) {
							}
						} else if (worker.toString().equals(SettingsDialog.SELECT_CURRENCY_WORKER)) {
							// Currencies follow the same refresh pattern as formats: clear, add
							// the loaded list, unlock.
							final List<Currency> result = (List<Currency>) worker.get();
							this.currencyTableModel.removeAll();
							this.currencyTableModel.addMany(result);
							busyUI.setLocked(false);
						} else if (worker.toString().equals(SettingsDialog.DELETE_CURRENCY_WORKER)) {
							worker.get();
							// The selected currency rows are removed from last to first after a
							// successful delete.
							final int[] rows = this.currencyTable.getSelectedRows();
							for (int i = rows.length - 1; i >= 0; i--) {
								this.currencyTableModel.removeRow(this.currencyTable.convertRowIndexToModel(rows[i]));
							}
							busyUI.setLocked(false);
						} else if (worker.toString().equals("currencyInsertWorker")) {
							// A currencyInsertWorker result is appended to the table; a failure is
							// caught here without a message.
							try {
								final Currency currency = (Currency) worker.get();
								this.currencyTableModel.addRow(currency);
							} catch(final Exception e) {
							}
						} else if (worker.toString().equals(SettingsDialog.SELECT_PROVINCE_WORKER)) {
							// Provinces are refreshed by clearing the table and adding the loaded
							// list.
							final List<Province> result = (List<Province>) worker.get();
							this.provinceTableModel.removeAll();
							this.provinceTableModel.addMany(result);
							busyUI.setLocked(false);
						} else if (worker.toString().equals(SettingsDialog.DELETE_PROVINCE_WORKER)) {
							worker.get();
							// After a successful province delete, the selected rows are removed
							// from last to first.
							final int[] rows = this.provinceTable.getSelectedRows();
							for (int i = rows.length - 1; i >= 0; i--) {
								this.provinceTableModel.removeRow(this.provinceTable.convertRowIndexToModel(rows[i]));
							}
							busyUI.setLocked(false);
						} else if (worker.toString().equals("provinceInsertWorker")) {
							try {
								final Province province = (Province) worker.get();
								this.provinceTableModel.addRow(province);
							} catch(final Exception e) {
							}
						} else if (worker.toString().equals(SettingsDialog.SELECT_COUNTRY_WORKER)) {
							// Countries are refreshed by clearing the table and adding the loaded
							// list.
							final List<Country> result = (List<Country>) worker.get();
							this.countryTableModel.removeAll();
							this.countryTableModel.addMany(result);
							busyUI.setLocked(false);
						} else if (worker.toString().equals(SettingsDialog.DELETE_COUNTRY_WORKER)) {
							worker.get();
							// After a successful country delete, the selected rows are removed
							// from last to first.
							final int[] rows = this.countryTable.getSelectedRows();
							for (int i = rows.length - 1; i >= 0; i--) {
								this.countryTableModel.removeRow(this.countryTable.convertRowIndexToModel(rows[i]));
							}
							busyUI.setLocked(false);
						} else if (worker.toString().equals("countryInsertWorker")) {
							try {
								final Country country = (Country) worker.get();
								this.countryTableModel.addRow(country);
							} catch(final Exception e) {
							}
						}
					} catch (final Exception ex) {
						// Shared error path: unlock, build the message from a ModelException key
						// (appending the cause's message for UNKNOWN_MSG) or from the raw
						// exception, and show it.
						this.busyUI.setLocked(false);
						String msg = null;
						if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
							final ModelException me = (ModelException) ex.getCause();
							if (me.getMessage().equals("UNKNOWN_MSG")) {
								msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
							} else {
								msg = Main.getInstance().translate(me.getMessage());
							}
						} else {
							msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
						}
						JOptionPane.showMessageDialog(SettingsDialog.this, msg, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
					}
					// Detaching after DONE stops further events from this worker reaching the
					// dialog.
					worker.removePropertyChangeListener(this);
				}
			}
		}
	}
}
