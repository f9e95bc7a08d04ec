package net.garrafen.qube.player;

/**
 * What the player hands its control overlay about the movie being played
 * (PlayerControl.setPlayerInfo). The overlay reads nothing of it yet.
 */
public class PlayerInfo {
}
