// Stand-in for the loader's net.neoforged.neoforge.network.handling.IPayloadContext (only what the mod and the host call).
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.world.entity.player.Player;

/** What a payload handler knows about the payload it got. */
public interface IPayloadContext {
    Connection connection();

    PacketListener listener();

    /** The flow the payload travelled: SERVERBOUND when the server received it. */
    PacketFlow flow();

    /** The player of the play phase (server: the sender; client: the local player). */
    Player player();

    /** Sends a payload back the way it came. */
    void reply(CustomPacketPayload payload);

    /** Ends the running configuration task of this type (server, configuration phase only). */
    void finishCurrentTask(ConfigurationTask.Type type);
}
