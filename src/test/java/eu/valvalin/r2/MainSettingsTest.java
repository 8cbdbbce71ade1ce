/*
 * Checks the order in which Main resolves settings. It calls Main's private init through
 * reflection, with a temporary profile holding r2.properties, JVM system properties and
 * --key=value arguments, then reads each key back.
 */
package eu.valvalin.r2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Main's setting precedence: a --key=value argument over the profile's r2.properties over a JVM property. */
class MainSettingsTest {

  @Test
  void argumentBeatsProfileBeatsJvmProperty(@TempDir Path profile) throws Exception {
    Files.writeString(profile.resolve("r2.properties"), "t.a=file\nt.b=file\n");
    System.setProperty("t.a", "jvm");
    System.setProperty("t.b", "jvm");
    System.setProperty("t.c", "jvm");
    Method init = Main.class.getDeclaredMethod("init", String[].class);
    init.setAccessible(true);
    Main main = Main.getInstance();
    // The array is cast to Object so invoke passes it as the single String[] parameter instead of
    // spreading it. A plain argument without the --key= form is passed along too.
    init.invoke(main, (Object) new String[]{"--profile=" + profile, "--t.a=arg", "ignored"});
    assertEquals("arg", main.getSetting("t.a"));
    assertEquals("file", main.getSetting("t.b"));
    // t.c is set only as a JVM property. t.d is set nowhere, so the given default comes back.
    assertEquals("jvm", main.getSetting("t.c"));
    assertEquals("default", main.getSetting("t.d", "default"));
    assertEquals(new File(profile.toString()).getAbsolutePath(), main.getProperty("profile"));
  }
}
