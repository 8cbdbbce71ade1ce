/*
 * Runs the desktop client as one shared instance that holds configuration, translations, formats
 * and the current database session. main installs the FlatLaf look. init then parses "--key=value"
 * arguments, prepares the profile directory and loads r2.properties and the bundled
 * application.properties. execute builds the translator, the file chooser labels, MainFrame and
 * FileWatcher, and shows the frame. Settings are looked up in arguments first, then the profile
 * config, then system properties, and opening or closing a session fires a "session" property
 * change to registered listeners such as MainFrame.
 */
package eu.valvalin.r2;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;

import de.schlichtherle.license.LicenseContent;

import eu.valvalin.r2.core.ApplicationException;
import eu.valvalin.r2.core.model.Session;
import eu.valvalin.r2.core.model.Setting;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.model.exception.ValidationException;
import eu.valvalin.r2.core.view.MainFrame;
import eu.valvalin.r2.core.view.SizeFormat;
import eu.valvalin.r2.core.view.TimeFormat;
import eu.valvalin.r2.core.view.UpdaterDialog;
import eu.valvalin.r2.core.watcher.FileWatcher;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.security.auth.x500.X500Principal;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Application instance (singleton)
 */
public class Main {
  /**
   * Color(int) ignores the top byte, so this and the other hex colors here are opaque.
   */
  public final static Color RED_COLOR = new Color(0x00b04123);
  public final static String SESSION = "session";
  public final static String SEPARATOR = System.getProperty("file.separator");
  public final static Border LINE_BORDER = BorderFactory.createLineBorder(new Color(0x00b8cfe5));
  /**
   * Read when the class is initialized, which happens before main installs FlatLightLaf, so this
   * holds the panel background of the look and feel active at that moment; BUTTON_BORDER uses it
   * too.
   */
  public final static Color PANEL_COLOR = UIManager.getColor("Panel.background");
  /**
   * Puts a 5-pixel strip in the panel color to the right of the standard button border, leaving a
   * gap between buttons laid out side by side.
   */
  public final static Border BUTTON_BORDER = BorderFactory.createCompoundBorder( BorderFactory.createMatteBorder(0,0,0,5,PANEL_COLOR), UIManager.getBorder("Button.border"));
  public final static Color WARNING_COLOR = new Color(0x00cd0a0a);

  /**
   * Carries the "session" events fired by setSession to listeners added through
   * addPropertyChangeListener.
   */
  protected PropertyChangeSupport propertyChangeSupport;

  // Interfaces
  private MainFrame mainFrame = null;
  /**
   * Built in execute, so translate needs execute to have run first.
   */
  private ResourceBundle translator = null;

  // Configuration data
  private Properties config = new Properties();
  /**
   * Filled from "--" command-line options in init; these have the highest precedence in
   * getSetting.
   */
  private Properties arguments = new Properties();
  /**
   * Runtime values that are not user settings: the absolute profile path set in init plus whatever
   * application.properties contains, such as reqdbversion read by openSession.
   */
  private Properties properties = new Properties();

  // session
  private Session session = null;

  // Logger
  private static Log log = LogFactory.getLog(Main.class);

  // Singleton instance
  private static Main instance = null;
  
  // format 
  private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
  /**
   * These format objects are shared, and every caller of a getter gets the same instance, so
   * changing a pattern or time zone on one affects all users.
   */
  private DateFormat timeFormat = new SimpleDateFormat("HH:mm");
  private DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");  
  /**
   * Uses the default locale in effect when the instance is constructed, which is before execute
   * changes the default format locale.
   */
  private NumberFormat currencyFormat = NumberFormat.getInstance();  
  private SizeFormat sizeFormat = new SizeFormat();
  private TimeFormat timeAmountFormat = new TimeFormat();
  
  // license
  private LicenseContent licenseContent = null;
  
  // watcher
  private FileWatcher fileWatcher = null;
  
  // date converter
  private DateFormat outlookTimestampFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
  /**
   * Parses month-first dates; the timestamp variant uses a 12-hour clock with an AM/PM marker
   * whose text depends on the locale.
   */
  private DateFormat outlookDateFormat = new SimpleDateFormat("MM/dd/yyyy");

  public Session getSession() {
    return session;
  }

  /**
   * PropertyChangeSupport skips the event when old and new are equal and non-null, so setting the
   * same session again notifies nobody.
   */
  public void setSession(Session session) {
    Session old = this.session;
    this.session = session;
    firePropertyChange(SESSION, old, this.session);
  }

  public MainFrame getMainFrame() {
    return mainFrame;
  }

/**
   * Gets format for given date object (yyyy-MM-dd)
   * @return date format
   */
  public DateFormat getDateFormat() {
    return dateFormat;
  }
  
  public DateFormat getTimeFormat() {
    return timeFormat;
  }
  
  public DateFormat getTimestampFormat() {
    return timestampFormat;
  } 

  public NumberFormat getCurrencyFormat() {
    return currencyFormat;
  }  
 
  public SizeFormat getSizeFormat() {
    return sizeFormat;
  }  
  
  public TimeFormat getTimeAmountFormat() {
    return timeAmountFormat;
  }
  
  public LicenseContent getLicenseContent() {
    return licenseContent;
  }
  
  /**
   * Private constructor, use getInstance()
   */
  private Main() {
    propertyChangeSupport = new PropertyChangeSupport(this);
    // Two digits as both minimum and maximum, so 2 becomes 2.00 and 2.345 is rounded to two
    // digits, with the locale's separator.
    currencyFormat.setMinimumFractionDigits(2);
    currencyFormat.setMaximumFractionDigits(2);
  }

  /**
   * Singleton support
   *
   * @return instance
   */
  public static Main getInstance() {
    // Lazily creates the single instance on the first call.
    if (instance == null) {
      instance = new Main();
    }
    return instance;
  }

  /**
   * Program execution
   */
  public static void main(String[] args) {
	  // Registers the "themes" resource package as a source of extra FlatLaf defaults, so that
	  // they are picked up when the look and feel is installed just below.
	  FlatLaf.registerCustomDefaultsSource("themes");
	  try {
	    // A failure only prints a message, and startup continues with the previous look and feel.
	    UIManager.setLookAndFeel(new FlatLightLaf());
	  } catch (Exception ex) {
		    System.err.println("Failed to initialize LaF");
	  }  
     
    // getInstance is static, so calling it through the still-null field is legal and creates the
    // instance. init must run before execute because execute reads user.language and other
    // settings from the parsed arguments and config.
    instance.getInstance().init(args);
    // Under Java Web Start, connection and authentication settings are written into the in-memory
    // config after it is loaded, replacing profile values. Command-line arguments still win in
    // getSetting, and terminate later saves these values to r2.properties.
    if(System.getProperty("javawebstart.version",null)!=null){
      instance.getInstance().setSetting("db.host", "db.example" );
      instance.getInstance().setSetting("db.name", "YOUR_DB_NAME" );
      instance.getInstance().setSetting("auth.type","db");
      instance.getInstance().setSetting("auth.user","YOUR_AUTH_USER");
      instance.getInstance().setSetting("auth.password","YOUR_AUTH_PASSWORD");
      instance.getInstance().setSetting("db.user","data");
      instance.getInstance().setSetting("db.password","YOUR_DB_PASSWORD");
    }
    instance.getInstance().execute();
  }

  private void init(String[] args) {
    // Only arguments starting with "--" are read. "--a=b=c" splits at the first '=' to give a ->
    // "b=c", and a bare flag such as "--debug" is stored as debug -> "debug".
    for (String arg : args) {
      if (arg.startsWith("--")) {
        arg = arg.substring(2);
        int index = arg.indexOf('=');
        if (index > 0) {
          String key = arg.substring(0, index);
          String value = arg.substring(index + 1);
          arguments.setProperty(key, value);
        } else {
          arguments.setProperty(arg, arg);
        }
      }
    }

    File profileDir = null;
  
    // The profile directory comes from --profile, or defaults to ".r2" in the user's home.
    if (arguments.getProperty("profile") != null) {
      profileDir = new File(arguments.getProperty("profile"));
    } else {
      profileDir = new File(System.getProperty("user.home") + SEPARATOR + ".r2");
    }
    // An existing plain file at the profile path, or a directory that cannot be created, ends the
    // program with status 1 after a bilingual dialog.
    if (profileDir.isFile()) {
      Toolkit.getDefaultToolkit().beep();
      JOptionPane.showMessageDialog(null, "\"" + profileDir.getAbsolutePath() + "\" jest plikiem. Argument \"profile\" musi wskazywać katalog.\n\"" + profileDir.getAbsolutePath() + " is a file. \"profile\" argument should point to a directory.", "Błąd/Error", JOptionPane.ERROR_MESSAGE);
      System.exit(1);
    }
    if (!profileDir.exists()) {
      if (profileDir.mkdirs() == false) {
        Toolkit.getDefaultToolkit().beep();
        JOptionPane.showMessageDialog(null, "\"" + profileDir.getAbsolutePath() + "\" nie istnieje i nie może zostać utworzony.\n\"" + profileDir.getAbsolutePath() + " does not exist and cannot be created.", "Błąd/Error", JOptionPane.ERROR_MESSAGE);
        System.exit(1);
      }
    }
    // Stored as an absolute path so that saveConfig writes r2.properties to the same place
    // whatever the working directory.
    properties.setProperty("profile", profileDir.getAbsolutePath());
    // Read config
    File configFile = new File(profileDir.getAbsoluteFile() + SEPARATOR + "r2.properties");

    // config stays empty when r2.properties is missing; a directory at that path or a read error
    // exits with status 1.
    if (configFile.isDirectory()) {
      Toolkit.getDefaultToolkit().beep();
      JOptionPane.showMessageDialog(null, "\"" + configFile.getAbsolutePath() + "\" jest katalogiem.\n\"" + profileDir.getAbsolutePath() + " is a directory.", "Błąd/Error", JOptionPane.ERROR_MESSAGE);
      System.exit(1);
    }

    if (configFile.exists()) {
      try (FileInputStream in = new FileInputStream(configFile)) {
        config.load(in);

      } catch (IOException e) {
        Toolkit.getDefaultToolkit().beep();
        JOptionPane.showMessageDialog(null, "\"" + configFile.getAbsolutePath() + "\" nie może zostać odczytany.\n\"" + configFile.getAbsolutePath() + " cannot be read.", "Błąd/Error", JOptionPane.ERROR_MESSAGE);
        System.exit(1);
      }
    }

   
    // Loaded from the classpath next to this class after "profile" is set, so a "profile" key in
    // the resource would replace it. An IOException is only logged at debug level.
    try (InputStream in = getClass().getResourceAsStream("application.properties")) {
      properties.load(in);
    } catch (IOException ex) {
      log.debug(ex);
    }
  }

  public FileWatcher getFileWatcher(){
    return fileWatcher;
  }
    
  public DateFormat getOutlookTimestampFormat(){
    return outlookTimestampFormat;
  }
  
  public DateFormat getOutlookDateFormat(){
    return outlookDateFormat;
  }
  
  /**
   * Sets UI defaults and the locale, then builds the frame, which is packed and shown later on the
   * event dispatch thread. Disabled combo boxes keep the normal foreground color. The bundle
   * language comes from user.language, which falls back to the JVM system property, and the
   * country defaults to empty.
   */
  private void execute() {
    // Global fix
    javax.swing.UIManager.getDefaults().put("ComboBox.disabledForeground", javax.swing.UIManager.getColor("ComboBox.foreground"));

    // Locale: language, country
    translator = ResourceBundle.getBundle("eu.valvalin.r2.messages", new Locale(getSetting("user.language"), getSetting("user.country", "")));
    // The timetable's weeks run Monday to Sunday (Calendar.getInstance() with DAY_OF_WEEK), whatever the system locale.
    Locale.setDefault(Locale.Category.FORMAT, new Locale.Builder().setLocale(Locale.getDefault(Locale.Category.FORMAT)).setUnicodeLocaleKeyword("fw", "mon").build());


    // Relies on the translator built above; a missing key falls back to the key itself, e.g.
    // "FC_FILE_NAME:".
    UIManager.put("FileChooser.fileNameLabelText", translate("FC_FILE_NAME") + ":");
    UIManager.put("FileChooser.saveInLabelText", translate("FC_SAVE_IN") + ":");
    UIManager.put("FileChooser.lookInLabelText", translate("FC_LOOK_IN") + ":");
    UIManager.put("FileChooser.filesOfTypeLabelText", translate("FC_FILE_OF_TYPE") + ":");
    UIManager.put("FileChooser.saveButtonText", translate("FC_SAVE_BUTTON"));
    UIManager.put("FileChooser.openButtonText", translate("FC_OPEN_BUTTON"));
    UIManager.put("FileChooser.cancelButtonText", translate("FC_CANCEL_BUTTON"));

    // Interfaces
    mainFrame = new MainFrame();
    // Registers the frame so that setSession reaches it with the "session" event.
    addPropertyChangeListener(mainFrame);
    
    // Created after the frame because it reports through the frame's status panel; closeSession
    // uninstalls it.
    fileWatcher = new FileWatcher(mainFrame.getStatusPanel());

    // pack and setVisible run on the event dispatch thread, while main's thread returns after
    // queuing them.
    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {
        mainFrame.pack();
        mainFrame.setVisible(true);
      }
    });
  }

  /**
   * Gets config settings
   *
   * @param key key
   * @return value or null if key does not exist
   */
  public String getConfigSetting(String key) {
    // Reads only the config: r2.properties plus any setSetting or Web Start additions. Arguments
    // and system properties are ignored.
    return config.getProperty(key);
  }

  /**
   * Gets config settings
   *
   * @param key key
   * @param defaultValue default value
   * @return value or default if key does not exist
   */
  public String getConfigSetting(String key, String defaultValue) {
    return config.getProperty(key, defaultValue);
  }

  /**
   * Gets application setting
   *
   * @param key key
   * @return value or null if key does not exist
   */
  public String getSetting(String key) {
    // Precedence is the "--key" argument, then config, then the system property; e.g. --db.host=x
    // beats db.host in r2.properties.
    String value = null;

    if ((value = arguments.getProperty(key)) != null) {
      return value;
    }
    if ((value = config.getProperty(key)) != null) {
      return value;
    }

    return System.getProperty(key);
  }
  
  /**
   * Collects config entries whose key starts with prefix and removes the prefix: prefix "db." maps
   * "db.host" to "host". Arguments and system properties are not consulted, and an empty prefix
   * copies the whole config.
   */
  public Properties getSettings(String prefix){
    Properties result = new Properties();
    int len = prefix.length();
    for(Enumeration keys = config.keys(); keys.hasMoreElements();)
    {
      String key = (String)keys.nextElement();
      if(key.startsWith(prefix)){
         result.put(key.substring(len),config.get(key));
      }
    }
    return result;
  }

  public ResourceBundle getTranslator(){
    return translator;
  }
  
  /**
   * Gets application setting
   *
   * @param key key
   * @param def default value
   * @return value or def if key does not exist
   */
  public String getSetting(String key, String def) {
    // Unlike getConfigSetting, def applies only after arguments, config and the system property
    // all lack the key.
    String value = null;

    if ((value = arguments.getProperty(key)) != null) {
      return value;
    }
    if ((value = config.getProperty(key)) != null) {
      return value;
    }

    return System.getProperty(key, def);
  }

  /**
   * Gets a property
   *
   * @param key key
   * @return value or null if key does not exist
   */
  public String getProperty(String key) {
    // These are runtime values rather than saved settings, so setProperty changes are never
    // written by saveConfig.
    return properties.getProperty(key);
  }

  /**
   * Sets a property
   *
   * @param key
   * @param value
   */
  public void setProperty(String key, String value) {
    properties.setProperty(key, value);
  }

  public Properties getProperties() {
    return properties;
  }

  /**
   * Changes memory only; the value reaches r2.properties on the next saveConfig or terminate.
   */
  public void setSetting(String key, String value) {
    config.put(key, value);
  }

  /**
   * Translates using translator
   *
   * @param phrase phrase to translate
   * @return translated text or phrase if phrase does not exist
   */
  public String translate(String phrase) {
    // A missing key falls back to the phrase itself, so callers always get displayable text.
    if (!translator.containsKey(phrase)) {
      return phrase;
    }

    return translator.getString(phrase);
  }

  /**
   * Translates using translator and counter
   *
   * @param phase phrase to translate
   * @param counter count selecting the plural form suffix
   * @return translated text or phrase if phrase does not exist
   */
  public String translate(String phase, int counter) {
    // Suffix 1 for exactly one, 2 when the last digit is 2, 3 or 4 except 12 to 14, otherwise 3; e.g.
    // 1 gives key+"1", 3 and 22 give key+"2", 0, 5, 11 and 12 give key+"3".
    int i = 3;

    if (counter == 1) {
      i = 1;
    } else {
      // Remainders are negative for negative counters, so -2 gives suffix 3 rather than 2.
      int mod = counter % 10;
      int mod100 = counter % 100;
      // For 112, mod is 2 but mod100 is 12, so the suffix stays 3; for 102, mod100 is 2, so the
      // suffix is 2.
      if ((mod == 2 || mod == 3 || mod == 4) && (mod100 < 12 || mod100 > 14)) {
        i = 2;
      }
    }

    return translate(phase + String.valueOf(i));
  }

  /**
   * Detects Windows operating system
   *
   * @return true if system type matches windows
   */
  public boolean isWindows() {
    // Goes through getSetting, so an "--os.name" argument or config entry overrides the JVM value.
    return getSetting("os.name").toLowerCase().contains("win");
  }

  /**
   * Saving application configuration
   *
   * @return true if saved successfully
   */
  public boolean saveConfig(Properties newConfig) {
    // Works on a copy so that config is replaced only after the file is written; an IOException
    // leaves config untouched and returns false.
    Properties cloneConfig = (Properties) config.clone();
    for (Enumeration keys = newConfig.keys(); keys.hasMoreElements();) {
      Object o = keys.nextElement();
      String key = o.toString();
      // Keys in newConfig overwrite existing keys of the same name, and keys absent from it keep
      // their current values, so nothing is removed.
      cloneConfig.setProperty(key, newConfig.getProperty(key));
    }

    try {
      // The date in yyyy-MM-dd becomes the file's header comment.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
      String fileName = properties.getProperty("profile") + SEPARATOR + "r2.properties";
      // false truncates the file, so it holds exactly the merged set.
      try (FileOutputStream out = new FileOutputStream(fileName, false)) {
        cloneConfig.store(out, sdf.format(new Date()));
      }
      config = cloneConfig;
      return true;
    } catch (java.io.IOException ex) {
    }

    return false;
  }

  /**
   * Application termination
   */
  public void terminate() {
    // Merging config into itself rewrites the current values to disk; the result is ignored, and
    // the process exits with 0 either way.
    saveConfig(config);
    System.exit(0);
  }

  public void showException(Container component, Exception ex) {
    // Unwraps one level, as thrown by a background task's get(); the cause then decides the
    // message.
    if (ex instanceof ExecutionException) {
      ex = (Exception) ex.getCause();
    }
    ex.printStackTrace();
    String msg = null;
    if (ex instanceof SQLException) {
      SQLException se = (SQLException) ex;
      msg = se.getMessage();
      // SQL state 28000 (invalid authorization) gets the access-denied text only when the server
      // message contains "does not exist"; otherwise the raw message is shown.
      if ("28000".equals(se.getSQLState())) {
        if (se.getMessage().contains("does not exist")) {
          msg = instance.getInstance().translate("exception.access_denied");
        } else {
          msg = se.getMessage();
        }
      } else if ("28P01".equals(se.getSQLState())) {
        msg = instance.getInstance().translate("exception.access_denied");
      } else if ("08001".equals(se.getSQLState())) {
        msg = instance.getInstance().translate("CONNECTION_REFUSE_MSG");
      } else if ("42501".equals(se.getSQLState())) {
        msg = instance.getInstance().translate("exception.permission_denied");
      } else {
        msg = se.getMessage();
      }
    } else if (ex instanceof eu.valvalin.r2.core.model.exception.ModelException) {
      ModelException me = (ModelException) ex;
      // The key "UNKNOWN_MSG" means the detail lives in the cause, whose message is appended;
      // other messages are used as translation keys.
      if (me.getMessage().equals("UNKNOWN_MSG")) {
        msg = instance.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
      } else {
        msg = instance.getInstance().translate(me.getMessage());
      }
    } else if (ex instanceof ValidationException) {
      ValidationException ve = (ValidationException) ex;
      StringBuilder sb = new StringBuilder();
      sb.append(instance.getInstance().translate("exception.validation")).append(":\n");
      // Each validation error's toString is translated and shown on its own "- " line under the
      // heading.
      for (Object o : ve.getErrors()) {
        sb.append("- ");
        sb.append(instance.getInstance().translate(o.toString()));
        sb.append("\n");
      }
      msg = sb.toString();
    } else if (ex instanceof ApplicationException) {
      msg = instance.getInstance().translate(ex.getMessage());
    } else {
      msg = instance.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
    }
    // Shows a modal error dialog over the given component, titled with the translated ERROR_TITLE.
    JOptionPane.showMessageDialog(component, msg, instance.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
  }

  public Icon generateIcon(Color color, int width, int height) {
    // An image type without alpha; the color fills it, and a one-pixel black outline is drawn
    // inside the edge.
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
    Graphics2D g2d = image.createGraphics();

    g2d.setColor(color);
    g2d.fillRect(0, 0, width, height);

    g2d.setColor(Color.BLACK);
    // width-1 and height-1 keep the outline inside the image: for 16x16 it runs from 0 to 15 on
    // each axis.
    g2d.drawRect(0, 0, width - 1, height - 1);

    return new ImageIcon(image);
  }
  
/**
 * Open an application session as given user
 * 
 * @param login
 * @param passwd
 * @throws ApplicationException
 * @throws SQLException 
 */
  public void openSession(String login, String passwd) throws ApplicationException, SQLException {
    // Passed unchanged to Session.open with limit 0, along with the auth.type (default "db"),
    // auth.user, auth.password and db.ssl settings in params.
    String license = "Community Edition";
    int limit = 0;
    Properties params = new Properties();
    params.setProperty("auth.type",getSetting("auth.type","db"));
    params.setProperty("auth.user",getSetting("auth.user",""));
    params.setProperty("auth.password",getSetting("auth.password",""));
    params.setProperty("db.ssl",getSetting("db.ssl",""));
    Session s = Session.open(login, passwd, getSetting("db.host","localhost"), getSetting("db.name","repertorium_ce"), license, limit, params);
    Setting setting = Setting.selectOneByName("db.version");
    // A missing db.version row is taken as version 1.0.
    String currentDbVersion = ( setting == null ) ? "1.0" : setting.getValue();
    String requiredDbVersion = instance.getInstance().getProperty("reqdbversion");
    // Versions are compared as strings. When the stored one sorts before reqdbversion from
    // application.properties, the updater dialog is shown before the session is published.
    if(currentDbVersion.compareTo(requiredDbVersion)<0){
      UpdaterDialog ud = new UpdaterDialog(getMainFrame(), currentDbVersion, requiredDbVersion,  new  ActionListener() { public void actionPerformed(ActionEvent ae) { 
        if(ae.getActionCommand().equals("COMMAND_UPDATE")){
       }
          if(ae.getActionCommand().equals("COMMAND_UPDATE")){
            
          }
      } } );
      ud.setVisible(true);
    }
    // Fires the "session" change, so listeners see the session only after the version check.
    setSession(s);
  }

  /**
   * Closes current session
   * @throws eu.valvalin.r2.core.ApplicationException 
   */
  public void closeSession() throws ApplicationException {
    // The order is: license cleared, database session closed, listeners told the session is null,
    // file watcher uninstalled. A close that throws stops the sequence before listeners are
    // notified.
    licenseContent = null;
    getSession().close();
    setSession(null);
    fileWatcher.uninstall();
    
  }

  /**
   * Gets application title
   *
   * @return title
   */
  public String getTitle() {
    return "Repertorium CE";
  }

  public static Properties principalToProperties(X500Principal principal) {
    // Splits the distinguished name on commas, then each part on '=': "CN=a,O=b" gives CN -> a and
    // O -> b.
    String[] split = principal.getName().split(",");
    Properties p = new Properties();
    for (String pair : split) {
      String[] pairSplit = pair.split("=");
      p.put(pairSplit[0], pairSplit[1]);
    }
    return p;
  }
  

  public void addPropertyChangeListener(PropertyChangeListener l) {
    propertyChangeSupport.addPropertyChangeListener(l);
  }

  public void addPropertyChangeListeners(PropertyChangeListener[] ls) {
    for (PropertyChangeListener pcl : ls) {
      propertyChangeSupport.addPropertyChangeListener(pcl);
    }
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    propertyChangeSupport.removePropertyChangeListener(l);
  }

  /**
   * Loops over the array returned by getPropertyChangeListeners, so removals do not disturb the
   * loop.
   */
  public void removeAllPropertyChangeListeners() {
    PropertyChangeListener[] listeners = propertyChangeSupport.getPropertyChangeListeners();
    for (PropertyChangeListener l : listeners) {
      propertyChangeSupport.removePropertyChangeListener(l);
    }
  }

  protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
    propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
  }

  protected void fireIndexedPropertyChange(String propertyName, int index, Object oldValue, Object newValue) {
    propertyChangeSupport.fireIndexedPropertyChange(propertyName, index, oldValue, newValue);
  }
  
 /**
  * Returns the live config object, not a copy. saveConfig replaces it with a new object after a
  * successful save, so a reference held from before then no longer reflects current settings.
  */
 public Properties getConfig(){
    return config;
 }
}
