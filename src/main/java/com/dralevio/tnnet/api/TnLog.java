/*
 * Loggers are looked up by name, so of("net") returns a logger named TN-Net/net, separate from
 * LOG's plain TN-Net name.
 */
package com.dralevio.tnnet.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Shared logger. {@link #of} returns a sub-tagged logger for a given area. */
public final class TnLog {
    private TnLog() {}

    public static final Logger LOG = LoggerFactory.getLogger("TN-Net");

    public static Logger of(String area) {
        return LoggerFactory.getLogger("TN-Net/" + area);
    }
}
