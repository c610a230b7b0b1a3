/*
 * Part of the stand-in game server (see GameServer and Area): the bag and items, shops, stalls, the market and mail.
 */
package server;

final class Trade extends Area {

    Trade(GameServer game) {
        super(game);
    }
}
