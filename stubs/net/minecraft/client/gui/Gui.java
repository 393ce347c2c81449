// Stand-in for the game's in-game GUI, not the game: the overlay message is printed.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Gui {
    public void m_93063_(Component message, boolean animateColor) {
        System.out.println("[overlay] " + message.getString());
    }
}
