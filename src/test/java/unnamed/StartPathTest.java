package unnamed;

import static org.junit.Assert.assertEquals;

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
        Play.start();
        Play.quickStart();
        int startX = DataLoader.localPlayer.gridX;
        MainMidlet.gameCanvas.keyPressed(54);
        Thread.sleep(1500);
        MainMidlet.gameCanvas.keyReleased(54);
        Play.awaitTrue(() -> DataLoader.localPlayer.gridX > startX);
        assertEquals(10, Play.state());
        // the world syncs keep the pet's look (the stand-in's 0), its mode applied apart
        assertEquals(0, DataLoader.localPlayer.twin.packedInfo);
    }
}
