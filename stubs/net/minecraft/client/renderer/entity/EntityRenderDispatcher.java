// Stand-in for the game's entity renderer, not a renderer: it keeps whether shadows are drawn.
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
    public volatile boolean shouldRenderShadow = true;

    public void m_114468_(boolean renderShadow) { this.shouldRenderShadow = renderShadow; }
}
