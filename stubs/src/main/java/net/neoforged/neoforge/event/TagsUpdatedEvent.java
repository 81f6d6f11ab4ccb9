// Stand-in for the loader's net.neoforged.neoforge.event.TagsUpdatedEvent (only what the mod and the host call).
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

/** Posted after tags were (re)loaded. */
public class TagsUpdatedEvent extends Event {
    public enum UpdateCause { SERVER_DATA_LOAD, CLIENT_PACKET_RECEIVED }

    private final UpdateCause cause;

    public TagsUpdatedEvent(UpdateCause cause) {
        this.cause = cause;
    }

    public UpdateCause getUpdateCause() { return cause; }
}
