// Example mod: the rover's client controls; console verbs stand for its key bindings (not part of TN-Net).
package com.example.rover;

import com.dralevio.tnnet.client.side.TnClientVehicles;
import com.dralevio.tnnet.client.vehicle.NcSettings;

import host.ClientMain;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * While the player rides a rover, the held controls go to the server every tick through
 * TnClientVehicles.sendInput. Verbs: {@code input <pitch> <roll> <yaw> <throttle> [buttons]} (hold),
 * {@code vis} (the visual offset and roll), {@code settings [prefix]} (the client's TN-Net values).
 */
final class RoverClient {
    private RoverClient() {}

    private static float pitch, roll, yaw, throttle;
    private static int buttons;

    static void init() {
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Pre.class, e -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null && mc.player.getVehicle() instanceof RoverEntity r)
                TnClientVehicles.sendInput(r, pitch, roll, yaw, throttle, buttons);
        });
        ClientMain.VERBS.put("input", RoverClient::input);
        ClientMain.VERBS.put("vis", a -> vis());
        ClientMain.VERBS.put("settings", RoverClient::settings);
    }

    private static String input(String arg) {
        String[] a = arg.trim().split("\\s+");
        pitch = Float.parseFloat(a[0]);
        roll = Float.parseFloat(a[1]);
        yaw = Float.parseFloat(a[2]);
        throttle = Float.parseFloat(a[3]);
        buttons = a.length > 4 ? Integer.parseInt(a[4]) : 0;
        return String.format(Locale.ROOT, "holding pitch %.2f roll %.2f yaw %.2f throttle %.2f buttons %d%n", pitch, roll, yaw, throttle, buttons);
    }

    private static String vis() {
        Minecraft mc = Minecraft.getInstance();
        Entity v = mc.player == null ? null : mc.player.getVehicle();
        if (v == null) return "not riding\n";
        float[] o = TnClientVehicles.visualOffset(v);
        return String.format(Locale.ROOT, "visual offset yaw %.2f pitch %.2f roll %.2f (rover yaw %.2f, server-authoritative %s, controlled here %s)%n",
                o[0], o[1], TnClientVehicles.visualRoll(v), v.getYRot(), TnClientVehicles.isServerAuthoritative(v), v.isControlledByLocalInstance());
    }

    private static String settings(String prefix) {
        StringBuilder out = new StringBuilder();
        for (NcSettings.Key k : NcSettings.all())
            if (k.setting.id.startsWith(prefix.trim()))
                out.append(String.format(Locale.ROOT, "%s = %s (own %s)%n", k.setting.id, k.get(), k.setting.get()));
        return out.toString();
    }
}
