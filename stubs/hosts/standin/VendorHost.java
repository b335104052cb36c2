// Stand-in for the vendor's download host (https://download.vendor.example), an outside server.
// It serves a folder (stubs/vendor) over HTTPS with the certificate that stubs/vendor-cert makes,
// and honours "Range: bytes=N-" so that an interrupted download can be resumed. The app reaches it
// unchanged: its JVM gets -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore from that script.
// It runs in a process of its own, apart from the app's TLS set-up.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorHost {
    private final File folder;
    private final HttpsServer server;

    public VendorHost(int port, File folder, File keyStore) throws Exception {
        this.folder = folder;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator) || !file.isFile()) {
            System.out.println("[vendor] " + exchange.getRequestURI() + " -> not found");
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] content = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only the start of the range is read: an end, as in bytes=0-99, is ignored and everything
        // from the start to the end of the file is sent. A server that follows the HTTP range
        // rules would send just the bytes asked for. A suffix range such as bytes=-500 has no
        // start, so parsing it throws here.
        int from = range != null && range.startsWith("bytes=") ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
        if (from >= content.length && from > 0) {
            System.out.println("[vendor] " + exchange.getRequestURI() + " " + range + " -> not satisfiable");
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + content.length);
            exchange.sendResponseHeaders(416, -1);
            exchange.close();
            return;
        }
        if (range != null)
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
        exchange.sendResponseHeaders(range != null ? 206 : 200, content.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(Arrays.copyOfRange(content, from, content.length));
        }
        System.out.println("[vendor] " + exchange.getRequestURI().getPath() + (range != null ? " " + range : "") + " -> " + (content.length - from) + " bytes");
    }

    public static void main(String[] args) throws Exception {
        new VendorHost(Integer.parseInt(args[0]), new File(args[1]), new File(args[2])).server.start();
        System.out.println("[vendor] download host stand-in on https://download.vendor.example:" + args[0] + ", folder " + args[1]);
    }
}
