package nz.fenneria.philipstvplayer.util;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import nz.fenneria.philipstvplayer.helper.DSLogger;
import nz.fenneria.philipstvplayer.model.DSException;

/**
 * A static class of helper methods for working with the filesystem.
 */
public class FileUtils {

    /**
     * Ensures that the specified folder exists.
     * @param path The path of the required folder.
     * @throws Exception File could not be created
     */
    public static void ensureDir(String path) throws Throwable {
        File f = new File(path);
        // An existing plain file at path also counts as success.
        if (f.exists())
            return;
        else if (f.mkdirs()) {
            return;
        }

        throw new DSException("Cannot create folder: " + path);
    }

    /**
     * Ensures that the parent folder of the specified file exists.
     * @param filePath The path of the required file.
     * @throws Exception File could not be created.
     */
    public static void ensureParentDir(String filePath) throws Throwable {
        File f = new File(filePath);
        // A path with no parent folder gives a null parent here, which throws.
        if (f.getParentFile().exists())
            return;
        else if (f.getParentFile().mkdirs()) {
            return;
        }

        throw new DSException("Cannot create parent folder for: " + filePath);
    }

    /**
     * Calculates the size in bytes of the specified file.
     * @param filePath The file whose size is required.
     * @return Size in bytes, or 0 if the file doesn't exist.
     */
    public static long getFileSize(String filePath) throws Throwable {
        File f = new File(filePath);
        return f.exists() ? f.length() : 0;
    }

    /**
     * Renames (moves) a file.
     * @param srcFile
     * @param destFile
     * @throws Exception
     */
    public static void rename(String srcFile, String destFile) throws Throwable {
        File file = new File(srcFile);
        // renameTo only reports failure by returning false, so that is turned into an exception
        // here.
        if (!file.renameTo(new File(destFile)))
            throw new Exception(String.format("Failed to rename from '%s' to '%s'", srcFile, destFile));
    }

    /**
     * Finds all files within the specified folder (including subfolders).
     * @param folderPath The target folder.
     * @return List of files.
     */
    public static ArrayList<File> getFilesRecursively(String folderPath) {
        ArrayList<File> allFiles = new ArrayList<>();
        File parentFolder = new File(folderPath);
        // A missing path or a plain file gives an empty list rather than an error.
        if (!parentFolder.exists() || !parentFolder.isDirectory())
            return allFiles;
        // listFiles returns null on an I/O error.
        File[] files = parentFolder.listFiles();
        if (files == null)
            return allFiles;
        for (File file : files) {
            // Only files are returned. Folders themselves are never added to the list.
            if (file.isDirectory()) {
                allFiles.addAll(getFilesRecursively(file.getAbsolutePath()));
            }
            else {
                allFiles.add(file);
            }
        }

        return allFiles;
    }

    /**
     * Writes the specified string to a file, overwriting the contents if the file exists.
     * @param path The path to save the string in.
     * @param s The string to save.
     * @throws Exception File could not be created or written
     */
    public static void writeAllText(String path, String s) throws Throwable {
        BufferedWriter writer = null;
        try{
            // Always writes UTF-8, whatever the platform default is.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8));
            writer.write(s);
            writer.flush();
        }
        finally {
            // writer is null if opening failed. The resulting exception is swallowed, so the
            // original error propagates.
            try{writer.close();} catch(Throwable t) {}
        }

    }

    /**
     * Reads and returns the string contents of the specified file.
     * @param filePath The path of the file to read.
     * @return The contents of the file.
     * @throws FileNotFoundException
     */
    public static String readAllText(String filePath) throws Throwable {
        BufferedReader br = null;
        try{
            br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), StandardCharsets.UTF_8));
            String line;
            StringBuffer buf = new StringBuffer();
            while (( line = br.readLine()) != null) {
                // Each line gets a trailing \n, so CRLF files come back with LF endings and a file
                // without a final newline gains one.
                buf.append(line).append("\n");
            }
            return buf.toString();
        }
        finally {
            try{br.close();} catch(Throwable t) {}
        }
    }

    /**
     * Returns an array of all of the directory names directly within the specified folder.
     * @param sourceDir The parent folder.
     * @return Array of subfolder names.
     */
    public static String[] getDirectories(String sourceDir) {
        File fileList = new File(sourceDir);
        // list returns null if sourceDir is not a folder or cannot be read, and that null is
        // passed back to the caller.
        String[] filenames = fileList.list(new FilenameFilter() {
            @Override
            public boolean accept(File current, String name) {
                return new File(current, name).isDirectory();
            }
        });
        return filenames;
    }

    /**
     * Checks if the specified file exists.
     * @param filePath
     * @return True if the file exists/false otherwise.
     */
    public static boolean exists(String filePath) {
        File f = new File(filePath);
        return f.exists();
    }

    /**
     * Deletes depth first because File.delete cannot remove a non-empty folder. Delete failures
     * are ignored.
     */
    public static void delete(File f) {
        if (f.isDirectory()) {
            for (File c : f.listFiles())
                delete(c);
        }
        f.delete();
    }

    /**
     * Empties the folder but keeps it. A missing path does nothing.
     */
    public static void deleteChildren(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.isDirectory()) {
            return;
        }
        for (File c : dir.listFiles())
            delete(c);
    }

    public static void delete(String filePath) {
        delete(new File(filePath));
    }

    /**
     * No size and no log prefix, so no progress is logged.
     */
    public static void downloadFile(String url, String destinationFilePath) throws Throwable {
        downloadFile(url, destinationFilePath, 0, null, 0, false);
    }

    /**
     * Logs progress every 20 percent when the size is known.
     */
    public static void downloadFile(String url, String destinationFilePath, int sizeInKb, String logEntryPrefix) throws Throwable {
        downloadFile(url, destinationFilePath, sizeInKb, logEntryPrefix, 20, false);
    }

    /**
     * Downloads a file from the specified url.
     * @param url The url of the file to be downloaded.
     * @param destinationFilePath The path to save the file to.
     * @throws Exception The file could not be downloaded.
     */
    public static void downloadFile(String url, String destinationFilePath, int sizeInKb, String logEntryPrefix, int percentageStep, boolean resumeIfFileExists) throws Throwable {
        // If a file size in KB is specified in the URL and we don't have a specific file size then use that info
        try {
            // For example, "...?fileSizeInKb=512&x=1" gives 512. A malformed value is ignored and
            // the size stays 0.
            if (sizeInKb == 0 && url.indexOf("fileSizeInKb=") > -1) {
                String size = url.split("fileSizeInKb\\=")[1];
                if (size.indexOf("&") > 0) {
                    size = size.split("&")[0];
                }
                sizeInKb = Integer.valueOf(size);
            }
        }
        catch (Throwable t) {}

        // Turns XML-escaped "&amp;" back into "&" so query parameters separate correctly.
        url = url.replaceAll("&amp;", "&");

        int maxRetries = 3;
        int sleepSecondsBetweenRetries = 3;
        // This is 0 when the size is unknown, which disables progress logging.
        long totalBytes = sizeInKb * 1024;

        HttpURLConnection urlConnection = null;
        int responseCode = 0;
        String responseMessage = "";
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        // Makes up to 3 attempts, 3 seconds apart. The last failure is rethrown carrying the last
        // response code and message.
        for (int i = 1; i <= maxRetries; i++) {
            try {
                File destinationFileObj = new File(destinationFilePath);
                URL urlObj = new URL(url);
                urlConnection = (HttpURLConnection) urlObj.openConnection();
                urlConnection.setUseCaches(false);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);

                // If we are resuming an existing download then specify start & end bytes
                boolean resumeDownload = resumeIfFileExists && destinationFileObj.exists();
                if (resumeDownload) {
                    urlConnection.setRequestProperty("Range", "bytes=" + destinationFileObj.length() + "-");
                }

                urlConnection.connect();
                // A server that ignores the range sends the whole file with 200, which replaces the part.
                resumeDownload = resumeDownload && urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK;

                // Appends when resuming and truncates otherwise. The stream is opened before the
                // response is checked, so a non-resumed attempt empties the file even if the
                // request then fails.
                fileOutputStream = new FileOutputStream(destinationFileObj, resumeDownload);
                responseCode = urlConnection.getResponseCode();
                responseMessage = urlConnection.getResponseMessage();
                // getInputStream throws for HTTP error codes, which sends the attempt to the retry
                // path with responseCode already set.
                inputStream = urlConnection.getInputStream();

                byte[] buffer = new byte[10240];
                int bytesRead = 0;
                // Counting from the existing length keeps percentages right for resumed downloads.
                // It also means a resume that adds no bytes is not treated as empty.
                long totalBytesDownloaded = resumeDownload ? destinationFileObj.length() : 0;
                int progressPercentage;
                int currentProgressPercentage = 0;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    // Report progress if necessary
                    totalBytesDownloaded += bytesRead;
                    if (totalBytes > 0 && !TextUtils.isEmpty(logEntryPrefix)) {
                        // For example, 5,120 KB is 5,242,880 bytes, so after 2,621,440 bytes this
                        // gives 50.
                        progressPercentage = (int)((100L * totalBytesDownloaded) / totalBytes);
                        // Logs when progress has advanced by at least percentageStep since the
                        // last entry, and on every chunk once it reaches 100. The logged value is
                        // capped at 100.
                        if (progressPercentage - currentProgressPercentage >= percentageStep || progressPercentage >= 100) {
                            currentProgressPercentage = progressPercentage > 100 ? 100 : progressPercentage;
                            DSLogger.addSlideLog(logEntryPrefix + " - " + currentProgressPercentage + "%");
                        }
                    }

                    fileOutputStream.write(buffer, 0, bytesRead);
                }

                // An empty body counts as a failure and is retried.
                if (totalBytesDownloaded == 0)
                    throw new DSException("Downloaded file size is zero: " + url);

                return;
            }
            catch (Throwable ex) {
                if (i == maxRetries) {
                    DSLogger.addSlideDebugLog(ex);
                    throw new DSException("Failed to download file '" + url + "'. Response code = " + responseCode + ". Response message = " + responseMessage);
                }
                else {
                    // If we get a 'Requested Range Not Satisfiable' error then delete the existing
                    // file and download the whole file
                    try {
                        // 416 means the requested range could not be served. Removing the partial
                        // file makes the next attempt start from zero.
                        if (responseCode == 416 && exists(destinationFilePath)) {
                            delete(destinationFilePath);
                        }
                    } catch (Throwable t) {}

                    Thread.sleep(sleepSecondsBetweenRetries * 1000);
                }
            }
            finally {
                // Each close is guarded separately because any of these may be null if the attempt
                // failed early.
                try{fileOutputStream.close();}catch(Throwable t) {}
                try{inputStream.close();}catch(Throwable t) {}
                if (urlConnection != null) {
                    try {
                        urlConnection.disconnect();
                    }
                    catch (Throwable t) {}
                }
            }
        }

    }

    /**
     * Unzips the specified file to the specified folder.
     * @param zipFile The file to be unzipped.
     * @param outputFolder The folder to extract the zipped files to.
     * @throws Throwable The unzip fails.
     */
    public static void unzip(String zipFile, String outputFolder) throws Throwable {
        ZipInputStream zin = null;
        int maxRetries = 3;
        int sleepSecondsBetweenRetries = 2;

        // Each of the 3 attempts re-reads the archive from the start, 2 seconds apart, overwriting
        // entries already written.
        for (int i = 1; i <= maxRetries; i++) {
            try {
                zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
                ensureDir(outputFolder);
                // The trailing slash lets entry names be appended directly.
                outputFolder = outputFolder.endsWith("/") ? outputFolder : (outputFolder + "/");
                byte[] buffer = new byte[10240];

                for (ZipEntry ze = null; (ze = zin.getNextEntry()) != null; ) {
                    // Backslash separators are normalised so such entries extract into subfolders.
                    String entryName = ze.getName().replace("\\", "/");
                    // Rejects any entry that resolves outside outputFolder, such as a "../" path,
                    // before anything is written for it.
                    ensureInsideFolder(outputFolder, outputFolder + entryName);
                    if (ze.isDirectory()) {
                        ensureDir(outputFolder + entryName);
                    }
                    else {
                        ensureParentDir(outputFolder + entryName);
                        FileOutputStream fout = null;
                        try {
                            fout = new FileOutputStream(outputFolder + entryName);
                            int count;
                            while ((count = zin.read(buffer)) != -1) {
                                fout.write(buffer, 0, count);
                            }
                        }
                        finally {
                            try {
                                // fout is null if opening failed. That exception is swallowed so
                                // the original error propagates.
                                fout.close();
                            }
                            catch (Throwable t) {
                            }
                        }
                        zin.closeEntry();
                    }

                }
                return;
            }
            catch (Throwable ex) {
                if (i == maxRetries) {
                    throw ex;
                }
                else {
                    Thread.sleep(sleepSecondsBetweenRetries * 1000);
                }
            }
            finally {
                if (zin != null) {
                    try {
                        zin.close();
                    }
                    catch (Throwable t) {
                    }
                }
            }
        }
    }

    /**
     * Checks that the specified file path resolves to a location within the specified folder.
     * @param folder The folder that must contain the file.
     * @param filePath The path of the file.
     * @throws Throwable The file path resolves to a location outside of the folder.
     */
    private static void ensureInsideFolder(String folder, String filePath) throws Throwable {
        // Canonical paths resolve ".." and symbolic links before comparing.
        String base = new File(folder).getCanonicalPath();
        String target = new File(filePath).getCanonicalPath();
        // Adding the separator stops a sibling such as /data/out2 from matching /data/out.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.equals(base) && !target.startsWith(prefix))
            throw new DSException("Zip entry is outside of the target folder: " + filePath);
    }
}
