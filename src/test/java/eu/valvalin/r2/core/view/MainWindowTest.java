package eu.valvalin.r2.core.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.valvalin.r2.Main;
import java.awt.Component;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The main window as Main builds it, and the Settings dialog's connection section while logged out. */
class MainWindowTest {

  static Path profile;

  @BeforeAll
  static void start() throws Exception {
    profile = Files.createTempDirectory("r2profile");
    Main.main(new String[]{"--profile=" + profile});
    SwingUtilities.invokeAndWait(() -> { });
  }

  @Test
  void menusResolveTextsAndIcons() throws Exception {
    MainFrame frame = Main.getInstance().getMainFrame();
    assertTrue(frame.isVisible());
    int items = 0;
    for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
      JMenu menu = frame.getJMenuBar().getMenu(i);
      assertTranslated(menu);
      for (Component c : menu.getMenuComponents()) {
        if (c instanceof JMenuItem) {
          assertTranslated((JMenuItem) c);
          items++;
        }
      }
    }
    assertTrue(items >= 5, "menu items: " + items);
  }

  private static void assertTranslated(AbstractButton button) {
    String text = button.getText();
    assertNotNull(text);
    assertFalse(text.matches("[A-Z0-9_]+") || text.contains("&"), "raw text: " + text);
  }

  @Test
  void connectionSectionSavesToProfile() throws Exception {
    SettingsDialog[] dialog = new SettingsDialog[1];
    SwingUtilities.invokeAndWait(() -> {
      dialog[0] = new SettingsDialog(Main.getInstance().getMainFrame());
      field(dialog[0], "dbHostField").setText("db.test.host");
      field(dialog[0], "dbNameField").setText("r2office");
      dialog[0].saveAction.actionPerformed(null);
    });
    Path config = profile.resolve("r2.properties");
    Properties saved = new Properties();
    for (int i = 0; i < 100 && saved.getProperty("db.name") == null; i++) {
      Thread.sleep(50);
      if (Files.exists(config)) {
        saved.load(new FileInputStream(config.toFile()));
      }
    }
    assertEquals("db.test.host", saved.getProperty("db.host"));
    assertEquals("r2office", saved.getProperty("db.name"));
    assertEquals("db", saved.getProperty("auth.type"));
    assertEquals("db.test.host", Main.getInstance().getSetting("db.host"));
  }

  private static JTextField field(SettingsDialog dialog, String name) {
    try {
      java.lang.reflect.Field f = SettingsDialog.class.getDeclaredField(name);
      f.setAccessible(true);
      return (JTextField) f.get(dialog);
    } catch (ReflectiveOperationException ex) {
      throw new IllegalStateException(ex);
    }
  }
}
