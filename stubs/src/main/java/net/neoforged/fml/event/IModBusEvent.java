// Stand-in for the loader's net.neoforged.fml.event.IModBusEvent (only what the mod and the host call).
package net.neoforged.fml.event;

/** Marks events that are posted on a mod's own bus rather than on the game bus. */
public interface IModBusEvent {
}
