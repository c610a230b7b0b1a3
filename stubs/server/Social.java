/*
 * Part of the stand-in game server (see GameServer and Area): player interaction, teams, duels, invitations, friends and guilds.
 */
package server;

final class Social extends Area {

    Social(GameServer game) {
        super(game);
    }
}
