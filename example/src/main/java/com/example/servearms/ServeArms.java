// Example mod: stands for a weapon mod that uses TN-Net's anti-air API (not part of TN-Net).
package com.example.servearms;

import com.dralevio.tnnet.aa.LagComp;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Registers the missile type {@code servearms:missile} and the command {@code /servearms fire <x> <y> <z>}. */
public final class ServeArms {
    /**
     * Built when the class loads; init registers it under servearms:missile.
     */
    public static final EntityType<MissileEntity> MISSILE = new EntityType<>(MissileEntity::new, 0.5F, 0.5F, 10, 1, true);

    private ServeArms() {}

    public static void init(IEventBus modBus) {
        BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("servearms", "missile"), MISSILE);
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> e.getDispatcher().register(Commands.literal("servearms")
                .then(Commands.literal("fire").then(Commands.argument("x", DoubleArgumentType.doubleArg())
                        .then(Commands.argument("y", DoubleArgumentType.doubleArg())
                                .then(Commands.argument("z", DoubleArgumentType.doubleArg()).executes(ServeArms::fire)))))));
    }

    /** The player shoots from its eyes toward the point it aims at (256 blocks); a hit shoots the target down. */
    private static int fire(CommandContext<CommandSourceStack> c) {
        ServerPlayer p = c.getSource().getPlayer();
        // A console or command block has no player to shoot from, so the command fails and returns
        // 0.
        if (p == null) {
            c.getSource().sendFailure(Component.literal("[servearms] стреляет только игрок"));
            return 0;
        }
        ServerLevel level = (ServerLevel) p.level();
        Vec3 from = p.getEyePosition();
        Vec3 aim = new Vec3(DoubleArgumentType.getDouble(c, "x"), DoubleArgumentType.getDouble(c, "y"),
                DoubleArgumentType.getDouble(c, "z"));
        // The ray always runs 256 blocks from the eyes along the aim direction, however near the
        // aimed point is: aiming 10 blocks away still reaches 256.
        Vec3 to = from.add(aim.subtract(from).normalize().scale(256));
        // Excludes the shooter, whose own hitbox surrounds the start of the ray.
        Predicate<Entity> canHit = e -> e != p;
        // How many ticks to rewind targets for this player; zero or less means no rewind took
        // place.
        double ticks = LagComp.rewindTicks(p);
        LagComp.RewoundHit hit = LagComp.clipAirDetailed(level, from, to, ticks, canHit);
        Entity target = hit == null ? null : hit.entity();
        Vec3 at = hit == null ? null : hit.location();
        // Without rewind, every entity in the level is clipped against the ray and the nearest by
        // squared distance from the eyes wins, starting from any hit the rewound query already
        // returned.
        if (ticks <= 0) {
            // No rewind (lag compensation off): the plain check against the hitboxes of now.
            for (Entity e : level.getAllEntities()) {
                Optional<Vec3> h = canHit.test(e) ? e.getBoundingBox().clip(from, to) : Optional.empty();
                if (h.isPresent() && (at == null || h.get().distanceToSqr(from) < at.distanceToSqr(from))) {
                    target = e;
                    at = h.get();
                }
            }
        }
        // target and at are always set together, so at is non-null whenever target is.
        String text = target == null ? "промах" : "попадание: " + EntityType.getKey(target.getType()) + " #"
                + target.getId() + " в " + at;
        // One game tick is 50 ms, so a rewind of 2.4 ticks is reported as 120 ms.
        c.getSource().sendSuccess(() -> Component.literal("[servearms] " + text + " (откат " + Math.round(ticks * 50) + " мс)"), false);
        // A hit removes the target outright; the result is 1 for a hit and 0 for a miss.
        if (target != null) target.discard();
        return target == null ? 0 : 1;
    }
}
