/*
 * Checks the client-side rules without a connection. One test fills VisualInput's private history
 * directly to show how acks trim it across the 16-bit sequence wrap. The other builds entities on
 * a bare ClientLevel to show the order in which SmoothingScope admits them.
 */
package com.dralevio.tnnet.client.side;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralevio.tnnet.client.TestVehicle;
import com.dralevio.tnnet.client.vehicle.TnServerVehicle;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class SideRulesTest {
    private static final ClientLevel LEVEL = new ClientLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld")));

    /**
     * A living entity that is also a server vehicle; it shows that the vehicle interface is
     * checked before the rule that keeps living entities out.
     */
    static final class LivingVehicle extends LivingEntity implements TnServerVehicle {
        LivingVehicle(EntityType<? extends LivingEntity> type, Level level) { super(type, level); }
    }

    /**
     * Sets a private static VisualInput field when value is non-null and returns the field's
     * current value; passing null only reads it.
     */
    private static Object field(String name, Object value) throws Exception {
        Field f = VisualInput.class.getDeclaredField(name);
        f.setAccessible(true);
        if (value != null) f.set(null, value);
        return f.get(null);
    }

    @Test
    @SuppressWarnings("unchecked")
    void acksTrimTheCoveredPredictionsAcrossTheWrap() throws Exception {
        try {
            field("vehicleId", 5);
            field("ticksSinceSend", 0);
            ArrayDeque<float[]> hist = (ArrayDeque<float[]>) field("HIST", null);
            // Each entry is {seq, yaw, 0}. The history runs across the wrap from 65534 to 1, and
            // only seq 1 carries a yaw of 8.
            for (int seq : new int[] {65534, 65535, 0, 1}) hist.addLast(new float[] {seq, seq == 1 ? 8 : 1, 0});
            VisualInput.onAck(6, 1);
            assertEquals(4, hist.size(), "another vehicle's ack");
            VisualInput.onAck(5, 65535);
            assertEquals(2, hist.size());
            VisualInput.onAck(5, 0);
            // Ack 0 removes entry 0. Seen from 1, seq 40000 is 25537 steps back around the wrap,
            // which is under half of 65536, so it counts as older and trims nothing.
            VisualInput.onAck(5, 40000);
            assertEquals(1, hist.size(), "an older seq (half a wrap behind) trims nothing");
            VisualInput.tick();
            assertEquals(8F, VisualInput.yawOffset(), "the offset is the sum of what is not acked");
        } finally {
            VisualInput.clear();
        }
    }

    /**
     * With no tag and no registration, only vehicles are in scope, and the living one is included.
     * The tag then admits the plain type but not the cow, and registering the cow's type admits it
     * despite the living rule.
     */
    @Test
    void scopeGoesRegisteredThenClassThenTagForNonLiving() {
        EntityType<Cow> livingType = new EntityType<>(Cow::new, 1, 1, 10, 3, true);
        EntityType<Entity> plainType = new EntityType<>(Entity::new, 1, 1, 10, 3, true);
        Cow cow = new Cow(livingType, LEVEL);
        Entity plain = new Entity(plainType, LEVEL);
        assertFalse(SmoothingScope.inScope(cow));
        assertFalse(SmoothingScope.inScope(plain));
        assertTrue(SmoothingScope.inScope(new TestVehicle(TestVehicle.TYPE, LEVEL)));
        assertTrue(SmoothingScope.inScope(new LivingVehicle(livingType, LEVEL)), "the vehicle interface before the living rule");
        BuiltInRegistries.ENTITY_TYPE.bindTag(SmoothingScope.TAG, List.of(livingType, plainType));
        try {
            assertTrue(SmoothingScope.inScope(plain));
            assertFalse(SmoothingScope.inScope(cow), "living entities do not come in by the tag");
            TnClientVehicles.registerSmoothed(livingType);
            assertTrue(SmoothingScope.inScope(cow), "registered types come first");
        } finally {
            SmoothingScope.REGISTERED.remove(livingType);
            BuiltInRegistries.ENTITY_TYPE.bindTag(SmoothingScope.TAG, List.of());
        }
    }
}
