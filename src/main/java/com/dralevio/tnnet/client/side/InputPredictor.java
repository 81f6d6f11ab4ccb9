package com.dralevio.tnnet.client.side;

import com.dralevio.tnnet.client.vehicle.TnVehicleInput;

import net.minecraft.world.entity.Entity;

/**
 * Предсказатель визуального поворота для конкретного класса техники: по вводу пишет
 * визуальные значения в {@code out}.
 */
@FunctionalInterface
public interface InputPredictor {
    /**
     * @param out длина 3: [yaw, pitch, roll].
     */
    void predict(Entity vehicle, TnVehicleInput in, float[] out);
}
