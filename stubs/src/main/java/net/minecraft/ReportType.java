// Stand-in for the game's net.minecraft.ReportType (only what the mod and the host call).
package net.minecraft;

/** The kind of report, which gives the report its header line. */
public record ReportType(String header) {
    public static final ReportType CRASH = new ReportType("Crash Report");
}
