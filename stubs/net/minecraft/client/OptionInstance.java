// Stand-in for the game's option value holder, not the game.
package net.minecraft.client;

public class OptionInstance<T> {
    private volatile T value;

    public OptionInstance(T value) { this.value = value; }

    public T m_231551_() { return value; }
    public void m_231514_(T value) { this.value = value; }
}
