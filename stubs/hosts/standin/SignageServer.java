// Stand-in for the signage web service, an outside server that cannot be had here. It serves a
// data folder (stubs/signage: users, auth codes, a schedule, slide folders, an information bar and
// the player page) over HTTP on loopback, answering the SOAP operations the app calls with
// .NET-style bodies and the downloads they name, all computed from the folder's files. Device data
// pushed to it is kept under its state folder, one folder per display, and commands queued for a
// display (POST /Queue?uniqueId=..&command=.., the options as the body) go back with its next push.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SignageServer {
    static final String SOAP_PATH = "/Modules/DigitalSignage/WebService/DigitalSignage.asmx";
    static final String NO_CONTENT = "No content to display";

    private final File data, state;
    private final HttpServer server;
    /** Token to its expiry time. */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, List<String[]>> queued = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> seenFiles = new HashMap<>();
    private final Map<String, Map<String, Long>> deletedFiles = new HashMap<>();
    public long tokenLifetimeMillis = 24 * 3600 * 1000L;

    public SignageServer(int port, File data, File state) throws IOException {
        this.data = data;
        this.state = state;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        scanSlides();
    }

    public SignageServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public File deviceFolder(String uniqueId) {
        return new File(state, "devices/" + uniqueId);
    }

    public synchronized void queue(String uniqueId, String command, String options) {
        queued.computeIfAbsent(uniqueId, id -> new ArrayList<>()).add(new String[]{command, options});
        System.out.println("[signage] queued " + command + " for " + uniqueId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            if (path.equals("/Modules/DigitalSignage/DownloadIndex.ashx"))
                send(exchange, 200, "text/html", Files.readAllBytes(new File(data, "index.htm").toPath()));
            else if (path.equals(SOAP_PATH))
                soap(exchange, base);
            else if (path.equals("/Download/Slide.ashx"))
                send(exchange, 200, "application/zip", zip(slideFiles(query.get("slideId")), slideFolder(query.get("slideId")), Long.MIN_VALUE));
            else if (path.equals("/Download/SlideFile.ashx"))
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(inside(slideFolder(query.get("slideId")), query.get("path")).toPath()));
            else if (path.equals("/Download/SlideChanges.ashx"))
                send(exchange, 200, "application/zip", zip(slideFiles(query.get("slideId")), slideFolder(query.get("slideId")), Long.parseLong(query.get("since"))));
            else if (path.equals("/Download/InformationBarImages.ashx"))
                send(exchange, 200, "application/zip", zip(infoBarImages(), new File(data, "informationBar"), Long.MIN_VALUE));
            else if (path.equals("/Queue") && exchange.getRequestMethod().equals("POST")) {
                queue(query.get("uniqueId"), query.get("command"), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim());
                send(exchange, 200, "text/plain", "queued\n".getBytes(StandardCharsets.UTF_8));
            } else
                send(exchange, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // region SOAP

    private void soap(HttpExchange exchange, String base) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
        action = action.substring(action.lastIndexOf('/') + 1);
        String result;
        try {
            if (!action.equals("GetLoginFromAuthCode") && !action.equals("GetAuthTokenWithUniqueDeviceId")) {
                Long expiry = tokens.get(value(body, "authToken"));
                if (expiry == null || expiry < System.currentTimeMillis())
                    throw new IllegalArgumentException("Invalid or expired auth token");
            }
            switch (action) {
                case "GetLoginFromAuthCode":
                    result = login(value(body, "authCode"));
                    break;
                case "GetAuthTokenWithUniqueDeviceId":
                    result = authToken(value(body, "username"), value(body, "password"), value(body, "uniqueDeviceId"));
                    break;
                case "GetNext24HoursSlidesWithFullFileList":
                    result = timeslots(base);
                    break;
                case "GetSlidesChangesSecondsAgo":
                    result = changes(base, value(body, "slideId"), Integer.parseInt(value(body, "secondsAgo")));
                    break;
                case "GetInformationBar":
                    result = informationBar(base);
                    break;
                case "SendDeviceDataAndGetCommands":
                    result = keepDeviceData(value(body, "uniqueId"), value(body, "deviceData"), value(body, "availableCommands"));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown operation " + action);
            }
        } catch (Exception e) {
            System.out.println("[signage] " + action + " -> fault: " + e.getMessage());
            send(exchange, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>"
                    + escape(e.getMessage()) + "</faultstring></soap:Fault>"));
            return;
        }
        String response = "<" + action + "Response xmlns=\"http://tempuri.org/\">"
                + (result == null ? "" : "<" + action + "Result>" + result + "</" + action + "Result>")
                + "</" + action + "Response>";
        send(exchange, 200, "text/xml; charset=utf-8", envelope(response));
    }

    private String login(String authCode) throws IOException {
        String username = properties("authcodes.properties").getProperty(authCode);
        System.out.println("[signage] GetLoginFromAuthCode " + authCode + " -> " + (username == null ? "unknown" : username));
        if (username == null)
            return element("ErrorMessage", "Incorrect auth code");
        return element("Username", username) + element("Password", properties("users.properties").getProperty(username));
    }

    private String authToken(String username, String password, String uniqueDeviceId) throws IOException {
        String known = properties("users.properties").getProperty(username);
        if (known == null || !known.equals(password)) {
            System.out.println("[signage] GetAuthTokenWithUniqueDeviceId " + username + " (" + uniqueDeviceId + ") -> refused");
            return element("ErrorCode", "1") + element("ErrorMessage", "Invalid username and password combination");
        }
        String token = UUID.randomUUID().toString();
        long expiry = System.currentTimeMillis() + tokenLifetimeMillis;
        tokens.put(token, expiry);
        System.out.println("[signage] GetAuthTokenWithUniqueDeviceId " + username + " (" + uniqueDeviceId + ") -> token");
        return element("Token", token) + element("ExpiryDate", date(expiry)) + element("ErrorCode", "0");
    }

    private synchronized String timeslots(String base) throws IOException {
        scanSlides();
        long now = System.currentTimeMillis();
        StringBuilder xml = new StringBuilder();
        int count = 0;
        File schedule = new File(data, "schedule.txt");
        for (String line : schedule.exists() ? Files.readAllLines(schedule.toPath()) : new ArrayList<String>()) {
            String[] words = line.trim().split("\\s+");
            if (words.length < 2 || words[0].startsWith("#"))
                continue;
            String[] times = words[0].split("-");
            // The line's slides are the same on each day it runs.
            StringBuilder slides = new StringBuilder();
            for (int i = 1; i < words.length; i++)
                if (slideFolder(words[i]).isDirectory())
                    slides.append(slide(base, words[i], i, now));
            for (int day = -1; day <= 1; day++) {
                long start = timeOfDay(now, day, times[0]);
                long end = timeOfDay(now, day, times[1]);
                if (end <= start)
                    end += 24 * 3600 * 1000L;
                if (end <= now || start >= now + 24 * 3600 * 1000L)
                    continue;
                if (slides.length() > 0) {
                    xml.append(timeslot(start, end, slides));
                    count++;
                }
            }
        }
        if (count == 0)
            xml.append(timeslot(now, now + 24 * 3600 * 1000L, new StringBuilder(element("SlideId", "0") + element("Title", NO_CONTENT)
                    + element("DurationInSeconds", "10") + element("DownloadUrl", base + "/Download/Slide.ashx?slideId=0"))));
        System.out.println("[signage] GetNext24HoursSlidesWithFullFileList -> " + count + " timeslot(s)");
        return xml.toString();
    }

    private static String timeslot(long start, long end, StringBuilder slides) {
        return "<TimeslotWithFullFileList>" + element("StartTime", date(start)) + element("EndTime", date(end))
                + "<Slides>" + slides + "</Slides></TimeslotWithFullFileList>";
    }

    private String slide(String base, String slideId, int displayOrder, long now) throws IOException {
        Properties settings = slideSettings(slideId);
        File folder = slideFolder(slideId);
        long generated = 0;
        boolean hasVideo = false;
        StringBuilder files = new StringBuilder();
        for (String path : slideFiles(slideId)) {
            File file = new File(folder, path);
            generated = Math.max(generated, file.lastModified());
            hasVideo |= path.toLowerCase().endsWith(".mp4");
            files.append("<SlideFile>").append(element("FileName", file.getName())).append(element("FilePath", path))
                    .append(element("SizeInKb", String.valueOf(kb(file.length()))))
                    .append(element("DownloadUrl", base + "/Download/SlideFile.ashx?slideId=" + slideId + "&path=" + URLEncoder.encode(path, "UTF-8")))
                    .append(element("UpdatedSecondsAgo", String.valueOf((now - file.lastModified()) / 1000))).append("</SlideFile>");
        }
        for (long deleted : deletedFiles.getOrDefault(slideId, new HashMap<>()).values())
            generated = Math.max(generated, deleted);
        int zipSizeInKb = kb(zip(slideFiles(slideId), folder, Long.MIN_VALUE).length);
        return "<DigitalSignageSlideWithFullFileList>" + element("DisplayOrder", String.valueOf(displayOrder))
                + element("DownloadUrl", base + "/Download/Slide.ashx?slideId=" + slideId + "&fileSizeInKb=" + zipSizeInKb)
                + element("DurationInSeconds", settings.getProperty("duration", "10"))
                + element("GeneratedDate", date(generated)) + element("GeneratedSecondsAgo", String.valueOf((now - generated) / 1000))
                + element("HasVideo", String.valueOf(hasVideo))
                + element("HideInformationBar", settings.getProperty("hideInformationBar", "false"))
                + (files.length() > 0 ? "<SlideFiles>" + files + "</SlideFiles>" : "")
                + element("SlideId", slideId) + element("Title", settings.getProperty("title", "Slide " + slideId))
                + element("ZipFileSizeInKb", String.valueOf(zipSizeInKb)) + "</DigitalSignageSlideWithFullFileList>";
    }

    private synchronized String changes(String base, String slideId, int secondsAgo) {
        scanSlides();
        // A second more than asked, as the display counts whole seconds.
        long since = System.currentTimeMillis() - (secondsAgo + 1) * 1000L;
        File folder = slideFolder(slideId);
        boolean changed = false;
        for (String path : slideFiles(slideId))
            changed |= new File(folder, path).lastModified() >= since;
        StringBuilder deleted = new StringBuilder();
        for (Map.Entry<String, Long> entry : deletedFiles.getOrDefault(slideId, new HashMap<>()).entrySet())
            if (entry.getValue() >= since)
                deleted.append(element("string", entry.getKey()));
        System.out.println("[signage] GetSlidesChangesSecondsAgo " + slideId + " " + secondsAgo + "s -> "
                + (changed ? "changed files" : "no changed files") + (deleted.length() > 0 ? ", deleted files" : ""));
        return element("SlideId", slideId)
                + (changed ? element("UpdatesDownloadUrl", base + "/Download/SlideChanges.ashx?slideId=" + slideId + "&since=" + since) : "")
                + (deleted.length() > 0 ? "<FilesToDelete>" + deleted + "</FilesToDelete>" : "");
    }

    private String informationBar(String base) throws IOException {
        File folder = new File(data, "informationBar");
        Properties bar = properties("informationBar/informationBar.properties");
        long lastUpdated = 0;
        for (File file : listFiles(folder))
            lastUpdated = Math.max(lastUpdated, file.lastModified());
        StringBuilder items = new StringBuilder();
        for (int i = 1; bar.getProperty("item." + i + ".text") != null; i++)
            items.append("<InformationBarItem>").append(element("Text", bar.getProperty("item." + i + ".text")))
                    .append(optional("ImageSrc", bar.getProperty("item." + i + ".image")))
                    .append(element("IsGlobal", bar.getProperty("item." + i + ".global", "false"))).append("</InformationBarItem>");
        System.out.println("[signage] GetInformationBar -> " + (items.length() > 0 ? "items" : "no items"));
        return optional("BackgroundColour", bar.getProperty("BackgroundColour"))
                + optional("BackgroundImageSrc", bar.getProperty("BackgroundImageSrc"))
                + optional("GlobalBackgroundColour", bar.getProperty("GlobalBackgroundColour"))
                + optional("GlobalBackgroundImageSrc", bar.getProperty("GlobalBackgroundImageSrc"))
                + optional("GlobalTextColour", bar.getProperty("GlobalTextColour"))
                + (infoBarImages().isEmpty() ? "" : element("ImagesDownloadUrl", base + "/Download/InformationBarImages.ashx"))
                + (items.length() > 0 ? "<Items>" + items + "</Items>" : "")
                + element("LastUpdated", date(lastUpdated / 1000 * 1000))
                + optional("TextColour", bar.getProperty("TextColour"));
    }

    private synchronized String keepDeviceData(String uniqueId, String deviceData, String availableCommands) throws IOException {
        File folder = deviceFolder(uniqueId);
        folder.mkdirs();
        Files.write(new File(folder, "deviceData.json").toPath(), deviceData.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "availableCommands.json").toPath(), availableCommands.getBytes(StandardCharsets.UTF_8));
        Matcher screenshot = Pattern.compile("\"signage_base64Screenshot\"\\s*:\\s*\"([^\"]+)\"").matcher(deviceData);
        if (screenshot.find())
            Files.write(new File(folder, "screenshot.jpg").toPath(), Base64.getMimeDecoder().decode(screenshot.group(1).replace("\\n", "").replace("\\/", "/")));
        List<String[]> commands = queued.remove(uniqueId);
        System.out.println("[signage] SendDeviceDataAndGetCommands from " + uniqueId + " kept in " + folder
                + " -> " + (commands == null ? 0 : commands.size()) + " command(s)");
        if (commands == null)
            return null;
        StringBuilder xml = new StringBuilder();
        for (String[] command : commands)
            xml.append("<CommandToRun>").append(element("Command", command[0])).append(element("Options", command[1])).append("</CommandToRun>");
        return xml.toString();
    }

    // endregion

    /** Notes the time a slide's file went missing, so changes can list it as deleted. */
    private synchronized void scanSlides() {
        long now = System.currentTimeMillis();
        for (File folder : listFolders(new File(data, "slides"))) {
            String slideId = folder.getName();
            Set<String> files = new TreeSet<>(slideFiles(slideId));
            Map<String, Long> deleted = deletedFiles.computeIfAbsent(slideId, id -> new HashMap<>());
            for (String path : seenFiles.getOrDefault(slideId, new TreeSet<>()))
                if (!files.contains(path))
                    deleted.putIfAbsent(path, now);
            deleted.keySet().removeAll(files);
            seenFiles.put(slideId, files);
        }
    }

    private File slideFolder(String slideId) {
        return new File(data, "slides/" + Integer.parseInt(slideId));
    }

    private Properties slideSettings(String slideId) throws IOException {
        return properties("slides/" + Integer.parseInt(slideId) + "/slide.properties");
    }

    /** The slide's files, relative to its folder, without its settings. */
    private List<String> slideFiles(String slideId) {
        List<String> paths = new ArrayList<>();
        File folder = slideFolder(slideId);
        for (File file : listFiles(folder))
            if (!file.getName().equals("slide.properties"))
                paths.add(folder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/'));
        if (slideId.equals("0"))
            paths.add("index.htm");
        return paths;
    }

    private List<String> infoBarImages() {
        List<String> paths = new ArrayList<>();
        for (File file : listFiles(new File(data, "informationBar")))
            if (!file.getName().endsWith(".properties"))
                paths.add(file.getName());
        return paths;
    }

    private byte[] zip(List<String> paths, File folder, long modifiedSince) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String path : paths) {
                File file = new File(folder, path);
                if (file.exists() && file.lastModified() < modifiedSince)
                    continue;
                zip.putNextEntry(new ZipEntry(path));
                zip.write(file.exists() ? Files.readAllBytes(file.toPath()) : ("<html><body>" + NO_CONTENT + "</body></html>").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static File inside(File folder, String path) throws IOException {
        File file = new File(folder, path);
        if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator))
            throw new IOException("outside the slide: " + path);
        return file;
    }

    private static List<File> listFiles(File folder) {
        List<File> files = new ArrayList<>();
        File[] children = folder.listFiles();
        if (children != null)
            for (File child : children)
                if (child.isDirectory())
                    files.addAll(listFiles(child));
                else
                    files.add(child);
        return files;
    }

    private static List<File> listFolders(File folder) {
        List<File> folders = new ArrayList<>();
        File[] children = folder.listFiles(File::isDirectory);
        if (children != null)
            folders.addAll(List.of(children));
        return folders;
    }

    private Properties properties(String path) throws IOException {
        Properties properties = new Properties();
        File file = new File(data, path);
        if (file.exists())
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        return properties;
    }

    private static long timeOfDay(long now, int dayOffset, String hoursAndMinutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        String[] parts = hoursAndMinutes.split(":");
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static int kb(long bytes) {
        return (int) ((bytes + 1023) / 1024);
    }

    private static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(millis));
    }

    private static String value(String xml, String name) {
        // The match finds only a plain, unprefixed tag without attributes, so a value sent as a
        // namespace-prefixed element such as tns:authToken reads as empty, whereas an XML parser
        // would accept it.
        Matcher matcher = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return matcher.find() ? unescape(matcher.group(1)) : "";
    }

    private static String element(String name, String value) {
        return "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    private static String optional(String name, String value) {
        return value == null || value.isEmpty() ? "" : element(name, value);
    }

    private static String escape(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unescape(String s) {
        // Only these five entities are decoded, whereas an XML parser also decodes every other
        // numeric character reference.
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    private static byte[] envelope(String body) {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null)
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        new SignageServer(port, new File(args[1]), new File(args[2])).start();
        System.out.println("[signage] web service stand-in on http://localhost:" + port + ", data " + args[1] + ", state " + args[2]);
    }
}
