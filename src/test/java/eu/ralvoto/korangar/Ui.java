package eu.ralvoto.korangar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: the screen as a user reads it, and small HTTP answers. */
final class Ui {
  private Ui() {
  }

  /** Runs the main looper until the condition holds, while the launcher's worker runs. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    await(condition, null);
  }

  /** Runs the main looper until the condition holds; a failure names what the root shows. */
  static void await(BooleanSupplier condition, View root) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
    }
    StringBuilder shown = new StringBuilder();
    for (TextView view : root == null ? List.<TextView>of() : texts(root)) {
      if (view.isShown()) shown.append(" | ").append(view.getText());
    }
    fail("condition not reached; shown:" + shown);
  }

  static List<TextView> texts(View root) {
    List<TextView> found = new ArrayList<>();
    if (root instanceof TextView) found.add((TextView) root);
    if (root instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) {
        found.addAll(texts(((ViewGroup) root).getChildAt(index)));
      }
    }
    return found;
  }

  /** The shown button (or radio button) whose text starts with the given text. */
  static Button button(View root, String text) {
    for (TextView view : texts(root)) {
      if (view instanceof Button && view.isShown() && view.getText().toString().startsWith(text)) return (Button) view;
    }
    throw new AssertionError("no button " + text);
  }

  static EditText field(View root, String hint) {
    for (TextView view : texts(root)) {
      if (view instanceof EditText && hint.equals(String.valueOf(view.getHint()))) return (EditText) view;
    }
    throw new AssertionError("no field " + hint);
  }

  /** Whether a shown text holds the given text. */
  static boolean shows(View root, String text) {
    for (TextView view : texts(root)) {
      if (view.isShown() && view.getText().toString().contains(text)) return true;
    }
    return false;
  }

  static HttpServer serve(int port, HttpHandler handler) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", exchange -> {
      handler.handle(exchange);
      exchange.close();
    });
    server.start();
    return server;
  }

  static void reply(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    exchange.getResponseBody().write(bytes);
  }
}
