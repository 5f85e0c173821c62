package com.ixtenix.unity.popup;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Heuristics that detect whether the launcher is on screen by reading /proc directly.
 */
public class ProcessUtils {
    private static String TAG = "ProcessUtils";

    private static Pattern internalCgPatternPos = Pattern.compile("(^(\\d+:).*(cpu:\\/)$)|(^(\\d+:).*top_visible)", Pattern.CASE_INSENSITIVE);
    private static Pattern internalCgPatternNeg = Pattern.compile("(^(\\d+:).*bg_non_interactive)");
    private static Pattern cgPattern = null;


    private static boolean hasCgPattern = false;

    /**
     * isHomePackageForegroundProcess
     * <p>
     * Description:
     * Method enumerates all running processes by scanning /proc file system.
     * For each running process we gather its appId. If the appId equals the
     * launcher package name and the process is the top app, we assume the
     * launcher is being displayed and the method returns true.
     *
     * @param homePackage - launcher package name
     */
    public static boolean isHomePackageForegroundProcess(String homePackage) throws Exception {
        boolean foregroundProcess = false;

        File pidDir = new File("/proc");

        if (!pidDir.exists()) {
            throw new Exception("Missing proc dir");
        }

        File[] files = pidDir.listFiles();

        if (files == null || files.length == 0) {
            throw new Exception("Missing files in proc dir");
        }

        for (int i = 0; i < files.length; i++) {
            File file = files[i];

            // "self" is a link to the calling process and would duplicate its entry.
            if (!file.isDirectory() || "self".equals(file.getName())) {
                continue;
            }

            String appId;
            File cmdLine = new File(file.getAbsolutePath(), "cmdline");

            if (!cmdLine.exists()) {
                continue;
            }

            appId = getAppIdFromCmdline(cmdLine);

            if (appId.isEmpty()) {
                continue;
            }

            if (appId.equals(homePackage)) {
                // This is an assignment, not a comparison: the result is kept and the scan stops
                // at the first launcher process found on top.
                if (foregroundProcess = isTopApp(file)) {
                    break;
                }
            }

        }
        return foregroundProcess;
    }

    /**
     * getAppIdFromCmdline
     * <p>
     * Description:
     * Method extracts app id information from current procDir/cmdline file
     * procDir/cmdline - this file has single line presenting command line
     * that started the process. In case of application process this line
     * will contain application id.
     *
     * @param cmdLine - ProcDir cmdline file
     */
    private static String getAppIdFromCmdline(File cmdLine) {
        if (!cmdLine.canRead()) {
            return "";
        }

        try (BufferedReader br = new BufferedReader(new FileReader(cmdLine))) {

            String line = "";

            while ((line = br.readLine()) != null) {
                line = line.trim();
                // Lines containing ":" are skipped so that named sub-processes, such as
                // "pkg:remote", are not taken as the app id. The cmdline is NUL-separated, so the
                // first line holds the whole command.
                if (line.isEmpty() || (line.indexOf(":") > 0)) {
                    continue;
                }

                return line;
            }

        } catch (IOException e) {
            //Just ignore
        }

        // An empty string means no app id, and the caller skips the entry.
        return "";
    }

    /**
     * isTopApp
     * <p>
     * Description:
     * Method checks if process file system entry represents
     * a process that runs applications at the top of applications stack.
     * <p>
     * NOTE: Above API level 22 the cgroup file is checked,
     * otherwise the oom_adj file.
     *
     * @param file - ProcDir entry representing a single process
     */
    private static boolean isTopApp(File file) throws Exception {
        // Newer releases are checked through cgroup membership. Older ones treat oom_adj 0 as
        // foreground.
        if ((Build.VERSION.SDK_INT > 22)) {
            File cgroup = new File(file.getAbsolutePath(), "cgroup");

            if (cgroup.exists()) {
                return isTopAppInCgroup(cgroup);
            }
        } else {
            File oomAdj = new File(file.getAbsolutePath(), "oom_adj");

            if (oomAdj.exists()) {
                return isTopAppInOom(oomAdj);
            }
        }

        return false;
    }

    /**
     * isTopAppInCgroup
     * <p>
     * Description:
     * Reads the scheduling records in /proc/<pid>/cgroup and reports
     * whether any of them marks the process as running in the foreground.
     */
    private static boolean isTopAppInCgroup(File pidFile) throws Exception {

        if (!pidFile.canRead()) return false;

        String line;

        try (BufferedReader br = new BufferedReader(new FileReader(pidFile))) {
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty())
                    continue;

                // An installed custom pattern takes precedence over the built-in patterns.
                if (hasCgPattern) {
                    if (cgPattern.matcher(line).matches())
                        return true;
                    continue;
                }

                if (internalCgPatternPos != null && internalCgPatternNeg != null) {

                    // Background is tested before foreground, so a line matching both counts as
                    // background.
                    if (internalCgPatternNeg.matcher(line).matches())
                        return false;
                    if (internalCgPatternPos.matcher(line).matches())
                        return true;
                    continue;
                }

                // Only the cpu hierarchy line "2:" decides the result; other lines are ignored.
                if (line.startsWith("2:")) {
                    if (line.indexOf("bg_non_interactive") > 0)
                        return false;

                    if (line.endsWith("cpu:/") || line.indexOf("top_visible") > 0) {
                        return true;
                    }
                    return false;
                }
            }
        } catch (IOException x) {
            return false;
        }

        return false;
    }

    /**
     * isTopAppInOom
     * <p>
     * Description:
     * Method reads current file (ProcDir/<pid>/oom_adj)
     * and reports true if content read is value 0.
     */
    private static boolean isTopAppInOom(File pidFile) throws Exception {
        if (!pidFile.canRead()) return false;

        String line;

        try (BufferedReader br = new BufferedReader(new FileReader(pidFile))) {

            while ((line = br.readLine()) != null) {
                line = line.trim();

                // Only an exact "0" counts. Negative values such as "-16" for system processes do
                // not.
                if (line.isEmpty() || !line.equals("0")) {
                    continue;
                }

                return true;
            }

        } catch (IOException x) {
            /* suppress any exception */
        }
        return false;
    }

}
