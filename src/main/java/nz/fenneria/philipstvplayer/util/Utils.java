/*
 * Shared helpers: JSON and XML conversion through two static Jackson mappers, device statistics
 * read from /proc and Android services, shell command execution, and string, regex and bit
 * helpers. Some helpers send broadcasts, or start MainActivity with an action, to request a
 * screenshot, a reboot, or stopping or restarting Chrome. The custom XML date format exists only
 * after init has run. getCPUAndMemoryUsage keeps the previous CPU counters in static fields, so
 * each result covers the time since the prior call.
 */
package nz.fenneria.philipstvplayer.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nz.fenneria.philipstvplayer.Global;
import nz.fenneria.philipstvplayer.MainActivity;
import nz.fenneria.philipstvplayer.helper.DSLogger;

public class Utils {
    public static final Date MIN_DATE = new Date(0);

    private static ObjectMapper jsonMapper = new ObjectMapper();
    private static XmlMapper xmlMapper = new XmlMapper();

    private static final String DATE_PATTERN_1 = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String DATE_PATTERN_2 = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    public static void init() {

        // Installs a date format on the XML mapper that switches pattern per input. A string with
        // no dot uses DATE_PATTERN_1. A string whose part after the first dot has at least 9
        // characters and contains a colon uses DATE_PATTERN_2, after the extra fraction digits are
        // cut. For any other input, the pattern left by the previous call is reused, because the
        // format object is shared and applyPattern changes it.
        xmlMapper.setDateFormat(new SimpleDateFormat(DATE_PATTERN_1) {
            @Override
            public Date parse(String dateStr, ParsePosition pos) {
                // Splitting on a dot isolates the fraction and offset; with no dot there is a
                // single element.
                String[] strings = dateStr.split("\\.");
                if (1 == strings.length) {
                    if (!DATE_PATTERN_1.equals(this.toPattern())) {
                        this.applyPattern(DATE_PATTERN_1);
                    }
                } else if (strings[1].length() >= 9) {
                    if (strings[1].indexOf(":") > 0) {
                        if (!DATE_PATTERN_2.equals(this.toPattern())) {
                            this.applyPattern(DATE_PATTERN_2);
                        }
                        // "2016-02-29T09:10:28.363" -> 23
                        // "-06:00" -> 6
                        dateStr = dateStr.substring(0, 23) + dateStr.substring(dateStr.length() - 6);
                    }
                }
                // The trimmed string keeps the first 23 characters (date, time and three fraction
                // digits) plus the 6-character offset, so a seven-digit fraction with an offset
                // shrinks to three digits with the same offset.
                return super.parse(dateStr, pos);
            }
        });
    }

    public static String objectToJson(Object obj) throws Throwable {
        return jsonMapper.writeValueAsString(obj);
    }

    public static <T extends Object> T jsonToObject(String json, Class<T> valueType) throws Throwable {
        return jsonMapper.readValue(json, valueType);
    }

    public static String objectToXml(Object obj) throws Throwable {
        return xmlMapper.writeValueAsString(obj);
    }

    public static <T extends Object> T xmlToObject(String xml, Class<T> valueType) throws Throwable {
        return xmlMapper.readValue(xml, valueType);
    }

    /**
     * Returns the text between the first <soap:Body> and </soap:Body>. 11 is the length of the
     * opening tag, so neither tag is included. Both tags must be present.
     */
    public static String getSoapBody(String xml) {
        return xml.substring(xml.indexOf("<soap:Body>") + 11, xml.indexOf("</soap:Body>"));
    }

    /**
     * Counters from the previous /proc/stat read. Both start at 0, so the first call reports
     * average usage since boot.
     */
    private static double prevIdleTime = 0;
    private static double prevTotalTime = 0;

    /**
     * Computes CPU use from the first line of /proc/stat. Idle is the fourth counter and total is
     * the sum of all counters; usage is one minus the share of new ticks that were idle. For
     * example, previous idle 1000 and total 5000, now idle 1600 and total 6000: 1 - 600/1000 =
     * 0.4, so 40%. Returns null, after logging, if reading or parsing fails.
     */
    public static String getCPUAndMemoryUsage() {
        RandomAccessFile reader = null;
        try {
            reader = new RandomAccessFile("/proc/stat", "r");
            String line = reader.readLine();
            line = line.substring(5); //remove: "cpu "
            String[] toks = line.split(" ");
            double idle_time = Double.parseDouble(toks[3]);
            double total_time = 0;
            for (String tok : toks) {
                total_time += Double.parseDouble(tok);
            }
            // If no ticks passed since the last call, 0/0 gives NaN, and casting that to int
            // yields 0%.
            int currentCpuUsage = (int) ((1 - ((idle_time - prevIdleTime) / (total_time - prevTotalTime))) * 100);

            prevIdleTime = idle_time;
            prevTotalTime = total_time;

            return "Available RAM = " + Global.AVAILABLE_RAM + "/" + Global.TOTAL_RAM + " MB, CPU Uasge = " + currentCpuUsage + "%";

        } catch (Throwable throwable) {
            DSLogger.addSlideDebugLog(throwable);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Throwable ignore) {
            }
        }
        return null;
    }

    /**
     * Returns the first line of /proc/cpuinfo with the word "Processor" and every colon removed,
     * then trimmed, so "Processor : X" becomes "X". Returns "Unknown" if the file cannot be read.
     */
    public static String getCPUInfo() {
        RandomAccessFile reader = null;
        try {
            reader = new RandomAccessFile("/proc/cpuinfo", "r");
            String line = reader.readLine();
            line = line.replace("Processor", "").replace(":", "").trim();
            return line;
        } catch (Throwable throwable) {
            DSLogger.addSlideDebugLog(throwable);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Throwable ignore) {
            }
        }
        return "Unknown";
    }

    /**
     * Integer division by 1048576 (1024 squared) gives whole MiB, rounding down; for example
     * 1,610,612,736 bytes gives 1536.
     */
    public static long getAvailableRAM() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) Global.CONTEXT.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return mi.availMem / 1048576L;
    }

    public static long getTotalRAM() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) Global.CONTEXT.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return mi.totalMem / 1048576L;
    }

    /**
     * Reports free and total space of the data partition in whole GiB (divided by 1024 cubed,
     * rounding down). The percentage uses those rounded figures, so 3 free of 7 gives 42%.
     */
    public static String getStorageStat() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());

        long totalSpaceInGB = statFs.getTotalBytes() / 1073741824;
        long availableSpaceInGB = statFs.getAvailableBytes() / 1073741824;
        long percAvailable = (availableSpaceInGB * 100) / totalSpaceInGB;

        return "Storage: " + availableSpaceInGB + " GB" + " (" + percAvailable + "%) free of " + totalSpaceInGB + " GB";
    }

    /**
     * Formats the time since Global.START_TIME as days, hours and minutes, omitting zero days or
     * hours and choosing singular or plural. For example, 90,061,000 ms is 1501 minutes, and mod
     * 60 gives 1 minute; it is also 25 total hours, giving 1 day and 1 hour. The result is
     * "Uptime: 1 day, 1 hour, 1 minute". Seconds are dropped.
     */
    public static String getUptime() {
        long allMs = new Date().getTime() - Global.START_TIME;

        long mins = (allMs / (1000 * 60)) % 60;
        long totalHours = allMs / (1000 * 60 * 60);

        //Parse hours into hours and days
        long currentHours = totalHours;
        long days = 0;
        // Days are split off only above 24 hours, so exactly 24 hours prints as "24 hours".
        if (totalHours > 24) {
            currentHours = totalHours % 24;
            days = (totalHours - currentHours) / 24;
        }

        String uptime = "Uptime: ";
        if (days == 1) {
            uptime += days + " day, ";
        } else if (days > 1) {
            uptime += days + " days, ";
        }

        if (currentHours == 1) {
            uptime += currentHours + " hour, ";
        } else if (currentHours > 1) {
            uptime += currentHours + " hours, ";
        }

        if (mins == 1) {
            uptime += mins + " minute";
        } else {
            uptime += mins + " minutes";
        }

        return uptime;
    }

    /**
     * Returns true at the first running process whose name equals packageName exactly. A null
     * process list counts as not running.
     */
    public static boolean isAppRunning(final Context c, final String packageName) {
        final ActivityManager activityManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        if (procInfos != null) {
            for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                if (processInfo.processName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Posts to the main looper, so the task runs later on the UI thread even when the caller is
     * already on it.
     */
    public static void runOnUIThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static boolean areStringsEqual(String str1, String str2) {
        return areStringsEqual(str1, str2, false);
    }

    /**
     * Two nulls are equal and a single null is not. ignoreCase lower-cases both strings with the
     * default locale before comparing.
     */
    public static boolean areStringsEqual(String str1, String str2, boolean ignoreCase) {
        if (str1 == null && str2 == null) {
            return true;
        } else if (str1 == null || str2 == null) {
            return false;
        } else {
            if (ignoreCase) {
                return str1.toLowerCase().compareTo(str2.toLowerCase()) == 0;
            } else {
                return str1.compareTo(str2) == 0;
            }
        }
    }

    /**
     * Counts newline characters plus one, so "a\nb" gives 2 and a trailing newline counts an empty
     * last line ("a\n" also gives 2). Null or empty gives 0.
     */
    public static int countLines(String str) {
        if (str == null || str.length() == 0) {
            return 0;
        }
        int lines = 1;
        int pos = 0;
        // indexOf returns -1 when no newline remains, so adding 1 gives 0 and ends the loop.
        // Otherwise pos moves just past the newline found.
        while ((pos = str.indexOf("\n", pos) + 1) != 0) {
            lines++;
        }
        return lines;
    }

    /**
     * Executes the command without a shell and returns its standard output, with lines joined by
     * "\n" and no trailing newline. Standard error is not read. The method returns when the output
     * ends, without checking the exit code. Empty output gives "".
     */
    public static String runLinuxCommand(String command) throws Throwable {
        StringBuilder stringBuilder = new StringBuilder();

        BufferedReader reader = null;
        try {
            Process process = Runtime.getRuntime().exec(command);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            while ((line = reader.readLine()) != null) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append("\n");
                }
                stringBuilder.append(line);
            }
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Throwable ignore) {
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Returns capturing group 1 of the first match, so regex needs at least one group. Returns ""
     * when nothing matches.
     */
    public static String findText(String searchStr, String regex) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(searchStr);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return "";
        }
    }

    /**
     * Only sends a broadcast carrying the target path. Nothing here waits for, or checks, a
     * written screenshot.
     */
    public static void takeScreenShot() {
        Intent screenshotIntent = new Intent();
        screenshotIntent.setAction("php.intent.action.TAKE_SCREENSHOT");
        screenshotIntent.putExtra("filePath", Global.SCREENSHOT_FILE_PATH);
        Global.CONTEXT.sendBroadcast(screenshotIntent);

    }


    /**
     * Sends a similar one-way broadcast, with no extras.
     */
    public static void reboot() {
        Intent rebootIntent = new Intent();
        rebootIntent.setAction("php.intent.action.REBOOT");
        Global.CONTEXT.sendBroadcast(rebootIntent);
    }

    /**
     * Returns the file's bytes as Base64, or "" when File.length is 0, which holds for both an
     * empty and an absent file. The whole file is read into one array sized from its length.
     */
    public static String fileToBase64(String filePath) throws Throwable {
        FileInputStream fileInputStreamReader = null;
        try {
            File file = new File(filePath);
            if (file.length() <= 0) {
                return "";
            }
            fileInputStreamReader = new FileInputStream(file);
            byte[] bytes = new byte[(int) file.length()];
            fileInputStreamReader.read(bytes);

            //we use json mapper here because it encodes bytes to Base64. We cut the surrounding quote characters
            String encoded = objectToJson(bytes);
            return encoded.substring(1, encoded.length() - 1);
        } finally {
            try {
                if (fileInputStreamReader != null) {
                    fileInputStreamReader.close();
                }
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Parses in base 2 and keeps the low 8 bits, so "11111111" gives 255, which becomes -1 as a
     * byte.
     */
    public static byte binaryStringToByte(String s) {
        return (byte) Integer.parseInt(s, 2);
    }

    /**
     * With restart true, MainActivity is always started; otherwise it starts only when Chrome's
     * process is found. The action string tells MainActivity which of the two to do.
     * FLAG_ACTIVITY_NEW_TASK allows the start from a context that is not an activity.
     */
    public static void killChrome(boolean restart) {
        if (restart || Utils.isAppRunning(Global.CONTEXT, Global.CHROME_PACKAGE)) {
            Intent intent = new Intent(Global.CONTEXT, MainActivity.class);
            intent.setAction(restart ? "Restart Chrome" : "Kill Chrome");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Global.CONTEXT.startActivity(intent);
        }
    }

    /**
     * Returns the first "FB" followed by digits and dots, searched in Build.FINGERPRINT and then
     * in ro.product.version. Throws RuntimeException when neither contains it or when getprop
     * fails.
     */
    public static String getBuildNumber() {
        Pattern pattern = Pattern.compile("(FB[0-9\\.]+)");
        Matcher matcher = pattern.matcher(Build.FINGERPRINT);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            try {
                // Fall back to the product version system property
                String buildProps = Utils.runLinuxCommand("getprop ro.product.version");
                if (!TextUtils.isEmpty(buildProps)) {
                    matcher = pattern.matcher(buildProps);
                    if (matcher.find()) {
                        return matcher.group(1);
                    }
                }
            } catch (Throwable throwable) {
                throw new RuntimeException("Failed to get Build Number from system props: ", throwable);
            }
            throw new RuntimeException("Failed to get Build Number from FINGERPRINT and system props. FINGERPRINT = " + Build.FINGERPRINT);
        }
    }


    /**
     * Shifts bit n down to position 0 and tests it; for example data 0b00000100 with n 2 gives
     * true. For n from 0 to 7, the sign-extending shift still leaves the wanted bit at position 0.
     */
    public static boolean getBitOfByte(byte data, int n) {
        byte tmp = (byte) (data >> n);
        return ((tmp & 0x01) == 1);
    }

    /**
     * Sets or clears bit n. For example, 0b00000100 with n 0 and true gives 0b00000101, and with n
     * 2 and false gives 0.
     */
    public static byte setBitOfByte(byte data, int n, boolean val) {
        return (byte) (val ? (data | (1 << n)) : (data & ~(1 << n)));
    }

}
