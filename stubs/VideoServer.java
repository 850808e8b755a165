// Stand-in for the app's PHP video server, which can't be had here. It serves, on localhost only, the
// endpoints the app calls (paths and query names as in ApiService), computed from stubs/videos.tsv and the
// request. Run from the project root: java stubs/VideoServer.java [port]  (8080 by default)
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class VideoServer {
    // Each line: videoCode, title, description, and the user ids that chose the video, comma separated.
    static List<String[]> videos = new ArrayList<>();
    static Map<String, String> userIds = new HashMap<>();
    static Map<String, Integer> notificationsSent = new HashMap<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of("stubs/videos.tsv"))) {
            if (!line.startsWith("#")) {
                videos.add(line.split("\t"));
            }
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String answer = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()));
            byte[] body = (answer == null ? "no such endpoint" : answer).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("video server stand-in on http://localhost:" + port + "/");
    }

    static synchronized String answer(String path, Map<String, String> query) {
        String userId = query.getOrDefault("userid", "");
        switch (path) {
            case "/getUserId.php":
                return userIds.computeIfAbsent(query.getOrDefault("deviceid", ""), device -> String.valueOf(userIds.size() + 1));
            case "/getTrendingVideos.php":
                return page(videos, query);
            case "/getUserChoice.php":
                return page(videos.stream().filter(video -> Arrays.asList(video[3].split(",")).contains(userId)).collect(Collectors.toList()), query);
            case "/getNotificationVideo1.php":
                int sent = notificationsSent.merge(userId, 1, Integer::sum) - 1;
                return sent < videos.size() ? json(videos.get(sent)) : "null";
            default:
                return null;
        }
    }

    // The page of up to 10 videos that follows offset, the number of videos the caller already holds.
    static String page(List<String[]> list, Map<String, String> query) {
        int offset = Math.min(Integer.parseInt(query.getOrDefault("offset", "0")), list.size());
        return list.subList(offset, Math.min(offset + 10, list.size())).stream()
                .map(VideoServer::json).collect(Collectors.joining(",", "[", "]"));
    }

    static String json(String[] video) {
        return String.format("{\"videoCode\":\"%s\",\"title\":\"%s\",\"description\":\"%s\"}", video[0], video[1], video[2]);
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }
}
