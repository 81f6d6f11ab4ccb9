// Stand-in for the game's net.minecraft.network.protocol.common.ClientboundUpdateTagsPacket (only what the host calls).
package net.minecraft.network.protocol.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

/**
 * The server's entity type tags (tag id to the ids of its types), sent in configuration and to
 * every player after /reload; the client binds them on its registry in place of its own.
 */
public record ClientboundUpdateTagsPacket(Map<ResourceLocation, List<ResourceLocation>> tags)
        implements Packet<ClientCommonPacketListener> {
    public static final PacketType<ClientboundUpdateTagsPacket> TYPE =
            new PacketType<>(PacketFlow.CLIENTBOUND, ResourceLocation.withDefaultNamespace("update_tags"));
    /**
     * Unlike the game's packet, which carries the tags of every synced registry and lists each
     * tag's members as registry network ids, this stub carries only entity type tags and writes
     * the tag and every member id as a string.
     */
    public static final StreamCodec<FriendlyByteBuf, ClientboundUpdateTagsPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.tags.size());
                p.tags.forEach((tag, ids) -> {
                    buf.writeUtf(tag.toString()).writeVarInt(ids.size());
                    for (ResourceLocation id : ids) buf.writeUtf(id.toString());
                });
            },
            buf -> {
                Map<ResourceLocation, List<ResourceLocation>> tags = new LinkedHashMap<>();
                for (int n = buf.readVarInt(); n > 0; n--) {
                    List<ResourceLocation> ids = tags.computeIfAbsent(ResourceLocation.parse(buf.readUtf()), k -> new ArrayList<>());
                    for (int m = buf.readVarInt(); m > 0; m--) ids.add(ResourceLocation.parse(buf.readUtf()));
                }
                return new ClientboundUpdateTagsPacket(tags);
            });

    public static ClientboundUpdateTagsPacket of(Map<TagKey<EntityType<?>>, List<EntityType<?>>> loaded) {
        Map<ResourceLocation, List<ResourceLocation>> tags = new LinkedHashMap<>();
        loaded.forEach((t, types) -> tags.put(t.location(), types.stream().<ResourceLocation>map(EntityType::getKey).toList()));
        return new ClientboundUpdateTagsPacket(tags);
    }

    /** Client main thread: replaces the registry's tags with these, then posts TagsUpdatedEvent. */
    public void bind() {
        Map<TagKey<EntityType<?>>, List<EntityType<?>>> bound = new LinkedHashMap<>();
        tags.forEach((tag, ids) -> bound.put(TagKey.create(Registries.ENTITY_TYPE, tag),
                ids.stream().<EntityType<?>>map(EntityType::getOrRegisterPlain).toList()));
        Registry<EntityType<?>> r = BuiltInRegistries.ENTITY_TYPE;
        synchronized (r) {
            r.resetTags();
            bound.forEach(r::bindTag);
        }
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED));
    }

    @Override
    public PacketType<ClientboundUpdateTagsPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ClientCommonPacketListener listener) {
        listener.handleUpdateTags(this);
    }
}
