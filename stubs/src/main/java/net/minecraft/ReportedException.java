// Stand-in for the game's net.minecraft.ReportedException (only what the mod and the host call).
package net.minecraft;

/** An unchecked exception carrying a crash report; its cause is the report's exception. */
public class ReportedException extends RuntimeException {
    private final CrashReport report;

    public ReportedException(CrashReport report) {
        super(report.getTitle(), report.getException());
        this.report = report;
    }

    public CrashReport getReport() { return report; }
}
