import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside the phone: boots MicroEmulator headless on the game's JAD, as
 * org.microemu.app.Headless does, and has the host's MIDlet class loader load the test class, so
 * that the test sees the game's classes as the host loaded them. JUnit stays the runner's own.
 * Each test class runs in a JVM of its own, with an empty RMS.
 */
public class InPhone extends BlockJUnit4ClassRunner {

    public InPhone(Class<?> test) throws Exception {
        super(load(test));
    }

    private static Class<?> load(Class<?> test) throws Exception {
        // A fresh home directory for each JVM gives the file-backed RMS an empty store.
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        return boot().loadClass(test.getName());
    }

    /** Starts the game from its JAD, as the phone does; returns the loader of its classes. */
    public static MIDletClassLoader boot() throws Exception {
        // The MIDlet current before the boot is kept so that it is not taken for the new one.
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "relaxed",
                "--appclasspath", "target/classes", "--propertiesjad", "target/suslik.jad", "GMidlet"});
        // Waits at most 100 times 50 ms, 5 s, for the game's MIDlet.
        for (int i = 0; i < 100; i++) {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet != before) {
                MIDletClassLoader loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
                // JUnit and Hamcrest come from the test's own loader, so the test class's
                // annotations and asserts are the classes the runner knows.
                share(loader, org.junit.Test.class);
                share(loader, org.hamcrest.Matcher.class);
                return loader;
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("the MIDlet did not start");
    }

    /** Lets the classes of the jar that holds c come from the test's own loader. */
    private static void share(MIDletClassLoader loader, Class<?> c) throws Exception {
        try (ZipFile jar = new ZipFile(c.getProtectionDomain().getCodeSource().getLocation().getPath())) {
            for (Enumeration<? extends ZipEntry> e = jar.entries(); e.hasMoreElements();) {
                String name = e.nextElement().getName();
                // Drops ".class" (6 chars) and turns the entry path into a class name.
                if (name.endsWith(".class"))
                    loader.disableClassPreporcessing(name.substring(0, name.length() - 6).replace('/', '.'));
            }
        }
    }
}
