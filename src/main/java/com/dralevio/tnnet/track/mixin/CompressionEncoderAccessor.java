/*
 * Mixin accessor that exposes the Deflater held in CompressionEncoder's deflater field to code
 * that casts an encoder to this interface.
 */
package com.dralevio.tnnet.track.mixin;

import java.util.zip.Deflater;

import net.minecraft.network.CompressionEncoder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the encoder's {@link Deflater}.
 */
@Mixin(CompressionEncoder.class)
public interface CompressionEncoderAccessor {

    @Accessor("deflater")
    Deflater tnnet$deflater();
}
