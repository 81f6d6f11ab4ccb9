// Stand-in for the game's net.minecraft.CrashReport (only what the mod and the host call).
package net.minecraft;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/** A failure with a description and detail sections, rendered as text by getFriendlyReport. */
public class CrashReport {
    private final String title;
    private final Throwable exception;
    private final List<CrashReportCategory> categories = new ArrayList<>();

    public CrashReport(String title, Throwable exception) {
        this.title = title;
        this.exception = exception;
    }

    public static CrashReport forThrowable(Throwable t, String title) {
        if (t instanceof ReportedException r) return r.getReport();
        return new CrashReport(title, t);
    }

    public String getTitle() { return title; }

    public Throwable getException() { return exception; }

    public List<CrashReportCategory> getCategories() { return categories; }

    public CrashReportCategory addCategory(String name) {
        CrashReportCategory c = new CrashReportCategory(name);
        categories.add(c);
        return c;
    }

    /**
     * The game's report also carries a time, a comment line and a system details section; this
     * text holds only the header, description, stack trace and categories.
     */
    public String getFriendlyReport(ReportType type) {
        StringBuilder sb = new StringBuilder();
        sb.append("==== ").append(type.header()).append(" ====\n");
        sb.append("Description: ").append(title).append("\n\n");
        StringWriter w = new StringWriter();
        exception.printStackTrace(new PrintWriter(w));
        sb.append(w).append('\n');
        for (CrashReportCategory c : categories) {
            c.write(sb);
            sb.append('\n');
        }
        return sb.toString();
    }
}
