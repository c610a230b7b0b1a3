package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SocialTest {

    static int second;

    @BeforeClass
    public static void startGame() throws Exception {
        Play.start();
        Play.quickStart();
        second = Play.secondPlayer();
    }

    @Test(timeout = 60000)
    public void a_secondPlayerAppears() throws Exception {
        GameCanvas.lastTick = 0L;
        Thread.sleep(3000);
        System.out.println("objects: " + DataLoader.cacheTable);
        Play.awaitTrue(() -> DataLoader.getObject(second) != null);
        assertEquals(DataLoader.getObject(second).name.length() > 0, true);
    }
}
