// Stand-in for the loader's net.neoforged.neoforge.common.ModConfigSpec (only what the mod and the host call).
package net.neoforged.neoforge.common;

public final class ModConfigSpec {
    private ModConfigSpec() {}

    /** A boolean config entry holding its current value. */
    public static final class BooleanValue {
        private volatile boolean value;

        public BooleanValue(boolean defaultValue) {
            this.value = defaultValue;
        }

        public boolean get() { return value; }

        public Boolean getAsBoolean() { return value; }

        public void set(boolean value) { this.value = value; }
    }
}
