package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.Test;

import mi.MainMidlet;

/**
 * The start job as a new player does it: the MIDlet runs headless in MicroEmulator against the
 * stand-in game server, and keys take it from the title menu through quick start to the world map,
 * where holding a direction key walks the player.
 */
public class StartPathTest {

    @Test(timeout = 120000)
    public void quickStartReachesTheWorldMapAndWalks() throws Exception {
        int port;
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
            "--appclassloader", "system", "--propertiesjad", jad.getPath(), "mi.MainMidlet"});

        awaitState(1);
        press(-6);              // closes the touch help shown on the first start
        press(56);              // down to T4_15, the quick start entry
        press(53);              // connects to the gateway (r=59)
        awaitTrue(() -> Prefetcher.ready);
        press(53);
        awaitState(31);         // avatar pick
        press(53);              // quick start r=67, enter r=65, download, world
        awaitState(10);
        press(-7);              // closes the account panel
        Thread.sleep(500);

        int startX = DataLoader.localPlayer.gridX;
        MainMidlet.gameCanvas.keyPressed(54);
        Thread.sleep(1500);
        MainMidlet.gameCanvas.keyReleased(54);
        awaitTrue(() -> DataLoader.localPlayer.gridX > startX);
        assertEquals(10, state());
    }

    private static void press(int key) throws InterruptedException {
        MainMidlet.gameCanvas.keyPressed(key);
        Thread.sleep(150);
        MainMidlet.gameCanvas.keyReleased(key);
        Thread.sleep(400);
    }

    private static int state() throws Exception {
        Field f = GameCanvas.class.getDeclaredField("screenState");
        f.setAccessible(true);
        return f.getInt(null);
    }

    private static void awaitState(int wanted) throws Exception {
        awaitTrue(() -> state() == wanted);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    private static void awaitTrue(Check check) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!check.holds()) {
            assertTrue("timed out; state " + state(), System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}
