/*
 * The one exception every codec throws for a malformed payload. It carries only a message: the
 * stack trace is never filled in, because a hostile peer can make it be thrown for every packet.
 */
package com.dralevio.tnnet.codec;

/** Wire-format error: the payload is refused, the message says why. */
public final class TnReject extends RuntimeException {
    public TnReject(String message) {
        super(message, null, false, false);
    }
}
