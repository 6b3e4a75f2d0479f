package profilesite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the profile site that the app loads from, which can't be reached here. An HTTPS
 * server on this machine's port 443 that computes every page from a folder of profiles: each
 * profile is a folder named after its username, holding background.* (its background picture),
 * profile.* (its profile picture) and its uploaded pictures and videos (*.mp4), listed by name.
 * <ul>
 * <li>/USER: the profile page, with the first page of its pictures and videos;</li>
 * <li>/USER/page/N: the N-th page of its pictures and videos;</li>
 * <li>/USER/files/NAME: a file of the profile; the profile picture only as /USER/large/NAME,
 * though the page names it /USER/thumb_big/NAME;</li>
 * <li>anything else: HTTP 404.</li>
 * </ul>
 * Settings (system properties): site.profiles (the folder, by default stubs/profilesite/sample),
 * site.pageSize (pictures and videos to a page, 4), site.keystore and site.password (the PKCS12
 * key that scripts/make-keystore.sh makes for the site's host).
 */
public class ProfileSite {

    public static final String SITE = "https://ask.fm";

    private final File profiles;
    private final int pageSize = Integer.getInteger("site.pageSize", 4);
    private final HttpsServer server;

    private ProfileSite(File profiles) throws Exception {
        this.profiles = profiles;
        char[] password = System.getProperty("site.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("site.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Serves the profiles of the folder given by site.profiles.
     */
    public static ProfileSite start() throws Exception {
        return start(new File(System.getProperty("site.profiles", "stubs/profilesite/sample")));
    }

    public static ProfileSite start(File profiles) throws Exception {
        return new ProfileSite(profiles);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring(1).split("/");
        String username = parts[0];
        File profile = new File(profiles, username);
        byte[] body = null;
        String contentType = "text/html; charset=utf-8";
        if (!username.isEmpty() && profile.isDirectory()) {
            if (parts.length == 1) {
                body = page(username, profile, 1);
            } else if (parts.length == 3 && parts[1].equals("page") && parts[2].matches("[0-9]+")) {
                body = page(username, profile, Integer.parseInt(parts[2]));
            } else if (parts.length == 3 && (parts[1].equals("files") || parts[1].equals("large"))
                    && parts[2].startsWith("profile.") == parts[1].equals("large")) {
                File file = new File(profile, parts[2]);
                if (file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                    contentType = isVideo(file) ? "video/mp4" : "image/jpeg";
                }
            }
        }
        if (body == null) {
            body = "Not found".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
        } else {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The page's markup, or null for a page beyond the last.
     */
    private byte[] page(String username, File profile, int number) {
        File[] files = profile.listFiles();
        Arrays.sort(files);
        List<File> items = new ArrayList<>();
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>" + username + "</title></head><body>\n");
        for (File file : files) {
            if (file.getName().startsWith("background.")) {
                if (number == 1)
                    html.append("<div class=\"profileBox\" style=\"background-image:url(" + SITE + "/" + username + "/files/" + file.getName() + ")\"></div>\n");
            } else if (file.getName().startsWith("profile.")) {
                if (number == 1)
                    html.append("<div class=\"profileBox_gradient\"></div><a class=\"userAvatar\" style=\"background-image:url(" + SITE + "/" + username + "/thumb_big/" + file.getName() + ")\"></a>\n");
            } else {
                items.add(file);
            }
        }
        int from = (number - 1) * pageSize;
        if (number < 1 || (number > 1 && from >= items.size()))
            return null;
        for (File item : items.subList(from, Math.min(from + pageSize, items.size()))) {
            String url = SITE + "/" + username + "/files/" + item.getName();
            if (isVideo(item))
                html.append("<video src=\"" + url + "\"></video>\n");
            else
                html.append("<a data-action=\"ImageOpen\" data-url=\"" + url + "\"><img src=\"" + url + "\"></a>\n");
        }
        if (from + pageSize < items.size())
            html.append("<a class=\"item-page-next\" href=\"/" + username + "/page/" + (number + 1) + "\">More</a>\n");
        return html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static boolean isVideo(File file) {
        return file.getName().endsWith(".mp4");
    }
}
