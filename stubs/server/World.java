/*
 * Part of the stand-in game server (see GameServer and Area): the world map, NPCs and their services, monsters on the map, teleports and chat.
 */
package server;

final class World extends Area {

    World(GameServer game) {
        super(game);
    }
}
