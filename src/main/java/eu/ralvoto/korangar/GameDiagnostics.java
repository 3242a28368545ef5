/*
 * Builds a plain-text report on how the last game run ended, for the launcher to show and copy.
 * collect takes the newest exit of a process whose name ends in ":game" at or after the given
 * launch time. It maps that exit's reason code to a word and decides whether the exit was
 * abnormal. Lines for device, graphics mode and free storage follow in every case. Before Android
 * R no exits are read, so the report then says the exit is not recorded yet.
 */
package eu.ralvoto.korangar;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The exit report of the last game run, read from the system's record of process exits. */
final class GameDiagnostics {
    /**
     * Indexed by ApplicationExitInfo reason code, so REASON_CRASH (4) reads "crash"; codes outside
     * the array print as "reason N".
     */
    private static final String[] REASONS = { "unknown", "exit self", "signaled", "low memory", "crash", "native crash", "ANR", "initialization failure", "permission change", "excessive resource usage", "user requested", "user stopped", "dependency died", "other", "freezer", "package state change", "package updated" };

    static final class Report {
        final boolean exitRecorded;
        final boolean abnormal;
        final String text;

        Report(boolean exitRecorded, boolean abnormal, String text) {
            this.exitRecorded = exitRecorded;
            this.abnormal = abnormal;
            this.text = text;
        }
    }

    private GameDiagnostics() {
    }

    static Report collect(Context context, File dataDirectory, long lastLaunch, String graphicsMode) {
        ActivityManager activityManager = context.getSystemService(ActivityManager.class);
        ApplicationExitInfo exit = null;
        // Exit reasons are recorded from Android R on. The list is newest first: the first ":game"
        // exit since the launch is the one of that run.
        List<ApplicationExitInfo> exits = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? activityManager.getHistoricalProcessExitReasons(null, 0, 0) : Collections.emptyList();
        for (ApplicationExitInfo info : exits) {
            // Exits older than lastLaunch belong to earlier runs and are skipped; the null check
            // covers exits recorded without a process name.
            if (info.getProcessName() != null && info.getProcessName().endsWith(":game") && info.getTimestamp() >= lastLaunch) {
                exit = info;
                break;
            }
        }

        StringBuilder text = new StringBuilder("Korangar game report\n");
        boolean abnormal = false;
        if (exit == null) {
            text.append("Exit: not recorded yet\n");
        } else {
            int reason = exit.getReason();
            // Anything but a self exit or a stop the user asked for counts as abnormal, unknown
            // and other included; with no recorded exit abnormal stays false.
            abnormal = reason != ApplicationExitInfo.REASON_EXIT_SELF
                    && reason != ApplicationExitInfo.REASON_USER_REQUESTED
                    && reason != ApplicationExitInfo.REASON_USER_STOPPED;
            // Example: reason 4 with status 6 gives "Exit: crash, status 6". The time is formatted
            // in the device's default time zone.
            text.append("Exit: ").append(reason >= 0 && reason < REASONS.length ? REASONS[reason] : "reason " + reason)
                    .append(", status ").append(exit.getStatus()).append('\n')
                    .append("Description: ").append(exit.getDescription() == null ? "-" : exit.getDescription()).append('\n')
                    .append("Time: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(exit.getTimestamp()))).append('\n');
        }
        text.append("Graphics: ").append(graphicsMode).append('\n')
                .append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n")
                .append("Free space: ").append(GameData.formatBytes(new StatFs(dataDirectory.getPath()).getAvailableBytes()));
        return new Report(exit != null, abnormal, text.toString());
    }
}
