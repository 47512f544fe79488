/*
 * Drives the Swing installer on the event thread with its download URLs pointed at local temp
 * files and user.home at a per-test temp directory. Each test lays out a .minecraft tree, starts
 * the installer, clicks INSTALL and checks the status line, the downloaded mod and
 * launcher_profiles.json.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EmptyInstallerTest {
    /**
     * The installed mod file must match these bytes exactly.
     */
    static final byte[] MOD = {'P', 'K', 3, 4, 1, 2, 3};
    /**
     * Tests that pre-create versions/LOADER make Fabric count as installed, and the new profile's
     * lastVersionId must equal it.
     */
    static final String LOADER = "fabric-loader-0.16.9-1.21.4";

    @TempDir static Path served;
    @TempDir Path home;
    Path mc;
    EmptyInstaller installer;

    @BeforeAll
    static void serve() throws Exception {
        var mod = Files.write(served.resolve("client.jar"), MOD);
        var fabric = Files.writeString(served.resolve("fabric-installer.jar"), "not a jar");
        // File URIs let the installer fetch from the local temp directory.
        System.setProperty("empty.mod.url", mod.toUri().toString());
        System.setProperty("empty.fabric.url", fabric.toUri().toString());
    }

    @BeforeEach
    void setHome() {
        // Set before start() so the installer looks for .minecraft under this test's own home.
        System.setProperty("user.home", home.toString());
        mc = home.resolve(".minecraft");
    }

    @AfterEach
    void close() throws Exception {
        if (installer != null) SwingUtilities.invokeAndWait(installer::dispose);
    }

    void start() throws Exception {
        SwingUtilities.invokeAndWait(() -> installer = new EmptyInstaller());
        SwingUtilities.invokeAndWait(() -> {}); // lets detectMinecraft() run
    }

    /** Clicks INSTALL and waits for the button to come back; returns the status line. */
    String clickInstall() throws Exception {
        SwingUtilities.invokeAndWait(installer.installBtn::doClick);
        // Polls at most 600 times 50 ms, about 30 seconds, until the button is enabled again after
        // the install.
        for (int i = 0; i < 600 && !onEdt(installer.installBtn::isEnabled); i++) Thread.sleep(50);
        return onEdt(installer.statusLabel::getText);
    }

    /**
     * Reads Swing state on the event thread; the AtomicReference carries the value back to the
     * test thread.
     */
    static <T> T onEdt(Supplier<T> get) throws Exception {
        var value = new AtomicReference<T>();
        SwingUtilities.invokeAndWait(() -> value.set(get.get()));
        return value.get();
    }

    @Test
    void startFindsMinecraftUnderHome() throws Exception {
        start();
        assertTrue(onEdt(installer.statusLabel::getText).startsWith("Minecraft not found"));
        assertFalse(onEdt(installer.installBtn::isEnabled));
        // Disposes the first window before the second start(); @AfterEach then disposes the
        // second.
        close();

        Files.createDirectories(mc);
        start();
        assertEquals("Ready to install", onEdt(installer.statusLabel::getText));
        assertTrue(onEdt(installer.installBtn::isEnabled));
    }

    @Test
    void installDownloadsModAndAddsProfileOnce() throws Exception {
        Files.createDirectories(mc.resolve("versions").resolve(LOADER));
        var profiles = Files.writeString(mc.resolve("launcher_profiles.json"),
            "{\"profiles\":{\"mine\":{\"name\":\"Mine\"}},\"version\":3}");
        start();

        assertTrue(clickInstall().startsWith("Done!"));
        assertArrayEquals(MOD, Files.readAllBytes(mc.resolve("Empty-Client/mods/empty.jar")));
        var json = Files.readString(profiles);
        // The new profile is placed after the existing entry, so "mine" stays first.
        assertTrue(json.startsWith("{\"profiles\":{\"mine\":{\"name\":\"Mine\"},\"empty-client-1214\":{"), json);
        assertTrue(json.contains("\"lastVersionId\":\"" + LOADER + "\""), json);

        assertTrue(clickInstall().startsWith("Done!"));
        // A second install leaves the file unchanged, so the profile is not added twice.
        assertEquals(json, Files.readString(profiles));
    }

    @Test
    void missingFabricRunsItsInstaller() throws Exception {
        // Only a 1.20.1 loader exists, not LOADER, so the installer runs the served "not a jar"
        // file, which fails.
        Files.createDirectories(mc.resolve("versions/fabric-loader-0.16.9-1.20.1"));
        start();
        assertTrue(clickInstall().startsWith("Error: Fabric installer exited with code "));
        // The Fabric failure stops the install before the Empty-Client directory is created.
        assertFalse(Files.exists(mc.resolve("Empty-Client")));
    }

    @Test
    void profileFileMissingEmptyOrMalformed() throws Exception {
        Files.createDirectories(mc.resolve("versions").resolve(LOADER));
        var profiles = mc.resolve("launcher_profiles.json");
        start();

        assertTrue(clickInstall().startsWith("Done!"));
        // A missing profiles file is not created; the install still succeeds with a warning.
        assertFalse(Files.exists(profiles));
        assertTrue(onEdt(installer.log::getText).contains("WARNING: launcher_profiles.json not found."));

        Files.writeString(profiles, "{\"profiles\":{}}");
        assertTrue(clickInstall().startsWith("Done!"));
        assertTrue(Files.readString(profiles).startsWith("{\"profiles\":{\"empty-client-1214\":{"));

        Files.writeString(profiles, "{\"version\":3}");
        // A file with no "profiles" object is rejected as malformed.
        assertEquals("Error: Malformed launcher_profiles.json", clickInstall());
    }
}
