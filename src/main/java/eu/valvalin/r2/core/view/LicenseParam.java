/*
 * Supplies the license library with its free-trial and full-license parameters. Both keystore
 * parameters read the same bundled "r2.store" resource next to Main but use different aliases and
 * key passwords. Trial eligibility is tracked by four marker files under the user's home
 * directory, whose paths depend on whether os.name contains "Windows". isFTPEligible reports
 * eligibility only when none of them exists, removeFTPEligibility writes all of them, and resetFTP
 * deletes them. These three methods build identical paths and must be kept in step.
 */
package eu.valvalin.r2.core.view;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContent;

import eu.valvalin.r2.Main;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.security.auth.x500.X500Principal;

public class LicenseParam implements de.schlichtherle.license.ftp.LicenseParam {

    public KeyStoreParam getFTPKeyStoreParam() {
        // Keystore entry for trial licenses; unlike the full-license entry below, it supplies a
        // key password.
        return new KeyStoreParam() {

            @Override
            public InputStream getStream() throws IOException {
                String resourceName = "r2.store";

                // With no leading slash the name is resolved relative to Main's package; the
                // returned stream is left open for the caller to close.
                InputStream in = Main.class.getResourceAsStream(resourceName);
                if (in == null) {
                    // Turns a missing resource into an IOException instead of handing back null.
                    throw new FileNotFoundException(resourceName);
                }
                return in;
            }

            @Override
            public String getAlias() {
                return "trial";
            }

            @Override
            public String getStorePwd() {
                return "STORE_PASSWORD_PLACEHOLDER";
            }

            @Override
            public String getKeyPwd() {
                return "STORE_PASSWORD_PLACEHOLDER";
            }
        };
    }

    public int getFTPDays() {
        // Length of the trial period in days.
        return 31;
    }

    public boolean isFTPEligible() {
        String home = System.getProperty("user.home");
        String separator = System.getProperty("file.separator");
        String os = System.getProperty("os.name");

        // profile.dat sits directly in the home directory on every OS; only the other three paths
        // change with the platform.
        File profile = new File(String.format("%1$s%2$sprofile.dat", home, separator));
        File mouse = null;
        File browser = null;
        File fs = null;

        // The test is case-sensitive; every OS name without "Windows" gets the dot-directory paths
        // in the else branch.
        if (os.contains("Windows")) {
            mouse = new File(String.format("%1$s%2$sApplication Data%2$sSynaptics%2$smouse.dat", home, separator));
            browser = new File(String.format("%1$s%2$sApplication Data%2$sMozilla%2$sFirefox%2$sbrowser.dat", home, separator));
            fs = new File(String.format("%1$s%2$sApplication Data%2$sMicrosoft%2$sWindows%2$sntfs.bin", home, separator));
        } else {
            mouse = new File(String.format("%1$s%2$s.synaptics%2$smouse.dat", home, separator));
            browser = new File(String.format("%1$s%2$s.firefox%2$sbrowser.dat", home, separator));
            fs = new File(String.format("%1$s%2$s.filesystem%2$sext3.bin", home, separator));
        }

        // Eligible only when all four files are absent; any one of them is enough to refuse the
        // trial.
        return !(profile.exists() || mouse.exists() || browser.exists() || fs.exists());
    }

    public LicenseContent createFTPLicenseContent() {
        LicenseContent result = new LicenseContent();

        // X500Principal throws IllegalArgumentException if a name string is not a valid
        // distinguished name.
        X500Principal holder = new X500Principal("CN=Trial");
        result.setHolder(holder);

        X500Principal issuer = new X500Principal("CN=Repertorium 2 Trial, OU=Sales, L=Sampletown, ST=M, O=Example Vendor, C=PL, STREET=1 Sample Street 00-000, ST=M");
        result.setIssuer(issuer);

        // The trial license covers one consumer of type "user".
        result.setConsumerAmount(1);
        result.setConsumerType("user");

        Date now = new Date();
        // Issued at the moment this content is created.
        result.setIssued(now);
        // Same subject string that getSubject returns; the two must match.
        result.setSubject("Repertorium 2");

        result.setExtra(3);

        return result;
    }

    /**
     * Appends a fixed byte sequence to each marker file, creating the files and their directories
     * as needed; because of append mode, repeated calls make the files grow. Any exception ends
     * the method silently, but since isFTPEligible needs only one file, writing profile.dat first
     * is already enough to end eligibility.
     */
    public void removeFTPEligibility() {
        try {
            String home = System.getProperty("user.home");
            String separator = System.getProperty("file.separator");
            String os = System.getProperty("os.name");

            File profile = new File(String.format("%1$s%2$sprofile.dat", home, separator));
            // Written before the OS branch, so this file is present on every platform.
            FileOutputStream fos = new FileOutputStream(profile, true);
            fos.write(new byte[]{'*', '[', '<', 0x1e, '&', 'Q', 'F', 0x1e});
            fos.close();

            if (os.contains("Windows")) {
                File synaptic = new File(String.format("%1$s%2$sApplication Data%2$sSynaptics", home, separator));
                synaptic.mkdirs();
                File mouse = new File(synaptic.getAbsolutePath() + separator + "mouse.dat");
                fos = new FileOutputStream(mouse, true);
                fos.write(new byte[]{0x12, 'Q', '\n', 'R', '\f', 'Q', 'Z', 0x03});
                fos.close();

                File mozilla = new File(String.format("%1$s%2$sApplication Data%2$sMozilla%2$sFirefox", home, separator));
                mozilla.mkdirs();
                // Formatting the File uses its path string, giving the same location that
                // isFTPEligible checks.
                File browser = new File(String.format("%1$s%2$sbrowser.dat", mozilla, separator));
                fos = new FileOutputStream(browser, true);
                fos.write(new byte[]{'\0', '[', 0x0b, 0x03, '-', 'Q', 0x01, 0x10});
                fos.close();

                File windows = new File(String.format("%1$s%2$sApplication Data%2$sMicrosoft%2$sWindows", home, separator));
                windows.mkdirs();
                File ntfs = new File(String.format("%1$s%2$sntfs.bin", windows, separator));
                fos = new FileOutputStream(ntfs, true);
                fos.write(new byte[]{0x08, '[', '2', 'Q', 'A', '[', 'F', '3'});
                fos.close();
            } else {
                File synaptic = new File(String.format("%1$s%2$s.synaptics", home, separator));
                synaptic.mkdirs();
                File mouse = new File(synaptic.getAbsolutePath() + separator + "mouse.dat");
                fos = new FileOutputStream(mouse, true);
                fos.write(new byte[]{0x12, 'Q', '\n', 'R', '\f', 'Q', 'Z', 0x03});
                fos.close();

                File mozilla = new File(String.format("%1$s%2$s.firefox", home, separator));
                mozilla.mkdirs();
                File browser = new File(String.format("%1$s%2$sbrowser.dat", mozilla, separator));
                fos = new FileOutputStream(browser, true);
                fos.write(new byte[]{'\0', '[', 0x0b, 0x03, '-', 'Q', 0x01, 0x10});
                fos.close();

                File filesystem = new File(String.format("%1$s%2$s.filesystem", home, separator));
                filesystem.mkdirs();
                File ext3 = new File(String.format("%1$s%2$sext3.bin", filesystem, separator));
                fos = new FileOutputStream(ext3, true);
                fos.write(new byte[]{0x08, '[', '2', 'Q', 'A', '[', 'F', '3'});
                fos.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes the same four marker paths that isFTPEligible checks, so afterwards that method
     * returns true again; each file is only deleted if it exists.
     */
    public static void resetFTP() {
        String home = System.getProperty("user.home");
        String separator = System.getProperty("file.separator");
        String os = System.getProperty("os.name");

        File profile = new File(String.format("%1$s%2$sprofile.dat", home, separator));
        File mouse = null;
        File browser = null;
        File fs = null;

        if (os.contains("Windows")) {
            mouse = new File(String.format("%1$s%2$sApplication Data%2$sSynaptics%2$smouse.dat", home, separator));
            browser = new File(String.format("%1$s%2$sApplication Data%2$sMozilla%2$sFirefox%2$sbrowser.dat", home, separator));
            fs = new File(String.format("%1$s%2$sApplication Data%2$sMicrosoft%2$sWindows%2$sntfs.bin", home, separator));
        } else {
            mouse = new File(String.format("%1$s%2$s.synaptics%2$smouse.dat", home, separator));
            browser = new File(String.format("%1$s%2$s.firefox%2$sbrowser.dat", home, separator));
            fs = new File(String.format("%1$s%2$s.filesystem%2$sext3.bin", home, separator));
        }

        if (profile.exists()) {
            profile.delete();
        }
        if (mouse.exists()) {
            mouse.delete();
        }
        if (browser.exists()) {
            browser.delete();
        }
        if (fs.exists()) {
            fs.delete();
        }
    }

    /**
     * Empty callback.
     */
    public void ftpGranted(LicenseContent lc) {
    }

    @Override
    public String getSubject() {
        return "Repertorium 2";
    }

    public Preferences getPreferences() {
        // User-scope preferences node for the package containing Main.
        return Preferences.userNodeForPackage(Main.class);
    }

    public KeyStoreParam getKeyStoreParam() {
        // Keystore entry for the full license, read from the same resource under the alias "r2"
        // with no key password.
        return new KeyStoreParam() {

            @Override
            public InputStream getStream() throws IOException {
                String resourceName = "r2.store";

                InputStream in = Main.class.getResourceAsStream(resourceName);
                if (in == null) {
                    throw new FileNotFoundException(resourceName);
                }
                return in;
            }

            @Override
            public String getAlias() {
                return "r2";
            }

            @Override
            public String getStorePwd() {
                return "STORE_PASSWORD_PLACEHOLDER";
            }

            @Override
            public String getKeyPwd() {
                return null;
            }
        };
    }

    public CipherParam getCipherParam() {
        // Supplies only the fixed key password for the cipher.
        return new CipherParam() {

            @Override
            public String getKeyPwd() {
                return "CIPHER_PASSWORD_PLACEHOLDER";
            }
        };
    }
}
