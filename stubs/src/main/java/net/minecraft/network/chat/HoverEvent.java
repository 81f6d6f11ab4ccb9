// Stand-in for the game's net.minecraft.network.chat.HoverEvent (only what the mod and the host call).
package net.minecraft.network.chat;

import java.util.Objects;

public class HoverEvent {
    public static final class Action<T> {
        /**
         * SHOW_TEXT is the only action in this stub; the game's HoverEvent also shows an item or
         * an entity.
         */
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text", Component.class);

        private final String name;
        private final Class<T> valueType;

        private Action(String name, Class<T> valueType) {
            this.name = name;
            this.valueType = valueType;
        }

        public String getName() { return name; }

        @Override
        public String toString() { return name; }
    }

    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> getAction() { return action; }

    /** The value if this event has the given action, else null. */
    public <T> T getValue(Action<T> action) {
        return this.action == action ? action.valueType.cast(value) : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HoverEvent h && action == h.action && Objects.equals(value, h.value);
    }

    @Override
    public int hashCode() { return Objects.hash(action, value); }

    @Override
    public String toString() { return "HoverEvent{" + action + ", " + value + "}"; }
}
