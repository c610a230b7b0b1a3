/*
 * Part of the stand-in game server (see GameServer): the requests and world-state blocks of one group of
 * the client's jobs. Each part keeps its own state per role and answers from it.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

abstract class Area {

    final GameServer game;

    Area(GameServer game) {
        this.game = game;
    }

    /**
     * The reply to request r of role me (null when the pid is unknown); null when this part does not serve r.
     * The parts are asked in turn before the start path's requests are served, so a part may also answer
     * r=12, r=13 or r=15 (after heard and command have seen it).
     */
    byte[] answer(int r, Map<String, String> q, GameServer.Role me) throws IOException {
        return null;
    }

    interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    /** The reply that body writes. */
    static byte[] bytes(Body body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        body.write(new DataOutputStream(b));
        return b.toByteArray();
    }

    /** The usual refusal: [u8 type][s16 -1][UTF text]; the readers show the text. */
    static byte[] error(int type, String text) throws IOException {
        return bytes(out -> {
            out.writeByte(type);
            out.writeShort(-1);
            out.writeUTF(text);
        });
    }

    /** The text lines of msg= (hex of the UTF-16 text, lines split by '\n': DataLoader.encodeMessage); none without it. */
    static String[] lines(Map<String, String> q) {
        byte[] msg = GameServer.hex(q.get("msg"), -1);
        return msg == null || msg.length == 0 ? new String[0] : new String(msg, StandardCharsets.UTF_16BE).split("\n");
    }

    /** Sees each r=12, r=13 and r=15 request of a known role before it is answered (msg=, type=, teleport= …). */
    void heard(int r, Map<String, String> q, GameServer.Role me) {
    }

    /**
     * Sees one command of a d= queue (12 bytes as Command2.fromBytes reads them: type, model id, payload) of
     * request r (12, 13 or 15); adds to the r=15 reply through update (null for r=12 and r=13).
     */
    void command(int r, byte[] record, GameServer.Role me, GameServer.Update update) {
    }

    /** Writes world-state block bit (Replies' constants) for me; false leaves it to the default, an empty block. */
    boolean block(int bit, GameServer.Role me, DataOutputStream out) throws IOException {
        return false;
    }

    /** The bits this part keeps for the account in the flags of the login reply (GameUtils.flags); none by default. */
    int flags(GameServer.Account a) {
        return 0;
    }

    /** The server's part of that class (Trade keeps the roles' bags, Home their pets). */
    <T extends Area> T part(Class<T> type) {
        for (Area a : game.areas) {
            if (type.isInstance(a)) {
                return type.cast(a);
            }
        }
        throw new IllegalStateException("no " + type.getSimpleName() + " part");
    }

    /** Writes the player's linked unit (its pet) that ends block 0x2; false leaves none (s32 0). */
    boolean twin(GameServer.Role me, DataOutputStream out) throws IOException {
        return false;
    }
}
