// Stand-in for the game's net.minecraft.CrashReportCategory (only what the mod and the host call).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** A titled section of a crash report holding named details. */
public class CrashReportCategory {
    private final String title;
    private final Map<String, String> details = new LinkedHashMap<>();

    public CrashReportCategory(String title) {
        this.title = title;
    }

    public String getTitle() { return title; }

    public CrashReportCategory setDetail(String name, Object value) {
        details.put(name, String.valueOf(value));
        return this;
    }

    public Map<String, String> getDetails() { return details; }

    void write(StringBuilder sb) {
        sb.append("-- ").append(title).append(" --\n");
        for (Map.Entry<String, String> e : details.entrySet()) {
            sb.append("  ").append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        }
    }
}
