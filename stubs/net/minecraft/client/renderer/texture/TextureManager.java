// Stand-in for the game's texture manager, not a renderer: the mod only fetches it.
package net.minecraft.client.renderer.texture;

public class TextureManager {
}
