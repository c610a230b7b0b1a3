package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Registration as a new player does it, from the title (T4_511): the account, a role, and after a restart of the
 * MIDlet (the same record stores) the stored account's login (T4_1201) and its role.
 */
public class RegisterTest {

    @Test(timeout = 180000)
    public void registeredAccountLogsInAfterARestart() throws Exception {
        Play.start();
        Play.awaitTrue(() -> Play.top() != null);
        Play.press(-6);                        // closes the touch help shown on the first start
        Play.press(53);                        // connects to the gateway (r=59)
        Play.awaitTrue(() -> Prefetcher.ready);
        Play.press(53);                        // T4_511: the registration panel
        Play.awaitTrue(() -> Play.top() instanceof RegisterForm);
        Play.press(53);
        Play.submit("cmdOk", "carol7");        // the account id
        Play.press(56);
        Play.press(53);                        // 注册帐号: r=66, then r=58's prompt 105
        Play.awaitTrue(() -> Play.top() instanceof ListWidget && ((ListWidget) Play.top()).type == 105);
        Play.press(56);
        Play.press(56);
        Play.press(53);                        // T4_696 closes it: the server list
        Play.awaitTrue(() -> Play.top() instanceof ExpandableMenu);
        Play.press(53);                        // the line: the role list, all slots empty
        Play.press(53);                        // an empty slot: role creation
        Play.awaitState(16);
        Thread.sleep(500);
        int[] pixel = new int[1];
        EmulatorContext emulator = (EmulatorContext) Play.get(Common.class, MIDletBridge.getMicroEmulator(), "emulatorContext");
        emulator.getDisplayComponent().getDisplayImage().getRGB(pixel, 0, 1, 120, 60, 1, 1);
        assertNotEquals(3, pixel[0] & 0xffffff);   // the rows are drawn, not covered by the frame's fill
        for (int i = 0; i < 4; i++) {
            Play.press(56);
        }
        Play.press(53);
        Play.submit("cmdOk", "Carol");         // the role's name
        Play.press(56);
        Play.press(53);                        // T4_542: r=63, r=65, the map
        Play.awaitState(10);

        Play.press(49);                        // the main menu, T4_4, T4_6, T4_17: the program quits
        for (int i = 0; i < 4; i++) {
            Play.press(56);
        }
        Play.press(54);
        for (int i = 0; i < 3; i++) {
            Play.press(56);
        }
        Play.press(54);
        for (int i = 0; i < 10; i++) {
            Play.press(56);
        }
        Play.press(53);
        Play.awaitState(99);
        Thread.sleep(2500);
        Play.restart();
        Play.press(53);                        // T4_1201: the stored account
        Play.awaitState(6);
        for (int i = 0; i < 3; i++) {
            Play.press(56);
        }
        Play.press(53);                        // T4_1070: the server list
        Play.awaitTrue(() -> Play.top() instanceof ExpandableMenu);
        Play.press(53);                        // r=60
        Play.press(53);                        // the line: the role list
        GameCanvas canvas = mi.MainMidlet.gameCanvas;
        Play.awaitTrue(() -> Play.get(GameCanvas.class, canvas, "activeWidget") != null);
        int cardsEnd = (Integer) Play.get(GameCanvas.class, canvas, "listTop") + (Integer) Play.get(GameCanvas.class, canvas, "clipX");
        assertEquals("the role's box lies below the role cards", cardsEnd, ((Screen) Play.get(GameCanvas.class, canvas, "activeWidget")).posY);
        Play.press(53);
        Play.press(53);                        // T4_1003 enters with the role (r=65)
        Play.awaitState(10);
        assertEquals("carol7", DataLoader.userName);
        assertEquals("Carol", DataLoader.localPlayer.name);
    }
}
