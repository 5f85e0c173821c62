/*
 * Installs itself as the process-wide uncaught exception handler and remembers the previous one.
 * On a crash it records either the throwable's trace or, for an ANR-caused throwable, a dump of
 * every thread. It saves that text to a trace file and posts it as JSON in an ErrorObject,
 * blocking until the request finishes. Ordinary crashes then go to the previous handler. Later,
 * checkAndShowStackTrace can show a saved trace in a dialog that deletes it or zips logs for
 * email. That path needs the activity field set first.
 */
package com.ixtenix.unity.exceptions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.ReportingAPI;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.unity.AppVersion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.springframework.util.FileCopyUtils;

public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Name fragment matched anywhere in file names when choosing log files to attach.
     */
    private static final String UNITY_LOG_FILE = "O7AppLog";

    /**
     * Prefix for the native log file; getLog picks the newest file whose name starts with it.
     */
    private static final String ANDROID_LOG_FILE = "o7logger";

    private static final String STACKTRACE_FILE = "O7stacktrace";

    private static final String ANR_TRACE_FILE = "O7traces";

    public static final String TAG = TopExceptionHandler.class.getName();

    private static final String ERROR_REPORTING_URL_BASE = "https://reports.example/rest/data/report/client/v1/";

    private static final String SIGNATURE_MAGIC = "SIGNATURE_MAGIC_PLACEHOLDER";

    private static final String REPORT_TYPE_ANR = "anr";

    private static final String REPORT_TYPE_EXCEPTION = "exception";

    /**
     * Set by checkAndShowStackTrace and dereferenced by the dialog, toast, permission and email
     * paths.
     */
    protected Activity activity = null;

    protected final Context context;

    /**
     * Handler installed before this one; ordinary crashes are forwarded to it.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    private final String pathToStackTraceFile;

    private final String pathToAnrTraceFile;

    private String predefinedMail;

    public TopExceptionHandler(final Context context) {
        this.context = context;
        // One trace file per report type, so deleting one leaves the other in place.
        pathToStackTraceFile = getPathToApplicationDir() + STACKTRACE_FILE + ".txt";
        pathToAnrTraceFile = getPathToApplicationDir() + ANR_TRACE_FILE + ".txt";
        // Captured before registering this instance, so the earlier handler, not this one, is kept
        // for chaining.
        if (defaultExceptionHandler == null) {
            defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        // Applies to every thread that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable exception) {

        exception.printStackTrace();

        final SharedPreferences sp = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // The flags are stored as strings. In RC builds, only the exact value "true" enables
        // reporting, and a missing key reads as "", which disables it. Non-RC builds report
        // regardless.
        final String anrEnabled = sp.getString("aNRE", "");
        final String exceptionEnabled = sp.getString("eE", "");

        final boolean isAnrException = isAnrException(exception);

        // ANR reports dump all threads and are not forwarded to the previous handler. Other
        // throwables record only their own trace and are then forwarded.
        if (isAnrException) {
            if (anrEnabled.equals("true") || !AppVersion.RC) {
                String stacktrace = getStackTraceAsString(false, exception);
                writeStackTraceToFileAndSendIt(exception, pathToAnrTraceFile, stacktrace);
            }

        } else {
            if (exceptionEnabled.equals("true") || !AppVersion.RC) {
                String stacktrace = getStackTraceAsString(true, exception);
                writeStackTraceToFileAndSendIt(exception, pathToStackTraceFile, stacktrace);
            }

            defaultExceptionHandler.uncaughtException(thread, exception);
        }
    }

    private void writeStackTraceToFileAndSendIt(final Throwable exception, final String filePath, final String trace) {
        // Built before the file write so the report exists even if writing fails; lines split on
        // both \n and \r\n.
        ErrorObject errObj = new ErrorObject(context, trace.split("\\r?\\n"));

        FileOutputStream stream = null;
        try {
            // Overwrites any earlier trace of the same type.
            stream = new FileOutputStream(filePath);
            stream.write(trace.getBytes());
            stream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Inside finally, so the report is sent even when the file could not be written.
            if (isAnrException(exception)) {
                sendStackTrace(errObj, REPORT_TYPE_ANR);
            } else {
                sendStackTrace(errObj, REPORT_TYPE_EXCEPTION);
            }
        }
    }

    private String getStackTraceAsString(final boolean exception, final Throwable thr) {
        final StringWriter result = new StringWriter();
        if (exception) {
            thr.printStackTrace(new PrintWriter(result));
        } else {
            // For ANRs the throwable is ignored. Each live thread appears as a "Thread: name" line
            // followed by tab-indented frames.
            final Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
            for (final Map.Entry<Thread, StackTraceElement[]> entry : threads.entrySet()) {
                result.append("Thread: ").append(entry.getKey().getName()).append("\n");
                for (final StackTraceElement ste : entry.getValue()) {
                    result.append("\t").append(ste.toString()).append("\n");
                }
            }
        }
        return result.toString();
    }

    private void sendStackTrace(final ErrorObject errObj, final String reportType) {
        // The signature is the SHA-1 of device id, report timestamp and a fixed string,
        // concatenated. The same timestamp and device id also go into the query string.
        String strToHash = Util.getDeviceId(context, true) + errObj.ts + SIGNATURE_MAGIC;
        final String sha1Str = ReportingAPI.sha1(strToHash);

        // The result is "Android" for the google, gplay and obb vendors, or "Android-baidu" /
        // "Android-360" when the vendor contains those names. Any other vendor is appended, so
        // vendor "foo" gives "Android-foo".
        String platformStr = "Android";
        if (AppVersion.BUILD_VENDOR.contains("baidu")) {
            platformStr += "-baidu";
        } else if (AppVersion.BUILD_VENDOR.contains("360")) {
            platformStr += "-360";
        } else if (!(AppVersion.BUILD_VENDOR.equals("google") || AppVersion.BUILD_VENDOR.equals("gplay") || AppVersion.BUILD_VENDOR
                .equals("obb"))) {
            platformStr += "-" + AppVersion.BUILD_VENDOR;
        }

        // The URL takes the form <adjusted base><type>/<platform>/?s=<sha1>&ts=<ts>&uid=<device
        // id>.
        final String URL = FunNetworks.adjustUrlForContext(ERROR_REPORTING_URL_BASE, context) + reportType + "/"
                + platformStr + "/?s=" + sha1Str + "&ts=" + errObj.ts + "&uid="
                + Util.getDeviceId(context, true);

        // The request runs on its own thread so network I/O stays off the calling thread, which
        // may be the main thread. The join below still makes the caller wait.
        Thread sendLogToHostThread = new Thread() {
            @Override
            public void run() {
                try {
                    String outString = Util.ObjToJSON(errObj);

                    if (outString != null && outString.length() > 0) {
                        // send log
                        int statusCode = RESTClient.sendJson(URL, outString, "").getStatusLine().getStatusCode();

                        // A 204 or any 4xx is final, and RC builds then delete the local trace. A
                        // 500 or any other code keeps the file. Non-RC builds always keep it so
                        // checkAndShowStackTrace can show it later.
                        switch (statusCode) {
                            case 204: // no content
                                if (AppVersion.RC) {
                                    deleteStackTraceFile(reportType);
                                }
                                break;
                            case 500: // internal server error
                                break;
                            default:
                                if (statusCode >= 400 && statusCode < 500) {
                                    if (AppVersion.RC) {
                                        deleteStackTraceFile(reportType);
                                    }
                                }
                                break;
                        }
                    } else {
                        // A null or empty JSON body deletes the trace in every build type.
                        deleteStackTraceFile(reportType);
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        };
        try {
            sendLogToHostThread.start();
            // Blocks until the upload ends; an interrupt abandons the wait but not the upload
            // thread.
            sendLogToHostThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the app's external files directory, which is not the trace directory used elsewhere.
     */
    public void continueSendingError(boolean permissionGiven) {
        String[] attachedLogFiles = null;
        if (permissionGiven) {
            final File[] lfiles = new File(context.getExternalFilesDir(null).getAbsolutePath()).listFiles();
            if (lfiles != null) {
                // sort files
                Arrays.sort(lfiles, new Comparator<File>() {
                    public int compare(File o1, File o2) {
                        return Long.valueOf(o2.lastModified()).compareTo(o1.lastModified());
                    }
                });
                // get absolute paths for log files
                List<String> res = new ArrayList<String>();
                for (File f : lfiles) {
                    if (f.getName().contains(UNITY_LOG_FILE)) {
                        res.add(f.getAbsolutePath());
                    }
                }
                // attach just first three files
                if (res.size() > 3) {
                    res = res.subList(0, 3);
                }
                // convert back to array
                attachedLogFiles = new String[res.size()];
                res.toArray(attachedLogFiles);
            }
            // display email and send log
            sendLogs(predefinedMail, "Error report: " + activity.getPackageName(), "",
                    attachedLogFiles, 0);
        } else {
            Toast.makeText(activity, "No permission to send logs!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null act keeps the previously stored activity, and the file is then read without showing
     * anything.
     */
    public void checkAndShowStackTrace(final Activity act) {
        if (act != null) {
            activity = act;
        }

        // RC builds never show stored traces.
        if (!AppVersion.RC) {
            File file = new File(pathToStackTraceFile);
            // The crash trace takes precedence over the ANR trace; nothing happens when neither
            // file exists.
            if (!file.exists()) {
                file = new File(pathToAnrTraceFile);
                if (!file.exists()) {
                    return;
                }
            }
            try {
                final BufferedReader reader = new BufferedReader(new FileReader(file));
                try {
                    final StringBuffer buf = new StringBuffer();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        buf.append(line).append("\n");
                    }

                    if (act != null) {
                        showStackTraceDialog(buf);
                    }
                } finally {
                    reader.close();
                }

            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showStackTraceDialog(final StringBuffer buf) {
        final TextView errorText = new TextView(activity);
        errorText.setTextSize(10);
        errorText.setPadding(10, 10, 10, 10);
        errorText.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Horizontal scrolling keeps long stack frames on one line.
        errorText.setHorizontallyScrolling(true);
        errorText.setVerticalScrollBarEnabled(true);
        errorText.setText(buf.toString());

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(errorText);
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        // send log
        builder.setPositiveButton("Send log", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On devices before API 23, or when permission is already granted, logs are sent
                // at once. If a request was just issued, this click sends nothing.
                if (!askForStoragePermission()) {
                    continueSendingError(true);
                }
                dialog.dismiss();
            }
        });
        // delete log
        builder.setNegativeButton("Delete log", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletes both trace files, whichever one was shown.
                deleteStackTraceFile(REPORT_TYPE_EXCEPTION);
                deleteStackTraceFile(REPORT_TYPE_ANR);
                dialog.dismiss();
            }
        });
        // keep log
        builder.setNeutralButton("Keep log", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * emailChooserRequestCode is passed through to the email action unchanged.
     */
    public void sendLogs(String feedbackMail, String stackTraceSubject, String aditionalInfo,
            String[] attachedLogFiles, int emailChooserRequestCode) {
        String[] nativeLogsPaths = getNativeLogsPaths();
        // create log files ArrayList
        final ArrayList<String> logFiles = new ArrayList<String>();
        // add Android native logs
        addLogToListIfExists(logFiles, nativeLogsPaths);
        // add attached logs files
        addLogToListIfExists(logFiles, attachedLogFiles);
        // Actual sending logs code
        final File logsDir = new File(Util.getStorageDir(context).getAbsolutePath() + "/sendLogs/");
        // Clears copies left by earlier sends before fresh copies are made.
        Util.deleteDirectory(logsDir);
        // make sure the folder is created
        logsDir.mkdirs();
        // make copy of all files
        ListIterator<String> iterator = logFiles.listIterator();
        // Each path is replaced in place by its copy. A file that fails to copy is dropped, so
        // only copies are zipped or attached.
        while (iterator.hasNext()) {
            String logFileName = iterator.next();
            final File logFile = new File(logFileName);
            final File logFileCopy = new File(logsDir, logFile.getName());
            try {
                FileCopyUtils.copy(logFile, logFileCopy);
                iterator.set(logFileCopy.getAbsolutePath());
            } catch (IOException e) {
                iterator.remove();
                e.printStackTrace();
            }
        }
        String[] logFilesArray = new String[logFiles.size()];
        logFiles.toArray(logFilesArray);
        // zip all files
        String[] zipFilesPaths = logFilesArray;
        final String zipFileFullPath = logsDir.getAbsolutePath() + "/" + "logs.zip";
        final boolean filesSuccessfullyZipped = Util
                .zipFiles(logFilesArray, zipFileFullPath);
        // If zipping fails, the individual copies are attached instead of the archive.
        if (filesSuccessfullyZipped) {
            zipFilesPaths = new String[] {
                    zipFileFullPath
            };
        }
        // start sending email
        ActionUtils.sendEmailWithFileAttachments(activity, feedbackMail, stackTraceSubject,
                aditionalInfo, zipFilesPaths, emailChooserRequestCode);
    }

    private void addLogToListIfExists(ArrayList<String> logFiles, String[] paths) {
        // check not null
        if (paths == null || paths.length <= 0) {
            return;
        }
        for (String path : paths) {
            if (new File(path).exists()) {
                logFiles.add(path);
            }
        }
    }

    public String[] getNativeLogsPaths() {
        // All four paths are returned whether or not the files exist; sendLogs filters out the
        // missing ones.
        final File androidLog = getLog(ANDROID_LOG_FILE);
        final File stackTraceFile = new File(pathToStackTraceFile);
        final File traceFile = new File(pathToAnrTraceFile);
        // store grid data file
        final File gridDataFile = new File(
                getPathToApplicationDir(),
                "grid.json");
        // Writes the stored "jsonResponseUnity" data to grid.json. On failure the error is printed
        // and the path is still returned.
        try {
            gridDataFile.getParentFile().mkdirs();
            FileCopyUtils.copy(
                    Util.readData(activity,
                            "jsonResponseUnity"),
                    new FileWriter(gridDataFile));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new String[] {
                androidLog.getAbsolutePath(),
                stackTraceFile.getAbsolutePath(),
                traceFile.getAbsolutePath(),
                gridDataFile.getAbsolutePath()
        };
    }

    /**
     * Falls back to <prefix>.txt in the app directory when the directory is missing or has no
     * matching file.
     */
    private File getLog(final String filePrefix) {
        final File logDir = new File(getPathToApplicationDir());
        File f = new File(getPathToApplicationDir(), filePrefix + ".txt");
        if (logDir.exists() && !logDir.isFile()) {
            final File[] files = logDir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    return filename.startsWith(filePrefix);
                }
            });
            final int nbr = files.length;
            if (nbr > 0) {
                Arrays.sort(files, new Comparator<File>() {
                    public int compare(File o1, File o2) {
                        // Oldest first; the last element is treated as newest.
                        return Long.valueOf(o1.lastModified()).compareTo(o2.lastModified());
                    }
                });
                // For example, o7logger.txt modified before o7logger_2.txt yields o7logger_2.txt.
                f = files[nbr - 1];
            }
        }
        return f;
    }

    /**
     * Looks only at the direct cause. A throwable that is itself an ANRException, or has one
     * deeper in the chain, is treated as an ordinary crash.
     */
    private boolean isAnrException(final Throwable exception) {
        return exception.getCause() != null && exception.getCause() instanceof ANRException;
    }

    private String getPathToApplicationDir() {
        // Ends with a slash so callers can append a file name directly.
        return Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName()
                + "/files/";
    }

    private void deleteStackTraceFile(String reportType) {
        try {
            // Unknown report types do nothing, and delete failures are silently ignored.
            if (reportType.equals(REPORT_TYPE_EXCEPTION)) {
                new File(pathToStackTraceFile).delete();
            } else if (reportType.equals(REPORT_TYPE_ANR)) {
                new File(pathToAnrTraceFile).delete();
            }
        } catch (Exception e) {
        }
    }

    public boolean askForStoragePermission() {
        boolean permissionRequested = false;
        // Returns true only when a request was just issued. It returns false below API 23 or when
        // write access is already granted, meaning the caller may proceed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        1945);
                permissionRequested = true;
            }
        }
        return permissionRequested;
    }

    public void setPredefinedMail(String predefinedMail) {
        // Recipient address used by continueSendingError.
        this.predefinedMail = predefinedMail;
    }
}
