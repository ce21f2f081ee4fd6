/*
 * Starts the account web service and an inspircd process on a free local port, at most once per
 * copy of this class. It then publishes where each server is through the system properties the app
 * reads. waitUntil is the polling loop the other tests use: it runs the main looper so work coming
 * from the servers is delivered while a condition is checked.
 */
package es.dradato;

import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import es.dradato.stub.AccountServer;

/**
 * The servers the app talks to in the tests and the start: Debian's inspircd run with
 * stubs/irc/inspircd.conf, and the account web service stand-in. Each is started once per JVM and
 * the app is pointed at it through its settings (system properties es.dradato.irc, es.dradato.web).
 */
public final class TestServers {
    /**
     * The same password is written into the generated server config and into the app's IRC
     * setting, so the two always agree.
     */
    public static final String IRC_PASSWORD = "clave-servidor";
    public static AccountServer web;
    public static int ircPort;
    private static Process irc;
    /** Run on every turn of waitUntil, before the condition (ChatTestSupport hands started service intents to the service). */
    public static Runnable onIdle;

    private TestServers() {
    }

    // Each Robolectric sandbox (StartTest's native graphics has its own) holds its own copy of this class and
    // its servers, while system properties are shared by the JVM: every call points the setting at this copy's.
    public static synchronized void startWeb() throws Exception {
        if (web == null) {
            web = AccountServer.start(0);
        }
        System.setProperty("es.dradato.web", web.baseUrl());
    }

    public static synchronized void startIrc() throws Exception {
        if (irc != null) {
            System.setProperty("es.dradato.irc", "127.0.0.1:" + ircPort + ":" + IRC_PASSWORD);
            return;
        }
        // Binding to port 0 lets the OS choose a free port; the socket is closed at once so
        // inspircd can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            ircPort = free.getLocalPort();
        }
        File dir = Files.createTempDirectory("ircd").toFile();
        // Fills the template's DIR, PORT, PASS" and MOTD placeholders. PASS is matched together
        // with its closing quote, so only that spot takes the password.
        String conf = new String(Files.readAllBytes(new File("stubs/irc/inspircd.conf").toPath()), StandardCharsets.UTF_8)
                .replace("DIR", dir.getPath()).replace("PORT", String.valueOf(ircPort))
                .replace("PASS\"", IRC_PASSWORD + "\"").replace("MOTD", new File("stubs/irc/motd.txt").getAbsolutePath());
        Files.write(new File(dir, "inspircd.conf").toPath(), conf.getBytes(StandardCharsets.UTF_8));
        // The directory is given to the irc user before the daemon runs as that user, so it can
        // write its files there. waitFor makes sure chown has finished first.
        new ProcessBuilder("chown", "-R", "irc", dir.getPath()).inheritIO().start().waitFor();
        irc = new ProcessBuilder("runuser", "-u", "irc", "--", "/usr/sbin/inspircd",
                "--config=" + new File(dir, "inspircd.conf"), "--nofork")
                .redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
        // The hook kills the daemon when the JVM exits, since with --nofork it is a child process.
        Runtime.getRuntime().addShutdownHook(new Thread(irc::destroy));
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Connects until the port accepts. It gives up after 15 s or as soon as the process
            // has died, and shows the daemon's output in the failure message.
            try (Socket probe = new Socket("127.0.0.1", ircPort)) {
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end || !irc.isAlive()) {
                    fail("inspircd did not start: " + new String(Files.readAllBytes(new File(dir, "out.txt").toPath())));
                }
                Thread.sleep(100);
            }
        }
        System.setProperty("es.dradato.irc", "127.0.0.1:" + ircPort + ":" + IRC_PASSWORD);
    }

    /** Runs the main looper (advancing its clock) until the condition holds, or fails after 30 s. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // The 30 s deadline is wall-clock time. The condition is checked before the first looper
        // turn, so a condition that already holds returns without advancing the clock. Each failed
        // turn advances the looper 50 ms, then sleeps 10 ms so server and socket threads can work.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            if (onIdle != null) {
                onIdle.run();
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }
}
