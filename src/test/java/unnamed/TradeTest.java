package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import mi.MainMidlet;

/**
 * The bag, a player's stall and mail, played as a user does against the stand-in server; a second player
 * (requests only) keeps a stall and sends mail.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TradeTest {

    private static int seller;

    @BeforeClass
    public static void start() throws Exception {
        Play.start();
        // the second player opens its stall once the first is on the map, which sees it within a heartbeat:
        // two herbs of bag slot 20 at 7 gold each (formatListing: slot, count, gold, silver, copper, item id)
        seller = Play.secondPlayer();
        Play.quickStart();
        Play.request("r=77&pid=" + seller + "&sl=1402000700000000" + "0065");
        GameCanvas.lastTick = 0L;
        Play.awaitTrue(() -> DataLoader.getObject(seller).tier == 3);
    }

    private static Item2 item(int slot) {
        return DataLoader.localPlayer.info.getItem((short) slot);
    }

    static void keys(int... keys) throws Exception {
        for (int key : keys) {
            Play.press(key);
        }
    }

    private static void backToMap() throws Exception {
        for (int i = 0; i < 6 && Play.top() != null; i++) {
            Play.press(-7);
        }
    }

    @Test(timeout = 60000)
    public void a_bagShowsTheItemsInTheirSlotsAndUseTakesOne() throws Exception {
        backToMap();
        // block 0x10: the starting items stand in the bag slots the server named
        assertEquals("Herb", item(20).displayName);
        assertEquals(3, item(21).count);
        assertEquals(201, item(22).itemId);
        keys(49, 56, 56, 54, 56, 56, 53);                // main menu, T4_2, T4_3: the bag
        assertEquals(4, ((Screen) Play.top()).type);
        keys(54, 53, 56, 56, 56, 56, 53, 53);            // the elixir, T4_51 (use), confirm: r=15
        Play.awaitTrue(() -> item(21).count == 2);
        backToMap();
    }

    @Test(timeout = 60000)
    public void ab_aNameWiderThanTheBagsInfoLineScrollsOnPast127Pixels() throws Exception {
        backToMap();
        String name = item(20).displayName;
        item(20).displayName = "Herb of the far northern marshes, picked at dawn and dried";
        keys(49, 56, 56, 54, 56, 56, 53);                // main menu, T4_2, T4_3: the bag, on the herb
        Play.awaitTrue(() -> GameRenderer.scrollOffset > 130);
        backToMap();
        item(20).displayName = name;
    }

    @Test(timeout = 60000)
    public void b_anotherPlayersStallSellsOneItemAcross() throws Exception {
        int gold = DataLoader.localPlayer.fireAffinity;
        keys(53, 56, 53);                                // the players nearby, the seller: menu 51
        keys(56, 53);                                    // T4_107: r=80, the stall's goods
        Play.awaitTrue(() -> Play.top() instanceof ShopItemScreen && ((Screen) Play.top()).type == 11);
        assertEquals(2, ((Item2) DataLoader.emptyList.elementAt(0)).count);
        keys(53, 56, 53, 53);                            // T4_138 (buy), confirm: r=15, then r=80 again
        Play.awaitTrue(() -> item(20).count == 6 && DataLoader.localPlayer.fireAffinity == gold - 7);
        Play.awaitTrue(() -> ((Item2) DataLoader.emptyList.elementAt(0)).count == 1);
        // the seller hears of the sale in its next heartbeat: a command segment (length 12, the seller's id) of a
        // trade (type 16) on the seller's own slot 20
        String heard = GameUtils.toHex(Play.request("r=12&pid=" + seller));
        String id = GameUtils.toHex(new byte[] {(byte) (seller >> 24), (byte) (seller >> 16), (byte) (seller >> 8), (byte) seller});
        assertTrue(heard, heard.toLowerCase().contains(("0c" + id + "10" + id + "010014").toLowerCase()));
        backToMap();
    }

    @Test(timeout = 60000)
    public void c_mailArrivesAndItsAttachmentComesToTheBag() throws Exception {
        // the second player mails one elixir (item 102); a mail to nobody is refused
        String att = "00".repeat(24) + "ff" + "00000066" + "01";
        // the receiver's name as a list of players (r=40) gives it
        Vector roles = new Vector();
        DataLoader.parseItemList(Play.request("r=40&pid=" + seller + "&type=1&page=0"), roles);
        String name = "";
        for (int i = 0; i < roles.size(); i++) {
            if (((Unit2) roles.elementAt(i)).id == DataLoader.localPlayer.id) {
                name = ((Unit2) roles.elementAt(i)).label;
            }
        }
        String text = name + "\nhello\nan elixir for you";
        StringBuffer refusal = new StringBuffer();
        assertEquals(0, DataLoader.parseInventory(Play.request("r=21&pid=" + seller + "&att=" + att + "&msg="
                + GameUtils.toHex("\nhello\nx".getBytes(StandardCharsets.UTF_16BE))), refusal));
        assertEquals("No such receiver.", refusal.toString());
        Play.request("r=21&pid=" + seller + "&att=" + att + "&msg=" + GameUtils.toHex(text.getBytes(StandardCharsets.UTF_16BE)));
        // a role named as a guest (text 1153, quick start) is asked to bind its account instead of seeing its
        // mail boxes (GameCanvas, prompt 106): the mail is read as a bound role
        DataLoader.localPlayer.name = "reader";
        keys(49, 56, 56, 56, 56, 54, 56, 56, 56, 56, 56, 53);   // main menu, T4_4, T4_74: the mail boxes
        Play.awaitTrue(() -> Play.top() instanceof MailListScreen);
        // down from the last box wraps to the first: the cursor stays on the list's rows
        MailListScreen boxes = (MailListScreen) Play.top();
        int first = boxes.getCursor();
        for (int n = 0; n == 0 || n < 15 && boxes.getCursor() != first; n++) {
            keys(56);
            assertTrue(boxes.getSelection() != null);
        }
        assertEquals(first, boxes.getCursor());
        keys(56, 56, 53);                                // the player mail box: r=20, the list
        Play.awaitTrue(() -> Play.top() instanceof ListView && ((Screen) Play.top()).type == 110);
        PetStats mail = (PetStats) DataLoader.pending.elementAt(0);
        assertEquals("hello", mail.title);
        assertEquals(seller, mail.count);
        keys(53, 53);                                    // T4_42: the mail
        assertTrue(Play.top() instanceof MailDetailView);
        int elixirs = item(21).count;
        keys(53, 56, 56, 56, 56, 53);                    // T4_105: take the attachment, r=22
        Play.awaitTrue(() -> item(21).count == elixirs + 1);
        assertEquals(0, mail.strength);
        backToMap();
    }

    @Test
    public void d_aMailRecordReadsItsSenderAndItemIntoTheMailTheMailboxShows() throws Exception {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(b);
        out.writeByte(20);
        out.writeShort(0);
        out.writeByte(1);
        out.writeInt(7);
        out.writeInt(10002);
        out.writeUTF("Ann");
        out.writeUTF("title");
        out.writeUTF("text");
        for (int i = 0; i < 6; i++) {
            out.writeInt(i == 0 ? 30 : 0);
        }
        out.writeInt(102);
        out.writeShort(2);
        out.writeByte(0);
        out.writeLong(0);
        out.writeLong(1000);
        out.writeByte(1);
        // the item record of readItem: a type-29 item (category 4) ends with its effects and count
        out.writeShort(102);
        out.writeShort(2);
        out.writeUTF("Elixir");
        out.writeUTF("");
        out.write(new byte[] {0, 29, 21});
        out.writeInt(12);
        out.write(new byte[] {0, 0, -1, -1, 0, 0, 0, 0, 0, 0, 2, 0, 0});
        Vector mails = new Vector();
        assertEquals(10, DataLoader.parseSimple(b.toByteArray(), mails));
        PetStats mail = (PetStats) mails.elementAt(0);
        assertEquals("Ann", mail.label);
        assertEquals(30, mail.agility);
        assertEquals(2, mail.strength);
        assertTrue(mail.hasAttachment());
        assertEquals("Elixir", mail.item.displayName);
        assertEquals(2, mail.item.count);
        assertEquals(21, mail.item.tier);
    }
    @Test
    public void e_theGoodsOfAStallOrARefusalAreReadFromReply80() throws Exception {
        StringBuffer text = new StringBuffer();
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(b);
        out.writeByte(80);
        out.writeInt(-1);
        out.writeUTF("No stall is open here.");
        assertEquals(10, GameState.parseItemList(b.toByteArray(), text));
        assertEquals("No stall is open here.", text.toString());

        // goods: the item record (its slot byte is the seller's bag slot), then count, order id and date
        b.reset();
        out.writeByte(80);
        out.writeInt(seller);
        out.writeByte(0);
        out.writeByte(1);
        out.writeShort(201);
        out.writeShort(3);
        out.writeUTF("Short sword");
        out.writeUTF("");
        out.write(new byte[] {0, 1, 22});
        out.writeInt(40);
        out.write(new byte[] {50, 50, -1, -1});
        out.write(new byte[42]);
        out.writeInt(1);
        out.writeInt(22);
        out.writeInt(0);
        text.setLength(0);
        GameState.parseItemList(b.toByteArray(), text);
        assertEquals("", text.toString());
        Item2 goods = (Item2) DataLoader.emptyList.elementAt(0);
        assertEquals(22, goods.tier);
        assertEquals(201, goods.id);
        assertEquals(1, goods.count);
    }

    @Test(timeout = 90000)
    public void f_anNpcShopSellsAndBuysForGold() throws Exception {
        int gold = DataLoader.localPlayer.fireAffinity;
        int herbs = item(20).count;
        int elixirs = item(21).count;
        Item2 sword = item(22);
        openMerchantsShop();
        assertEquals(4, DataLoader.emptyList.size());
        keys(53, 56, 53);                                // the herb, T4_138 (buy one): r=15
        Play.awaitTrue(() -> item(20).count == herbs + 1 && DataLoader.localPlayer.fireAffinity == gold - 5);
        keys(53);
        select(54, DataLoader.emptyList.elementAt(1));  // the elixir
        keys(53, 56, 53);
        Play.awaitTrue(() -> item(21).count == elixirs + 1 && DataLoader.localPlayer.fireAffinity == gold - 17);
        keys(53);
        select(52, DataLoader.emptyList.elementAt(0));
        select(56, item(20));                            // down into the own bag, to the sword: T4_44 (sell)
        select(54, sword);
        keys(53, 56, 53);
        assertEquals(null, item(22));
        backToMap();

        // the role's gold is spent elsewhere (an effect of type 12, kind 15, as an NPC's dialogue queues it):
        // 20 are left: the cap (30 gold) is refused (r=15), the refusal shows and the world state is read again
        int me = DataLoader.localPlayer.id;
        int spent = 20 - DataLoader.localPlayer.fireAffinity;
        Play.request("r=15&pid=" + me + "&d=" + GameUtils.toHex(new byte[] {(byte) (me >> 24), (byte) (me >> 16),
                (byte) (me >> 8), (byte) me, 12, (byte) (spent >> 24), (byte) (spent >> 16), (byte) (spent >> 8), (byte) spent, 15, 0, 0}));
        openMerchantsShop();
        select(54, DataLoader.emptyList.elementAt(3));
        keys(53, 56, 53);                                // T4_1 (buy)
        Play.awaitTrue(() -> WorldTest.heard('x', "Not enough gold.") != null && Play.state() == 10);
        Play.awaitTrue(() -> DataLoader.localPlayer.fireAffinity == 20);
        backToMap();
    }

    @Test(timeout = 60000)
    public void g_theCardListsOpenAndCloseWithBack() throws Exception {
        backToMap();
        WorldTest.face(56, 2);                           // facing up (mode 3), T4_2 offers other entries
        for (int list = 0; list < 2; list++) {
            keys(49, 56, 56, 54, 56, 56, 56, 56, 56, 56, 56, 54);   // main menu, T4_2, T4_864
            if (list == 1) {
                keys(56);
            }
            keys(53);                                    // T4_866 or T4_865: r=23, ItemScreen 25 or 26
            Play.awaitTrue(() -> Play.top() instanceof ItemScreen);
            assertEquals(25 + list, ((Screen) Play.top()).type);
            keys(-7);
            assertTrue(!(Play.top() instanceof ItemScreen));
            backToMap();
        }
    }

    /** The merchant (stubs/server/World.java) stands at 7,2; its choice runs NPC function 1 (onAction): r=80. */
    private static void openMerchantsShop() throws Exception {
        WorldTest.walkTo(7, 3);
        WorldTest.face(50, 3);
        WorldTest.talk();
        WorldTest.choose("Shop");
        Play.awaitTrue(() -> Play.top() instanceof ShopItemScreen && ((Screen) Play.top()).type == 10);
    }

    /** Moves the shop screen's cursor with the key until it stands on that item. */
    private static void select(int key, Object wanted) throws Exception {
        for (int i = 0; i < 8 && ((ShopItemScreen) Play.top()).getSelectedItem() != wanted; i++) {
            Play.press(key);
        }
        assertTrue(((ShopItemScreen) Play.top()).getSelectedItem() == wanted);
    }
}
