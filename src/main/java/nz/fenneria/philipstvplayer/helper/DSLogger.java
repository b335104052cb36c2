/*
 * Keeps two bounded in-memory logs, one for slides and one for the information bar, and turns each
 * into padded text for on-screen display. Callers add plain messages, or a message plus a
 * Throwable, which also adds a friendly error line and, in debug mode, a stack trace. Each entry
 * gets a timestamp, and the oldest entries are trimmed once the list grows past maxLogsSaved.
 * Back-to-back slide download-progress lines for the same file overwrite one another. Per-log
 * "updated" flags let the getters return null when nothing changed, and every add and get method
 * synchronizes on the DSLogger class.
 */
package nz.fenneria.philipstvplayer.helper;

import android.text.TextUtils;
import android.util.Log;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import nz.fenneria.philipstvplayer.Global;
import nz.fenneria.philipstvplayer.model.DSException;
import nz.fenneria.philipstvplayer.util.NetworkUtils;
import nz.fenneria.philipstvplayer.util.Utils;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;

public class DSLogger {
    public static final String TAG = "DSLogger";

    /**
     * Numbered user-facing messages; getFriendlyErrorMessage maps exception types and server
     * message text onto codes 1 to 4 and wraps them with formatFriendlyLogMessage.
     */
    public static final String ERROR_CODE_1_NETWORK_ERROR = "Error code 1: Network error";
    public static final String ERROR_CODE_2_INVALID_SITE_URL = "Error code 2: Invalid Contegro Site URL";
    public static final String ERROR_CODE_3_INCORRECT_AUTH_CODE = "Error code 3: Incorrect auth code";
    public static final String ERROR_CODE_4_INCORRECT_USERNAME_OR_PASSWORD = "Error code 4: Incorrect username or password";
    public static final String ERROR_CODE_5_LOCATION_UNAVAILABLE = "Error code 5: Location unavailable";

    // need the array list so we can limit the number of lines in the log (to avoid out of memory error)
    public static ArrayList<String> slideLogValues = new ArrayList<>();
    /**
     * Kept to the same maxLogsSaved cap as the slide log, but without the download-progress
     * merging.
     */
    public static ArrayList<String> informationBarLogValues = new ArrayList<>();

    /**
     * Set by each successful add and cleared by the matching get...LogsForUI call, which returns
     * null while its flag is false.
     */
    public static boolean slideLogsUpdated;
    public static boolean infoBarLogsUpdated;

    /**
     * One cap shared by both lists. Lowering it does not shrink a list at once; the extra entries
     * are dropped on that list's next add.
     */
    private static int maxLogsSaved = 50;
    private static int MAX_LOGS_SAVED_NORMAL = 50;
    private static int MAX_LOGS_SAVED_DEBUG = 200;
    private static int MAX_LOGS_SAVED_OFFLINE = 5000;

    /**
     * Matches text that ends in " - " plus digits and a percent sign, e.g. "Downloading a.mp4 -
     * 42%".
     */
    private static Pattern downloadPercentPattern = Pattern.compile(" \\- [0-9]+%$");

    /**
     * Reads Global.DEBUG_MODE, so it must run after that flag is set; it always restores the
     * online-sized cap.
     */
    public static void init() {
        maxLogsSaved = Global.DEBUG_MODE ? MAX_LOGS_SAVED_DEBUG : MAX_LOGS_SAVED_NORMAL;
    }

    /**
     * Offline gives 5000 entries regardless of debug mode; online gives 200 in debug mode and 50
     * otherwise.
     */
    public static void updateMaxLogsSaved(boolean isOnline) {
        // store a lot more logs if the app is offline
        maxLogsSaved = isOnline
                ? Global.DEBUG_MODE ? MAX_LOGS_SAVED_DEBUG : MAX_LOGS_SAVED_NORMAL
                : MAX_LOGS_SAVED_OFFLINE;
    }

    /**
     * Adds up to three entries: the caller's text, a friendly translation of t (dropped when it is
     * empty), then, in debug mode, the stack trace. t must be non-null because its message is
     * read.
     */
    public final static synchronized void addSlideLog(String log, Throwable t) {
        addSlideLog(log);
        addSlideLog(getFriendlyErrorMessage(t));
        addSlideDebugLog(t);
    }

    /**
     * Null or empty messages are ignored. Each stored entry is prefixed with the two-digit day,
     * the short month name and the 24-hour time, followed by " - ".
     */
    public final static synchronized void addSlideLog(String log) {
        if (!TextUtils.isEmpty(log)) {
            if (Global.DEBUG_MODE) {
                Log.d(TAG, log);
            }

            // replace the last log when doing things like downloading files to show % completed (instead of repeatedly adding to the list)
            String lastLog = slideLogValues.size() > 0 ? slideLogValues.get(slideLogValues.size() - 1) : null;

            // lastLog is a stored entry that still carries its timestamp prefix, while log is the
            // raw text; isDownloadLogForTheSameFile expects exactly this pairing.
            if (lastLog != null && isDownloadLogForTheSameFile(lastLog, log)) {
                // overwrite the last log with the updated progress
                slideLogValues.set(slideLogValues.size() - 1, String.format("%1$td %1$tb %1$tH:%1$tM - %2$s", new Date(), log));
            } else {
                slideLogValues.add(String.format("%1$td %1$tb %1$tH:%1$tM - %2$s", new Date(), log));
            }

            // limit the number of lines in the log (to avoid getting a out of memory error)
            while (slideLogValues.size() > maxLogsSaved) {
                // Drops entries from the head, so the oldest go first.
                slideLogValues.remove(0);
            }

            slideLogsUpdated = true;
        }
    }

    /**
     * Returns true when newLog starts with "Downloading", ends in " - N%", and the text after the
     * timestamp in lastLog (minus any percent suffix) equals newLog minus its suffix. Example:
     * lastLog "<time> - Downloading a.mp4 - 10%" and newLog "Downloading a.mp4 - 20%" both give
     * "Downloading a.mp4", so the result is true.
     */
    public static boolean isDownloadLogForTheSameFile(String lastLog, String newLog) {
        if (lastLog.indexOf("Downloading") >= 0 && newLog.indexOf("Downloading") == 0
                && downloadPercentPattern.matcher(newLog).find()) {

            int indexOfFirstDash = lastLog.indexOf(" - ");
            int indexOfLastDash = downloadPercentPattern.matcher(lastLog).find()
                    ? lastLog.lastIndexOf(" - ")
                    : indexOfFirstDash;

            // A gap of more than three characters means the timestamp dash and the percent dash
            // are distinct, so the compared text lies between them. A gap of one to three
            // characters falls through and returns false.
            if (indexOfLastDash - indexOfFirstDash > 3) {
                // if the last log has a %
                String filePath = lastLog.substring(indexOfFirstDash + 3, indexOfLastDash);
                String newFilePath = newLog.substring(0, newLog.lastIndexOf(" - "));

                return Utils.areStringsEqual(filePath, newFilePath);

            } else if (indexOfLastDash == indexOfFirstDash) {
                // if the last log doesn't have a %
                String filePath = lastLog.substring(indexOfFirstDash + 3);
                String newFilePath = newLog.substring(0, newLog.lastIndexOf(" - "));

                return Utils.areStringsEqual(filePath, newFilePath);
            }
        }
        return false;
    }

    /**
     * Only writes in debug mode, and empty text is skipped.
     */
    public final static synchronized void addSlideDebugLog(String slideDebugLog) {
        if (Global.DEBUG_MODE && !TextUtils.isEmpty(slideDebugLog)) {
            addSlideLog(slideDebugLog);
        }
    }

    /**
     * DSException is skipped because getFriendlyErrorMessage already logs its message. Any other
     * throwable adds its whole stack trace as one entry, which later counts as several screen
     * lines.
     */
    public final static synchronized void addSlideDebugLog(Throwable t) {
        if (Global.DEBUG_MODE && !(t instanceof DSException)) {
            addSlideLog(Log.getStackTraceString(t));
        }
    }

    public final static synchronized void addSlideDebugLog(String log, Throwable t) {
        addSlideDebugLog(log);
        addSlideDebugLog(t);
    }

    /**
     * Same three-step sequence as addSlideLog(String, Throwable), applied to the information bar
     * log.
     */
    public final static synchronized void addInfoBarLog(String log, Throwable t) {
        addInfoBarLog(log);
        addInfoBarLog(getFriendlyErrorMessage(t));
        addInfoBarDebugLog(t);
    }

    public final static synchronized void addInfoBarLog(String log) {
        if (!TextUtils.isEmpty(log)) {
            if (Global.DEBUG_MODE) {
                Log.d(TAG, log);
            }
            // Every entry is appended; unlike the slide log, progress lines are never collapsed.
            informationBarLogValues.add(String.format("%1$td %1$tb %1$tH:%1$tM - %2$s", new Date(), log));

            // limit the number of lines in the log (to avoid getting a out of memory error)
            while (informationBarLogValues.size() > maxLogsSaved) {
                informationBarLogValues.remove(0);
            }

            infoBarLogsUpdated = true;
        }
    }

    /**
     * Only null is filtered here, but an empty string is still dropped by addInfoBarLog.
     */
    public final static synchronized void addInfoBarDebugLog(String infoBarDebugLog) {
        if (Global.DEBUG_MODE && infoBarDebugLog != null) {
            addInfoBarLog(infoBarDebugLog);
        }
    }

    public final static synchronized void addInfoBarDebugLog(Throwable t) {
        if (Global.DEBUG_MODE && !(t instanceof DSException)) {
            addInfoBarLog(Log.getStackTraceString(t));
        }
    }

    /**
     * The checks run in order. Server message text is tested before the exception type, so a
     * DSException carrying auth text still gets code 3. UnknownHostException maps to code 2 only
     * while a network is available. Any other case returns "", which the add methods then ignore.
     */
    private static String getFriendlyErrorMessage(Throwable t) {
        // e.g. convert java.net.UnknownHostException -> Invalid Contegro Site URL
        String message = t.getMessage() == null ? "" : t.getMessage();

        if (message.indexOf("Incorrect auth code") >= 0 || message.indexOf("No username and password from auth code") >= 0) {
            return DSLogger.formatFriendlyLogMessage(DSLogger.ERROR_CODE_3_INCORRECT_AUTH_CODE);
        } else if (message.indexOf("Invalid username and password combination") >= 0) {
            return DSLogger.formatFriendlyLogMessage(DSLogger.ERROR_CODE_4_INCORRECT_USERNAME_OR_PASSWORD);
        } else if (message.indexOf("Your IP address is unable to be used, please try again shortly") >= 0) {
            return "Your IP address is being locked out for a few minutes due to too many unsuccessful authentication attempts.";
        } else if (t instanceof DSException) {
            return message;
        } else if (t instanceof SocketTimeoutException
                || t instanceof SocketException
                || t instanceof ConnectException) {
            return DSLogger.formatFriendlyLogMessage(DSLogger.ERROR_CODE_1_NETWORK_ERROR);
        } else if (t instanceof UnknownHostException && NetworkUtils.isNetworkAvailable()) {
            return DSLogger.formatFriendlyLogMessage(DSLogger.ERROR_CODE_2_INVALID_SITE_URL);
        } else {
            return "";
        }
    }

    /**
     * For example, ERROR_CODE_1_NETWORK_ERROR becomes "⚠⚠⚠ Error code 1: Network error ⚠⚠⚠".
     */
    public static String formatFriendlyLogMessage(String message) {
        return "⚠⚠⚠ " + message + " ⚠⚠⚠";
    }

    /**
     * The count depends on Global.ORIENTATION and, in portrait only, on Global.DEBUG_MODE.
     */
    private static int getMaxLogLines() {
        // max number of log lines that can be seen on screen
        if (Global.ORIENTATION == ORIENTATION_LANDSCAPE) {
            return 32;
        } else {
            if (Global.DEBUG_MODE) {
                return 33;
            } else {
                return 36;
            }
        }
    }

    /**
     * Returns null when nothing changed since the last call. Otherwise it joins the entries oldest
     * first with newlines between them, then pads with blank lines up to getMaxLogLines. Example:
     * in landscape, entries totalling 5 lines get 32 - 5 = 27 extra newlines; with more lines than
     * the limit, no padding is added.
     */
    public static synchronized String getSlideLogsForUI() {
        if (slideLogsUpdated) {
            try {
                slideLogsUpdated = false;

                StringBuilder formattedSlideLogs = new StringBuilder();
                int totalLogLines = 0;
                // The loop walks from newest to oldest and inserts at the front, so the text still
                // reads in chronological order.
                for (int i = slideLogValues.size() - 1; i >= 0; i--) {
                    totalLogLines += Utils.countLines(slideLogValues.get(i));
                    formattedSlideLogs.insert(0, (i > 0 ? "\n" : "") + slideLogValues.get(i));
                }

                for (int i = 0; i < getMaxLogLines() - totalLogLines; i++) {
                    formattedSlideLogs.append("\n");
                }

                return formattedSlideLogs.toString();

            } catch (Throwable t) {
                // In debug mode this call goes through addSlideLog, which sets slideLogsUpdated
                // again, so the next call rebuilds the text.
                addSlideDebugLog(t);
            }
        }
        return null;
    }

    /**
     * Builds the info bar text the same way as getSlideLogsForUI.
     */
    public static synchronized String getInfoBarLogsForUI() {
        if (infoBarLogsUpdated) {
            try {
                infoBarLogsUpdated = false;

                StringBuilder formattedInformationBarLogs = new StringBuilder();
                int totalLogLines = 0;
                for (int i = informationBarLogValues.size() - 1; i >= 0; i--) {
                    totalLogLines += Utils.countLines(informationBarLogValues.get(i));
                    formattedInformationBarLogs.insert(0, (i > 0 ? "\n" : "") + informationBarLogValues.get(i));
                }

                for (int i = 0; i < getMaxLogLines() - totalLogLines; i++) {
                    formattedInformationBarLogs.append("\n");
                }

                return formattedInformationBarLogs.toString();

            } catch (Throwable t) {
                addInfoBarDebugLog(t);
            }
        }
        return null;
    }
}
