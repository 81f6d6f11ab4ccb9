/*
 * A minimal vehicle entity registered as tntest:vehicle. Using it mounts the player, and a player
 * as first passenger controls it. Each input the server hands it is appended to a list the tests
 * read, and its authority answer comes from a flag the tests can flip.
 */
package com.dralevio.tnnet.client;

import com.dralevio.tnnet.client.vehicle.TnServerVehicle;
import com.dralevio.tnnet.client.vehicle.TnVehicleInput;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Another mod's vehicle, for the tests: a player rides it by using it; it keeps the inputs it is given. */
public class TestVehicle extends Entity implements TnServerVehicle {
    /**
     * The registration runs in the static initializer, so the first use of TestVehicle in the JVM
     * adds the type to the entity registry.
     */
    public static final EntityType<TestVehicle> TYPE = BuiltInRegistries.ENTITY_TYPE.register(
            ResourceLocation.fromNamespaceAndPath("tntest", "vehicle"), new EntityType<>(TestVehicle::new, 1.0F, 1.0F, 10, 3, true));

    /**
     * A copy-on-write list, because the server thread appends to it while test threads read it.
     */
    final List<TnVehicleInput> inputs = new CopyOnWriteArrayList<>();
    public volatile boolean serverAuthoritative = true;

    public TestVehicle(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        return player.startRiding(this) ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    @Override
    public Entity getControllingPassenger() {
        return getFirstPassenger() instanceof Player p ? p : null;
    }

    @Override
    public void tnOnInput(ServerPlayer player, TnVehicleInput input) {
        inputs.add(input);
    }

    @Override
    public boolean tnServerAuthoritative() {
        return serverAuthoritative;
    }
}
