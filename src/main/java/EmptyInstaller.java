/*
 * Swing window that installs a Fabric-based client mod into the user's Minecraft directory. The
 * constructor builds the header, the status and log area and the footer button, then queues
 * detectMinecraft, which sets the shared mcDir and enables or disables installing. Clicking
 * INSTALL runs install on a worker thread: it finds or installs a matching Fabric loader version,
 * downloads the mod jar into a separate instance directory, and adds a custom profile to
 * launcher_profiles.json that points at that directory. The worker reaches the UI only through
 * status and log, which post their changes to the event dispatch thread.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.format.DateTimeFormatter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class EmptyInstaller extends JFrame {

    // ── Config ────────────────────────────────────────────────────────────────
    static final String MOD_URL     = System.getProperty("empty.mod.url", "https://dl.modhost.example/client.jar");
    /**
     * Like MOD_URL above, the Fabric installer location comes from a system property, so
     * -Dempty.fabric.url replaces the default without a rebuild.
     */
    static final String FABRIC_URL  = System.getProperty("empty.fabric.url", "https://maven.fabricmc.net/net/fabricmc/fabric-installer/1.0.1/fabric-installer-1.0.1.jar");
    /**
     * MC_VERSION is both passed to the Fabric installer and used as the folder suffix detectFabric
     * looks for, so the two stay matched through this one constant.
     */
    static final String MC_VERSION  = "1.21.4";
    static final String LOADER_VER  = "0.16.9";

    // ── Palette ───────────────────────────────────────────────────────────────
    static final Color BG       = new Color(6,  6,  6);
    static final Color PANEL    = new Color(12, 12, 12);
    static final Color BORDER   = new Color(24, 24, 24);
    static final Color ACCENT   = new Color(68, 136, 204);
    static final Color ACCENT2  = new Color(34,  85, 170);
    static final Color TEXT     = new Color(238, 238, 238);
    static final Color DIM      = new Color(85, 102, 119);
    static final Color OK       = new Color(68,  255, 136);
    static final Color ERR      = new Color(255,  68,  68);
    static final Font  MONO     = new Font(Font.MONOSPACED, Font.PLAIN, 12);
    static final Font  BOLD     = new Font(Font.MONOSPACED, Font.BOLD,  22);
    static final Font  SMALL    = new Font(Font.MONOSPACED, Font.PLAIN, 11);

    // ── UI state ──────────────────────────────────────────────────────────────
    JLabel  statusLabel;
    JTextArea log;
    JButton installBtn;
    /**
     * mcDir is set by detectMinecraft and read by every install step, so installing relies on
     * detection having run first.
     */
    Path mcDir;


    // ── Constructor ───────────────────────────────────────────────────────────
    public EmptyInstaller() {
        super("Empty Client Installer");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(500, 400);
        setResizable(false);
        setLocationRelativeTo(null);
        getContentPane().setBackground(BG);
        setLayout(new BorderLayout(0, 0));

        add(header(),  BorderLayout.NORTH);
        add(center(),  BorderLayout.CENTER);
        add(footer(),  BorderLayout.SOUTH);

        // Deferred so detection runs after the constructor returns; the builders above must
        // already have created statusLabel, log and installBtn, which detectMinecraft touches.
        SwingUtilities.invokeLater(this::detectMinecraft);
    }


    // ── UI builders ───────────────────────────────────────────────────────────
    JPanel header() {
        var p = new JPanel(new BorderLayout()) {
            // Paints its own flat fill and a one-pixel bottom rule instead of calling super.
            protected void paintComponent(Graphics g) {
                g.setColor(PANEL);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(BORDER);
                g.drawLine(0, getHeight()-1, getWidth(), getHeight()-1);
            }
        };
        // Width 0 lets BorderLayout stretch the header across the frame, so only the 58-pixel
        // height matters.
        p.setPreferredSize(new Dimension(0, 58));
        p.setBorder(new EmptyBorder(10, 18, 0, 18));

        var title = new JLabel("empty");
        title.setFont(BOLD);
        title.setForeground(TEXT);

        var sub = new JLabel("v1.0  ·  MC " + MC_VERSION + "  ·  Fabric");
        sub.setFont(SMALL);
        sub.setForeground(DIM);

        var left = new JPanel(new GridLayout(2, 1, 0, 2));
        left.setOpaque(false);
        left.add(title);
        left.add(sub);

        p.add(left);
        return p;
    }

    JPanel center() {
        var p = new JPanel(new BorderLayout(0, 10));
        p.setBackground(BG);
        p.setBorder(new EmptyBorder(14, 18, 8, 18));

        statusLabel = new JLabel("Detecting Minecraft...");
        statusLabel.setFont(SMALL);
        statusLabel.setForeground(DIM);
        p.add(statusLabel, BorderLayout.NORTH);

        log = new JTextArea();
        log.setEditable(false);
        log.setBackground(PANEL);
        log.setForeground(DIM);
        log.setFont(SMALL);
        log.setBorder(new EmptyBorder(8, 10, 8, 10));
        log.setLineWrap(true);
        log.setWrapStyleWord(true);

        var logScroll = new JScrollPane(log);
        logScroll.setBorder(BorderFactory.createLineBorder(BORDER));
        logScroll.setBackground(PANEL);
        p.add(logScroll, BorderLayout.CENTER);

        return p;
    }

    JPanel footer() {
        var p = new JPanel(new BorderLayout(0, 0));
        p.setBackground(BG);
        p.setBorder(new EmptyBorder(0, 18, 16, 18));

        var dir = new JLabel(" ");
        dir.setFont(SMALL);
        dir.setForeground(BORDER);
        dir.setName("dirLabel");
        p.add(dir, BorderLayout.CENTER);

        // Install button — custom flat look
        installBtn = new JButton("INSTALL") {
            protected void paintComponent(Graphics g) {
                var g2 = (Graphics2D) g;
                var grad = new GradientPaint(0, 0, ACCENT2, getWidth(), 0, ACCENT);
                // The gradient runs left to right from ACCENT2 to ACCENT and is reversed while
                // pressed, the only press feedback since border and content fill are turned off
                // below.
                g2.setPaint(getModel().isPressed() ? new GradientPaint(0,0,ACCENT,getWidth(),0,ACCENT2) : grad);
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.setColor(TEXT);
                g2.setFont(SMALL.deriveFont(Font.BOLD));
                var fm = g2.getFontMetrics();
                int x = (getWidth() - fm.stringWidth("INSTALL")) / 2;
                // Centres the baseline vertically: for a 34-pixel button with ascent 11 and
                // descent 3, y = (34 + 11 - 3) / 2 = 21.
                int y = (getHeight() + fm.getAscent() - fm.getDescent()) / 2;
                g2.drawString("INSTALL", x, y);
            }
        };
        installBtn.setPreferredSize(new Dimension(120, 34));
        installBtn.setBorderPainted(false);
        installBtn.setContentAreaFilled(false);
        installBtn.setFocusPainted(false);
        installBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        installBtn.addActionListener(e -> doInstall());

        p.add(installBtn, BorderLayout.EAST);
        return p;
    }


    // ── Detect Minecraft ──────────────────────────────────────────────────────
    void detectMinecraft() {
        mcDir = defaultMcDir();
        // On failure the button is disabled, and the only code that enables it again sits in
        // doInstall, which a disabled button cannot trigger.
        if (mcDir != null && Files.isDirectory(mcDir)) {
            status("Ready to install", TEXT);
            log("Minecraft: " + mcDir);
            log("Instance:  " + mcDir.resolve("Empty-Client"));
        } else {
            status("Minecraft not found — install MC first", ERR);
            log("Could not locate .minecraft. Install Minecraft Launcher first.");
            installBtn.setEnabled(false);
        }
    }

    /**
     * Picks the usual per-OS location without checking that it exists: APPDATA on Windows,
     * Application Support on macOS, otherwise ~/.minecraft; Windows without APPDATA also falls
     * back to the home path.
     */
    Path defaultMcDir() {
        var os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) {
            var appdata = System.getenv("APPDATA");
            if (appdata != null) return Paths.get(appdata, ".minecraft");
        } else if (os.contains("mac")) {
            return Paths.get(System.getProperty("user.home"),
                "Library", "Application Support", "minecraft");
        }
        return Paths.get(System.getProperty("user.home"), ".minecraft");
    }


    // ── Install ───────────────────────────────────────────────────────────────
    void doInstall() {
        // Disabled first so a second click cannot start a parallel install while the worker runs.
        installBtn.setEnabled(false);
        status("Installing...", DIM);
        log.setText("");

        // Downloads and the child process run off the event dispatch thread so the window keeps
        // repainting.
        new Thread(() -> {
            try {
                install();
                status("Done! Open Minecraft Launcher and select \"Empty Client\"", OK);
            } catch (Exception e) {
                status("Error: " + e.getMessage(), ERR);
                log("ERROR: " + e.getMessage());
            } finally {
                // Re-enabled after both success and failure, which allows a retry or a repeat
                // install.
                SwingUtilities.invokeLater(() -> installBtn.setEnabled(true));
            }
        }).start();
    }

    void install() throws Exception {
        // 1. Check / install Fabric
        var fabricId = detectFabric();
        if (fabricId == null) {
            log("Fabric not found — downloading installer...");
            installFabric();
            // Checked again because a zero exit code alone does not prove that a matching version
            // folder was created.
            fabricId = detectFabric();
            if (fabricId == null)
                throw new Exception("Fabric install failed. Check Minecraft is not running.");
        }
        log("Fabric: " + fabricId);

        // 2. Create instance directory
        var instanceDir = mcDir.resolve("Empty-Client");
        var modsDir = instanceDir.resolve("mods");
        Files.createDirectories(modsDir);
        log("Instance:  " + instanceDir);

        // 3. Download mod
        log("Downloading mod...");
        var modPath = modsDir.resolve("empty.jar");
        // Writes straight into the mods folder; an existing empty.jar is truncated and replaced.
        download(MOD_URL, modPath);
        log("Mod saved: " + modPath.getFileName());

        // 4. Inject launcher profile
        var profilesFile = mcDir.resolve("launcher_profiles.json");
        // Without the launcher file the install still counts as done, leaving the profile to be
        // set up by hand.
        if (Files.exists(profilesFile)) {
            injectProfile(profilesFile, instanceDir, fabricId);
            log("Launcher profile: updated");
        } else {
            log("WARNING: launcher_profiles.json not found.");
            log("  Create a profile manually with version: " + fabricId);
        }
    }

    // ── Fabric ────────────────────────────────────────────────────────────────
    String detectFabric() throws IOException {
        var versionsDir = mcDir.resolve("versions");
        if (!Files.isDirectory(versionsDir)) return null;
        // Returns the first versions entry named like fabric-loader-0.16.9-1.21.4; listing order
        // is unspecified, so with several matches any one may be picked.
        try (var stream = Files.list(versionsDir)) {
            return stream
                .map(p -> p.getFileName().toString())
                .filter(s -> s.startsWith("fabric-loader-") && s.endsWith("-" + MC_VERSION))
                .findFirst()
                .orElse(null);
        }
    }

    void installFabric() throws Exception {
        var tmp = Files.createTempDirectory("empty-fabric-");
        var jar = tmp.resolve("fabric-installer.jar");
        download(FABRIC_URL, jar);

        log("Running Fabric installer...");
        // Runs the installer in client mode with the same Java executable as this process, aimed
        // at mcDir with the pinned game and loader versions.
        var pb = new ProcessBuilder(
            javaBin(), "-jar", jar.toString(),
            "client",
            "-dir", mcDir.toString(),
            "-mcversion", MC_VERSION,
            "-loader", LOADER_VER
        );
        // Merging stderr into stdout lets one reader drain all output.
        pb.redirectErrorStream(true);
        var proc = pb.start();

        // Output is read to end of stream before waitFor, so the child cannot stall on a full pipe
        // buffer.
        try (var rd = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
            String line;
            while ((line = rd.readLine()) != null) log("  [fabric] " + line);
        }

        int code = proc.waitFor();
        if (code != 0) throw new Exception("Fabric installer exited with code " + code);
    }

    String javaBin() {
        // Prefers the executable path of the running JVM and falls back to java.home/bin/java when
        // the platform does not report it.
        return ProcessHandle.current().info().command()
            .orElse(System.getProperty("java.home") + "/bin/java");
    }

    // ── Launcher profile ──────────────────────────────────────────────────────
    void injectProfile(Path file, Path gameDir, String versionId) throws IOException {
        String json = Files.readString(file);

        // A plain text search for the profile key makes repeat installs leave the file unchanged
        // instead of adding a duplicate key.
        if (json.contains("\"empty-client-1214\"")) {
            log("Profile already exists, skipping.");
            return;
        }

        String ts = DateTimeFormatter.ISO_INSTANT.format(Instant.now());
        // Backslashes in the game directory are doubled so Windows paths stay valid JSON strings.
        String profile = "\"empty-client-1214\":{"
            + "\"gameDir\":\"" + gameDir.toString().replace("\\", "\\\\") + "\","
            + "\"icon\":\"Diamond_Block\","
            + "\"javaArgs\":\"-Xmx4G -XX:+UseG1GC\","
            + "\"lastVersionId\":\"" + versionId + "\","
            + "\"name\":\"Empty Client\","
            + "\"type\":\"custom\","
            + "\"lastUsed\":\"" + ts + "\""
            + "}";

        // Find "profiles" key, then its closing }
        int profAt = json.indexOf("\"profiles\"");
        if (profAt < 0) throw new IOException("Malformed launcher_profiles.json");
        int first  = json.indexOf('{', profAt);
        // Counts brace nesting from the first brace after the profiles key until it returns to
        // zero, so last lands on the brace closing the profiles object, past any nested profile
        // objects.
        int depth  = 0;
        int last   = first;
        for (int i = first; i < json.length(); i++) {
            if (json.charAt(i) == '{') depth++;
            else if (json.charAt(i) == '}') {
                depth--;
                if (depth == 0) { last = i; break; }
            }
        }

        String inner = json.substring(first + 1, last).trim();
        // A comma is needed only when the object already has entries: for "profiles":{} the
        // trimmed inner text is empty and the entry goes in with no separator.
        String sep   = inner.isEmpty() ? "" : ",";
        // The entry is inserted just before the closing brace, so it becomes the last member of
        // profiles.
        String patched = json.substring(0, last) + sep + profile + json.substring(last);
        Files.writeString(file, patched);
    }

    // ── Download ──────────────────────────────────────────────────────────────
    void download(String rawUrl, Path dst) throws IOException {
        try (var in = URI.create(rawUrl).toURL().openStream();
             var out = Files.newOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            long total = 0;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                total += n;
                // Logs when the running total lands within one buffer length past a multiple of 64
                // KB: 70000 % 65536 = 4464, under 8192, so "68 KB" is logged. Short reads can log
                // twice in one step or skip one.
                if (total % (64 * 1024) < buf.length)
                    log("  " + (total / 1024) + " KB");
            }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────
    void status(String text, Color color) {
        // Both helpers only queue Swing changes, so the worker thread can call them; invokeLater
        // keeps them in call order.
        SwingUtilities.invokeLater(() -> {
            statusLabel.setText(text);
            statusLabel.setForeground(color);
        });
    }

    void log(String msg) {
        SwingUtilities.invokeLater(() -> {
            log.append(msg + "\n");
            // Moving the caret to the end keeps the scroll pane following the newest line.
            log.setCaretPosition(log.getDocument().getLength());
        });
    }

    // ── Main ──────────────────────────────────────────────────────────────────
    public static void main(String[] args) throws Exception {
        // The system look and feel styles stock widgets such as the scroll bars; the
        // custom-painted header and button draw themselves.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        // The frame is built on the event dispatch thread, so the constructor and the detection it
        // queues run there.
        SwingUtilities.invokeLater(() -> new EmptyInstaller().setVisible(true));
    }
}
