// Stand-in for the game's connection to a server, not the game: the mod only asks whether there is one.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
