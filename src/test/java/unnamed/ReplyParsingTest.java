package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start path's reply readers (server list, login) and the map's blocked cells that walking obeys. */
public class ReplyParsingTest {

    @BeforeClass
    public static void device() {
        // the text helpers measure fonts, which needs the emulator's device
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[0]);
    }

    private interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    private static byte[] bytes(Body body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        body.write(new DataOutputStream(b));
        return b.toByteArray();
    }

    @Test
    public void serverListIsStoredOnlyFromAWholeGatewayReply() throws IOException {
        assertEquals(1, DataLoader.countZones(bytes(out -> {
            out.writeByte(59);
            out.writeByte(2);
            for (int i = 1; i <= 2; i++) {
                out.writeUTF("S" + i);
                out.writeUTF("http://127.0.0.1:90" + i + "/m/h?");
                out.writeUTF("acc" + i);
            }
        })));
        assertArrayEquals(new String[] {"S1", "S2"}, GameUtils.serverNames);
        assertArrayEquals(new String[] {"acc1", "acc2"}, GameUtils.accounts);
        assertEquals("http://127.0.0.1:902/m/h?", GameUtils.serverUrls[1]);

        // another reply type, an empty list and a truncated list let the caller try the next gateway
        assertEquals(-11, DataLoader.countZones(bytes(out -> out.writeByte(60))));
        assertEquals(-11, DataLoader.countZones(bytes(out -> {
            out.writeByte(59);
            out.writeByte(0);
            out.writeUTF("none");
        })));
        assertEquals(-5, DataLoader.countZones(bytes(out -> {
            out.writeByte(59);
            out.writeByte(3);
            out.writeUTF("S9");
        })));
        assertArrayEquals(new String[] {"S1", "S2"}, GameUtils.serverNames);

        // a notice carries its text and a footer
        assertEquals(-45, DataLoader.countZones(bytes(out -> {
            out.writeByte(59);
            out.writeByte(-45);
            out.writeUTF("closed");
            out.writeUTF("back soon");
        })));
        assertEquals("closed", GameUtils.statusText);
        assertEquals("back soon", DataLoader.footerText);
    }

    @Test
    public void loginReplyKeepsTheSessionOrReportsTheRefusal() throws IOException {
        assertEquals(-3, DataLoader.parseLogin(bytes(out -> {
            out.writeByte(60);
            out.writeShort(-3);
            out.writeUTF("wrong password");
        })));
        assertEquals("wrong password", GameUtils.statusText);

        assertEquals(0, DataLoader.parseLogin(bytes(out -> {
            out.writeByte(67);
            out.writeShort(0);
            out.writeUTF("uid7");
            out.writeUTF("key7");
            out.writeUTF("");
            out.writeUTF("");
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(0);      // no roles
            out.writeByte(0);      // no lines
            out.writeByte(0);
            out.writeInt(4242);    // session, sent back as &s=
            out.writeByte(1);      // quick start hands out the credentials
            out.writeUTF("guest1");
            out.writeUTF("pw1");
        })));
        assertEquals("uid7", GameUtils.forumUrl);
        assertEquals("guest1", DataLoader.userName);

        assertEquals(-11, DataLoader.parseLogin(bytes(out -> {
            out.writeByte(60);
            out.writeShort(0);
            out.writeUTF("uid8");
        })));
    }

    @Test
    public void blockedCellsStopWalkingAndOffMapCellsDoNot() throws IOException {
        TileMap map = new TileMap(0);
        map.load(new DataInputStream(new ByteArrayInputStream(bytes(out -> {
            out.writeUTF("");
            out.writeByte(0);      // no layers
            out.writeByte(30);
            out.writeByte(4);
            out.writeByte(2);      // two words of blocked-cell bits
            out.writeLong(0L);
            out.writeLong(1L << 31); // cell 95: column 5, row 3
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(0);
        }))));
        assertFalse(map.isClearAt(5, 3));
        assertTrue(map.isClearAt(4, 3));
        assertTrue(map.isClearAt(5, 2));
        assertTrue(map.isClearAt(30, 3));
    }
}
