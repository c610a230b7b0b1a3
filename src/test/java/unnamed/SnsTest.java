package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The SNS portal and the camera as a user runs them: the README's example MIDlet (example.SnsExample) runs
 * headless in MicroEmulator against the stand-in portal, opens SnsCanvas and CameraForm through its commands,
 * and keys go to the portal's canvas.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SnsTest {

    private static MIDlet example;
    private static Form screen;

    @BeforeClass
    public static void start() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        portal.Portal.main(new String[] {String.valueOf(port)});
        File jad = File.createTempFile("sns", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-Name: sns-example\nMIDlet-Vendor: mi\nMIDlet-Version: 1.0\n"
                    + "MIDlet-1: sns-example,,example.SnsExample\nPortal: http://127.0.0.1:" + port + "/\n");
        }
        System.setProperty("java.awt.headless", "true");
        System.setProperty("supports.video.capture", "true");
        org.microemu.app.Headless.main(new String[] {
            "--rms", "memory", "--resizableDevice", "240", "320", "--appclassloader", "system", "--propertiesjad", jad.getPath(),
            "example.SnsExample"});
        await(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != null);
        example = org.microemu.MIDletBridge.getCurrentMIDlet();
        screen = (Form) Play.get(example.getClass(), example, "screen");
        await(() -> current() == screen);
    }

    @Test(timeout = 30000)
    public void a_anEmptyNameAsksForTheLogin() throws Exception {
        choose("portal");
        await(() -> SnsCanvas.instance != null && current() == SnsCanvas.instance);
        select("SNS_score");
        key(Canvas.FIRE);
        await(() -> "SNS_14".equals(SnsCanvas.instance.message));
        key(Canvas.DOWN);                                            // a key closes the message
    }

    @Test(timeout = 30000)
    public void b_loginThenSendAScoreAndReadItBack() throws Exception {
        fill(field("userField"), "alice", "okCommand");
        fill(field("passwordField"), "secret", "okCommand");
        select("SNS_score");
        key(Canvas.FIRE);
        await(() -> field("popup") != null);                         // the network notice before the first request
        key(Canvas.FIRE);
        await(() -> !"".equals(field("key")) && "y".equals(section("loadscore").get("A")));
        assertTrue(texts(section("login")).contains("SNS_id：alice"));
        assertTrue(texts(section("loadscore")).contains("（0SNS_34SNS_11）"));
        select("5SNS_4");
        key(Canvas.FIRE);
        await(() -> "SNS_26".equals(SnsCanvas.instance.message));
        assertTrue(texts(section("loadscore")).contains("（1SNS_34SNS_11）"));
        assertEquals(5 * 15, stars().getWidth());                    // 5.0: five stars of 13 pixels and a gap of 2
        key(Canvas.DOWN);
    }

    @Test(timeout = 30000)
    public void c_bbsRefusesAnEmptyPostAndListsAPost() throws Exception {
        select("SNS_bbs");
        key(Canvas.FIRE);
        await(() -> "y".equals(section("gc").get("A")));
        select("[SNS_3]");
        key(Canvas.FIRE);
        fillOpenForm("", "replyCommand");
        await(() -> "The text is empty.".equals(SnsCanvas.instance.message));
        key(Canvas.DOWN);
        select("[SNS_3]");
        key(Canvas.FIRE);
        fillOpenForm("hello board", "replyCommand");
        await(() -> texts(section("gc")).contains("hello board"));
    }

    @Test(timeout = 60000)
    public void d_aPhotoIsTakenAndUploadedToTheBbs() throws Exception {
        SnsCanvas.instance.keyPressed(-6);                           // left soft key: back to the example's screen
        await(() -> current() == screen);
        choose("photo");                                             // first use: the camera is calibrated
        await(() -> current() instanceof CameraForm);
        CameraForm camera = (CameraForm) current();
        ok(camera, 1);
        ok(camera, 3);
        ok(camera, 5);
        await(() -> current() == screen);
        choose("photo");
        await(() -> current() instanceof CameraForm && current() != camera);
        ok((CameraForm) current(), 7);
        await(() -> current() == screen);
        byte[] photo = (byte[]) SnsCanvas.instance.resources.get("file://sns_shot.data");
        assertTrue(Image.createImage(photo, 0, photo.length).getWidth() > 0);
        choose("portal");
        await(() -> current() == SnsCanvas.instance);
        assertTrue(texts(section("gc")).contains("[photo " + photo.length + " bytes]"));
    }

    // ---- helpers ----

    private static Displayable current() {
        return Display.getDisplay(example).getCurrent();
    }

    /** Runs one of the example screen's commands (portal, photo). */
    private static void choose(String command) throws Exception {
        Command c = (Command) Play.get(example.getClass(), example, command);
        ((javax.microedition.lcdui.CommandListener) example).commandAction(c, screen);
    }

    private static Object field(String name) throws Exception {
        return Play.get(SnsCanvas.class, SnsCanvas.instance, name);
    }

    private static void key(int gameAction) throws Exception {
        SnsCanvas.instance.keyPressed(SnsCanvas.instance.getKeyCode(gameAction));
        Thread.sleep(200);
    }

    /** Presses down and waits until the canvas's loop has moved the selection, so a slow machine takes no press twice. */
    private static void down() throws Exception {
        Object at = field("actionItem");
        key(Canvas.DOWN);
        for (int i = 0; i < 40 && field("actionItem") == at; i++) {
            Thread.sleep(50);
        }
    }

    /** Moves the selection down to the item (or section title) that shows this text. */
    private static void select(String text) throws Exception {
        for (int i = 0; i < 40 && !text.equals(text((Hashtable) field("actionItem"))); i++) {
            down();
        }
        assertEquals(text, text((Hashtable) field("actionItem")));
    }

    /** Chooses an input field and types into the form it opens. */
    private static void fill(Object item, String text, String command) throws Exception {
        for (int i = 0; i < 40 && field("actionItem") != item; i++) {
            down();
        }
        assertTrue(field("actionItem") == item);
        key(Canvas.FIRE);
        fillOpenForm(text, command);
        await(() -> text.equals(((Hashtable) item).get("c")));
    }

    private static void fillOpenForm(String text, String command) throws Exception {
        await(() -> current() instanceof Form && current() == field("form"));
        ((TextField) field("textField")).setString(text);
        SnsCanvas.instance.commandAction((Command) field(command), current());
        await(() -> current() == SnsCanvas.instance && (Byte) field("action") == 0);
    }

    /** Presses the camera form's OK once it is in this state. */
    private static void ok(CameraForm camera, int state) throws Exception {
        await(() -> ((Byte) Play.get(CameraForm.class, camera, "state")) == state);
        camera.commandAction((Command) Play.get(CameraForm.class, camera, "okCommand"), camera);
    }

    @SuppressWarnings("unchecked")
    private static Hashtable<String, Object> section(String action) throws Exception {
        for (Object o : (Vector<Object>) field("items")) {
            if (action.equals(((Hashtable<String, Object>) o).get("G"))) {
                return (Hashtable<String, Object>) o;
            }
        }
        throw new AssertionError(action);
    }

    /** The texts of a section's rows. */
    @SuppressWarnings("unchecked")
    private static String texts(Hashtable<String, Object> section) {
        StringBuilder b = new StringBuilder();
        for (Object row : (Vector<Object>) section.get("c")) {
            for (Object item : (Vector<Object>) ((Hashtable<String, Object>) row).get("c")) {
                Object c = ((Hashtable<String, Object>) item).get("c");
                if (c instanceof String) {
                    b.append(c).append('\n');
                }
            }
        }
        return b.toString();
    }

    /** An item's text; a section title's is the text of its first item. */
    @SuppressWarnings("unchecked")
    private static String text(Hashtable<String, Object> item) {
        Object c = item == null ? null : item.get("c");
        if (c instanceof Vector && ((Vector<Object>) c).size() > 0) {
            c = ((Hashtable<String, Object>) ((Vector<Object>) c).elementAt(0)).get("c");
        }
        return c instanceof String ? (String) c : null;
    }

    /** The star picture of the score row. */
    @SuppressWarnings("unchecked")
    private static Image stars() throws Exception {
        for (Object row : (Vector<Object>) section("loadscore").get("c")) {
            for (Object item : (Vector<Object>) ((Hashtable<String, Object>) row).get("c")) {
                if (((Hashtable<String, Object>) item).get("c") instanceof Image) {
                    return (Image) ((Hashtable<String, Object>) item).get("c");
                }
            }
        }
        throw new AssertionError("no stars");
    }

    private static void await(Play.Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
