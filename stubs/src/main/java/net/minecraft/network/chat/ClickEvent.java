// Stand-in for the game's net.minecraft.network.chat.ClickEvent (only what the mod and the host call).
package net.minecraft.network.chat;

import java.util.Objects;

public class ClickEvent {
    /**
     * The game's Action enum also offers opening a URL and copying to the clipboard.
     */
    public enum Action { RUN_COMMAND, SUGGEST_COMMAND }

    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() { return action; }

    public String getValue() { return value; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClickEvent c && action == c.action && Objects.equals(value, c.value);
    }

    @Override
    public int hashCode() { return Objects.hash(action, value); }

    @Override
    public String toString() { return "ClickEvent{" + action + ", '" + value + "'}"; }
}
