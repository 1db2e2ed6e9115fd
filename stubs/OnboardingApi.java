// Stand-in for the portal's onboarding REST API, which can't be had here. It serves
// GET /onboarding/android/profile?token=T&identifier=I on 127.0.0.1 with the profile issued for that
// token and device identifier: the file T_I.json of the profile folder (404 when there is none,
// 400 when token or identifier is missing). Run: java stubs/OnboardingApi.java [port] [folder]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class OnboardingApi {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path folder = Path.of(args.length > 1 ? args[1] : "stubs/profiles");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/onboarding/android/profile", exchange -> answer(exchange, folder));
        server.start();
        System.out.println("Onboarding API stand-in: http://127.0.0.1:" + port + "/onboarding/android/");
    }

    private static void answer(HttpExchange exchange, Path folder) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String token = query.get("token"), identifier = query.get("identifier");
        Path profile = folder.resolve(token + "_" + identifier + ".json");
        int status = !"GET".equals(exchange.getRequestMethod()) ? 405
                : token == null || identifier == null ? 400
                : Files.isRegularFile(profile) ? 200 : 404;
        byte[] body = status == 200 ? Files.readAllBytes(profile)
                : ("{\"error\":" + status + "}").getBytes(StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
