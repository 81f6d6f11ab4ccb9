// Example mod: a vehicle whose movement the server runs from its driver's input (not part of TN-Net).
package com.example.rover;

import com.dralevio.tnnet.client.vehicle.TnServerVehicle;
import com.dralevio.tnnet.client.vehicle.TnVehicleInput;
import com.dralevio.tnnet.client.vehicle.TnVehicles;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A rover: a player rides it by using it; on the server its driver's input turns it (yaw) and drives it (throttle). */
public class RoverEntity extends Entity implements TnServerVehicle {
    private static final Logger LOG = LoggerFactory.getLogger("tnexample");
    /**
     * Text of the last input logged; it starts empty, so the first input always differs and gets
     * logged.
     */
    private String lastInput = "";

    public RoverEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Only the server seats a rider, and only while the rover carries nobody, so this path
        // never adds a second passenger.
        if (level().isClientSide || isVehicle()) return InteractionResult.PASS;
        return player.startRiding(this) ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    @Override
    public Entity getControllingPassenger() {
        // The driver is the first passenger only if it is a player; with no such driver tick skips
        // the steering.
        return getFirstPassenger() instanceof Player p ? p : null;
    }

    @Override
    public void tick() {
        // Steering runs only on the server, with a driver, and only where TN-Net reports the
        // vehicle is simulated.
        if (!level().isClientSide && getControllingPassenger() != null && TnVehicles.simulatesHere(this)) {
            TnVehicleInput in = TnVehicles.driverInput(this);
            // Each tick turns the rover by five degrees per unit of yaw input: yaw 1.0 gives 5
            // degrees a tick.
            setYRot(getYRot() + in.yaw() * 5.0F);
            double speed = in.throttle() * 0.5, rad = Math.toRadians(getYRot());
            // Heading follows the game's yaw convention (0 faces +z, 90 faces -x): yaw 90 with
            // throttle 1 gives (-0.5, current y, about 0); vertical velocity is kept as it was.
            setDeltaMovement(-Math.sin(rad) * speed, getDeltaMovement().y, Math.cos(rad) * speed);
        }
        super.tick();
    }

    @Override
    public void tnOnInput(ServerPlayer player, TnVehicleInput in) {
        String s = String.format(Locale.ROOT, "pitch %.2f roll %.2f yaw %.2f throttle %.2f buttons %d",
                in.pitch(), in.roll(), in.yaw(), in.throttle(), in.buttons());
        // Input can arrive every tick while controls are held; comparing the formatted text logs
        // only when some value changes.
        if (!s.equals(lastInput)) LOG.info("rover {}: {} input #{}: {}", getId(), player.getScoreboardName(), in.seq(), s);
        lastInput = s;
    }

    @Override
    public float tnRoll() {
        // Visual roll is the driver's roll input scaled by 30: roll 0.5 shows as 15 degrees.
        return TnVehicles.driverInput(this).roll() * 30.0F;
    }
}
