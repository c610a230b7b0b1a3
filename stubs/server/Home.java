/*
 * Part of the stand-in game server (see GameServer and Area): pets, marriage and weddings, the home, garden and hot spring, mercenaries, renting and records.
 */
package server;

final class Home extends Area {

    Home(GameServer game) {
        super(game);
    }
}
