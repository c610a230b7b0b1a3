/*
 * Part of the stand-in game server (see GameServer and Area): the account, settings, payment (never paid), notices and GM messages.
 */
package server;

final class Services extends Area {

    Services(GameServer game) {
        super(game);
    }
}
