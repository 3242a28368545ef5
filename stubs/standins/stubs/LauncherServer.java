// Stand-in for the game's launcher server (a game server, not to be had here): a small working HTTP
// server. It keeps the master accounts of <data>/accounts.json and real sessions bound to the client
// key, answers the launcher API and serves the files under <data>/files (catalog, release indexes,
// archives, patch list, THOR patches) to a valid session, with Range requests answered 206.
// Run: LauncherServer <port> <data folder>; the tests start it in-process.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LauncherServer implements AutoCloseable {
  private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
  private static final SecureRandom RANDOM = new SecureRandom();

  private final HttpServer server;
  private final File files;
  private final JSONObject accounts;
  // Session token -> {client key, master account}.
  private final Map<String, Object[]> sessions = new ConcurrentHashMap<>();

  public LauncherServer(int port, File data) throws Exception {
    this.files = new File(data, "files").getCanonicalFile();
    this.accounts = new JSONObject(new String(Files.readAllBytes(new File(data, "accounts.json").toPath()), StandardCharsets.UTF_8));
    this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    this.server.createContext("/", exchange -> {
      try {
        handle(exchange);
      } catch (Exception error) {
        error.printStackTrace();
      } finally {
        exchange.close();
      }
    });
    this.server.start();
  }

  public static void main(String[] args) throws Exception {
    new LauncherServer(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("Launcher server on http://localhost:" + args[0]);
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws Exception {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    String clientKey = exchange.getRequestHeaders().getFirst("X-Client-Key");
    if (method.equals("POST") && path.equals("/launcher/auth/login")) {
      JSONObject body = body(exchange);
      JSONObject master = master(body.optString("email"));
      if (master == null || clientKey == null || !master.getString("password").equals(body.optString("password"))) {
        send(exchange, 401, new JSONObject().put("error", "Wrong e-mail or password."));
        return;
      }
      String token = hex(32);
      sessions.put(token, new Object[] { clientKey, master });
      send(exchange, 200, new JSONObject().put("session_token", token));
      return;
    }
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
    Object[] session = sessions.get(token);
    if (session == null || !session[0].equals(clientKey)) {
      send(exchange, 401, new JSONObject().put("error", "Your session has expired. Log in again."));
      return;
    }
    JSONObject master = (JSONObject) session[1];
    if (method.equals("GET") && path.equals("/launcher/accounts")) {
      send(exchange, 200, new JSONObject()
          .put("user", new JSONObject().put("name", master.getString("name")).put("email", master.getString("email")))
          .put("world_name", accounts.getString("world_name"))
          .put("beta_client", master.optBoolean("beta"))
          .put("accounts", master.getJSONArray("accounts")));
    } else if (method.equals("POST") && path.equals("/launcher/auth/logout")) {
      sessions.remove(token);
      send(exchange, 200, new JSONObject());
    } else if (method.equals("POST") && path.equals("/launcher/launch")) {
      launch(exchange, master, body(exchange));
    } else if (method.equals("GET") && !path.startsWith("/launcher/")) {
      file(exchange, path);
    } else {
      send(exchange, 404, new JSONObject().put("error", "not_found"));
    }
  }

  private void launch(HttpExchange exchange, JSONObject master, JSONObject body) throws Exception {
    if (!master.optBoolean("beta")) {
      send(exchange, 403, new JSONObject().put("error", "beta_client_not_allowed"));
      return;
    }
    JSONObject account = null;
    JSONArray list = master.getJSONArray("accounts");
    for (int index = 0; index < list.length(); index++) {
      if (list.getJSONObject(index).getLong("account_id") == body.optLong("account_id", -1)) {
        account = list.getJSONObject(index);
      }
    }
    if (account == null) {
      send(exchange, 404, new JSONObject().put("error", "account_not_found"));
    } else if (account.optBoolean("online") && body.optBoolean("force_kick")) {
      account.put("online", false);
      send(exchange, 200, new JSONObject().put("kick_requested", true));
    } else {
      send(exchange, 200, new JSONObject()
          .put("ticket", hex(16))
          .put("login", account.getString("login"))
          .put("launch_context_id", hex(8))
          .put("client_keys", new JSONObject().put("muhguard", hex(32)).put("muhvault", new JSONArray().put(hex(16)).put(hex(16)))));
    }
  }

  private void file(HttpExchange exchange, String path) throws Exception {
    File file = new File(files, path).getCanonicalFile();
    if (!file.getPath().startsWith(files.getPath() + File.separator) || !file.isFile()) {
      send(exchange, 404, new JSONObject().put("error", "not_found"));
      return;
    }
    String range = exchange.getRequestHeaders().getFirst("Range");
    Matcher matcher = RANGE.matcher(range == null ? "" : range);
    boolean ranged = matcher.matches();
    long length = file.length();
    long start = ranged ? Math.min(Long.parseLong(matcher.group(1)), length) : 0;
    if (ranged) {
      exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
    }
    exchange.sendResponseHeaders(ranged ? 206 : 200, length - start == 0 ? -1 : length - start);
    try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
      in.seek(start);
      byte[] buffer = new byte[65536];
      int count;
      while ((count = in.read(buffer)) != -1) {
        out.write(buffer, 0, count);
      }
    }
  }

  private JSONObject master(String email) throws Exception {
    JSONArray masters = accounts.getJSONArray("masters");
    for (int index = 0; index < masters.length(); index++) {
      if (masters.getJSONObject(index).getString("email").equalsIgnoreCase(email)) {
        return masters.getJSONObject(index);
      }
    }
    return null;
  }

  private static JSONObject body(HttpExchange exchange) throws Exception {
    try (InputStream in = exchange.getRequestBody()) {
      String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      return text.isBlank() ? new JSONObject() : new JSONObject(text);
    }
  }

  private static void send(HttpExchange exchange, int status, JSONObject body) throws Exception {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static String hex(int bytes) {
    byte[] random = new byte[bytes];
    RANDOM.nextBytes(random);
    StringBuilder text = new StringBuilder();
    for (byte value : random) {
      text.append(String.format("%02x", value));
    }
    return text.toString();
  }
}
