/*
 * Part of the stand-in game server (see GameServer and Area): battles, mini-games, tournaments, war, skills and tasks.
 */
package server;

final class Combat extends Area {

    Combat(GameServer game) {
        super(game);
    }
}
