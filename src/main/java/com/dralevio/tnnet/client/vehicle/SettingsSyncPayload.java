/*
 * Carries setting values as id and value pairs in the tnnet:client_cfg payload. current builds one
 * from each setting's own value, write sends at most MAX_ENTRIES pairs, and read rebuilds the
 * lists after checking the count. apply hands the lists to NcSettings.applyOverrides, which
 * matches by id, so the order of pairs and any unknown ids do not matter.
 */
package com.dralevio.tnnet.client.vehicle;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Набор значений настроек {@link NcSettings}, передаваемый по id.
 *
 * <p>Wire: {@code varInt count} и {@code count} пар {@code (string id, double value)}.
 * Число пар — {@code min(MAX_ENTRIES, ids.size(), values.length)}.</p>
 *
 * <p>Клиент сопоставляет настройки по строке id, а не по позиции.</p>
 */
public record SettingsSyncPayload(List<String> ids, double[] values)
        implements CustomPacketPayload {

    /**
     * Write keeps only the first 64 pairs; read rejects a larger count with a DecoderException
     * before it allocates the lists.
     */
    public static final int MAX_ENTRIES = 64;
    /**
     * The same length limit is passed to writeUtf and readUtf for each id.
     */
    public static final int MAX_ID = 64;

    public static final CustomPacketPayload.Type<SettingsSyncPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("tnnet", "client_cfg"));

    public static final StreamCodec<FriendlyByteBuf, SettingsSyncPayload> CODEC = StreamCodec.of(
            (buf, p) -> SettingsSyncPayload.write(buf, p),
            SettingsSyncPayload::read);

    static void write(FriendlyByteBuf b, SettingsSyncPayload p) {
        int n = Math.min(MAX_ENTRIES, Math.min(p.ids.size(), p.values.length));
        b.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            b.writeUtf(p.ids.get(i), MAX_ID);
            b.writeDouble(p.values[i]);
        }
    }

    static SettingsSyncPayload read(FriendlyByteBuf b) {
        int n = b.readVarInt();
        if (n < 0 || n > MAX_ENTRIES) {
            throw new DecoderException("tnnet:client_cfg bad count " + n);
        }
        List<String> ids = new ArrayList<>(n);
        double[] v = new double[n];
        for (int i = 0; i < n; i++) {
            ids.add(b.readUtf(MAX_ID));
            v[i] = b.readDouble();
        }
        return new SettingsSyncPayload(ids, v);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** Снимок собственных значений всех настроек {@link NcSettings}. */
    public static SettingsSyncPayload current() {
        List<NcSettings.Key> all = NcSettings.all();
        List<String> ids = new ArrayList<>(all.size());
        double[] v = new double[all.size()];
        for (int i = 0; i < all.size(); i++) {
            ids.add(all.get(i).setting.id);
            // Uses setting.get rather than Key.get, so an override currently in force is not part
            // of the snapshot.
            v[i] = all.get(i).setting.get();
        }
        return new SettingsSyncPayload(ids, v);
    }

    /** Применить переопределения к {@link NcSettings}. */
    public void apply() {
        // Every existing override is cleared first, so a payload with fewer ids also drops the
        // overrides it no longer names.
        NcSettings.applyOverrides(ids, values);
    }
}
