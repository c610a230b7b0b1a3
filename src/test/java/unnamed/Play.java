package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;

import mi.MainMidlet;

/**
 * Plays the program as a user does, for the tests: the stand-in game server and the MIDlet run headless in
 * this JVM, keys go to the game canvas, and a second player is played by sending its requests to the server
 * as the client sends them.
 */
final class Play {

    static int port;

    private Play() {
    }

    /** Starts the stand-in server and the MIDlet (memory record stores, so each test class starts anew). */
    static void start() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server.GameServer.main(new String[] {String.valueOf(port)});
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-Name: game-client\nMIDlet-Vendor: mi\nMIDlet-Version: 1.0\n"
                    + "MIDlet-1: game-client,,mi.MainMidlet\n"
                    + "Gateway: http://127.0.0.1:" + port + "/m/h?\n");
        }
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {
            "--rms", "memory", "--resizableDevice", "240", "320", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "mi.MainMidlet"});
        awaitState(1);
    }

    /**
     * Starts the MIDlet again after it quit, in this JVM: the memory record stores are kept, as on a phone, and
     * what a new VM builds in its static parts (the canvas, the network and loading workers) is built anew.
     */
    static void restart() throws Exception {
        MainMidlet.gameCanvas = null;
        DataLoader.network = new Crypto();
        Prefetcher.instance = new Prefetcher();
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
        awaitState(1);
    }

    /** From the title menu through quick start to the world map, with the account panel closed. */
    static void quickStart() throws Exception {
        awaitTrue(() -> top() != null);
        keyUntil(-6, () -> top() == null);      // closes the touch help shown on the first start
        press(56);              // down to T4_15, the quick start entry
        press(53);              // connects to the gateway (r=59)
        awaitTrue(() -> Prefetcher.ready);
        keyUntil(53, () -> state() == 31);      // avatar pick
        press(53);              // quick start r=67, enter r=65, download, world
        awaitState(10);
        awaitTrue(() -> top() != null);
        keyUntil(-7, () -> top() == null);      // closes the account panel
        Thread.sleep(500);
    }

    /** A key press, quicker than press, held until the game has taken it (up to a second). */
    static void key(int code) throws Exception {
        MainMidlet.gameCanvas.keyPressed(code);
        Thread.sleep(40);
        for (int i = 0; i < 24 && (Integer) get(GameCanvas.class, null, "pendingInput") == code; i++) {
            Thread.sleep(40);
        }
        MainMidlet.gameCanvas.keyReleased(code);
        Thread.sleep(60);
    }

    /**
     * Presses a key until done holds (a press while the game is busy, or before a screen's commands are set,
     * does nothing).
     */
    static void keyUntil(int code, Check done) throws Exception {
        for (int tries = 0; tries < 8 && !done.holds(); tries++) {
            key(code);
            for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end && !done.holds(); ) {
                Thread.sleep(40);
            }
        }
        assertTrue("key " + code + " had no effect on " + top(), done.holds());
    }

    static void press(int key) throws InterruptedException {
        MainMidlet.gameCanvas.keyPressed(key);
        Thread.sleep(150);
        MainMidlet.gameCanvas.keyReleased(key);
        Thread.sleep(400);
    }

    static void hold(int key, long millis) throws InterruptedException {
        MainMidlet.gameCanvas.keyPressed(key);
        Thread.sleep(millis);
        MainMidlet.gameCanvas.keyReleased(key);
        Thread.sleep(400);
    }

    static int state() throws Exception {
        return (Integer) get(GameCanvas.class, null, "screenState");
    }

    static void awaitState(int wanted) throws Exception {
        awaitTrue(() -> state() == wanted);
    }

    /** A field of the program, read by name (null target: a static field). */
    static Object get(Class<?> type, Object target, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** The screen on top of the game canvas's screen stack, or null. */
    static Object top() throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod("peekScreen");
        m.setAccessible(true);
        return m.invoke(MainMidlet.gameCanvas);
    }

    /** How many screens of that type the game canvas's screen stack holds. */
    static int shown(int type) throws Exception {
        int n = 0;
        for (Object screen : (java.util.Vector) get(GameCanvas.class, MainMidlet.gameCanvas, "screenStack")) {
            n += ((Screen) screen).type == type ? 1 : 0;
        }
        return n;
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void awaitTrue(Check check) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!check.holds()) {
            assertTrue("timed out; state " + state(), System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    /**
     * On a form of the program (an LCDUI screen over the canvas): fills its text fields in order and gives
     * it the program's command of that name (GameCanvas cmdOk, cmdCancel2 ...).
     */
    static void submit(String command, String... texts) throws Exception {
        awaitTrue(() -> MainMidlet.display.getCurrent() instanceof javax.microedition.lcdui.Form);
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) MainMidlet.display.getCurrent();
        for (int i = 0, t = 0; i < form.size() && t < texts.length; i++) {
            if (form.get(i) instanceof javax.microedition.lcdui.TextField) {
                ((javax.microedition.lcdui.TextField) form.get(i)).setString(texts[t++]);
            }
        }
        lastForm = form;
        MainMidlet.gameCanvas.commandAction((javax.microedition.lcdui.Command) get(GameCanvas.class, null, command), form);
        Thread.sleep(600);
    }

    private static javax.microedition.lcdui.Displayable lastForm;

    /** The text of the alert the program put over the last submitted form; dismissing it shows the form again. */
    static String alert() throws Exception {
        awaitTrue(() -> MainMidlet.display.getCurrent() instanceof javax.microedition.lcdui.Alert);
        String text = ((javax.microedition.lcdui.Alert) MainMidlet.display.getCurrent()).getString();
        MainMidlet.display.setCurrent(lastForm);
        return text;
    }

    /** Sends a request to the stand-in server as the client does (the query after /m/h?); the reply's bytes. */
    static byte[] request(String query) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + port + "/m/h?" + query).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** A second player: quick start (r=67) and enter the game (r=65), as the client sends them; its role id. */
    static int secondPlayer() throws Exception {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(request("r=67&d=00000000")));
        in.readByte();
        in.readShort();
        String uid = in.readUTF();
        for (int i = 0; i < 3; i++) {
            in.readUTF();
        }
        in.readByte();
        in.readByte();
        in.readByte();
        int pid = in.readInt();
        request("r=65&pid=" + pid + "&uid=" + uid + "&b=0");
        return pid;
    }
}
