/*
 * Runs LauncherActivity under Robolectric against a launcher server on port 18088. It follows the
 * launcher through login, session restore and logout, language and mode settings, game data
 * download, the exit report, and starting, returning to and stopping the game. Every test starts
 * with the same client key in the "launcher" preferences, so the activity and the direct
 * LauncherApi calls in session() act as one client. Only one activity lives at a time: launch
 * destroys the previous one and stop tears down what is left. Running processes, app tasks, free
 * space and exit records come from Robolectric shadows.
 */
package eu.ralvoto.korangar;

import static eu.ralvoto.korangar.Ui.await;
import static eu.ralvoto.korangar.Ui.button;
import static eu.ralvoto.korangar.Ui.field;
import static eu.ralvoto.korangar.Ui.reply;
import static eu.ralvoto.korangar.Ui.serve;
import static eu.ralvoto.korangar.Ui.shows;
import static eu.ralvoto.korangar.Ui.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

import stubs.LauncherServer;

/** The launcher's jobs, as a user meets them, against the stand-in launcher server. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
  private static final String KEY = "ab".repeat(32);
  private static final String TESTER = "tester@ralvoto.eu";
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences preferences = app.getSharedPreferences("launcher", 0);
  private final ShadowActivityManager activityManager = shadowOf(app.getSystemService(ActivityManager.class));
  private final File directory = app.getExternalFilesDir(null);
  private LauncherServer server;
  private ActivityController<LauncherActivity> controller;

  @Before
  public void start() throws Exception {
    server = new LauncherServer(18088, new File("stubs/launcher-data"));
    preferences.edit().putString("client_key", KEY).commit();
  }

  @After
  public void stop() {
    // A test that closes the server sets the field to null, so the server is not closed twice.
    if (controller != null) controller.pause().stop().destroy();
    if (server != null) server.close();
  }

  private View root() {
    return controller.get().getWindow().getDecorView();
  }

  private void launch() {
    if (controller != null) controller.pause().stop().destroy();
    controller = Robolectric.buildActivity(LauncherActivity.class).setup();
  }

  /** Waits until the text is shown and no launcher task runs. */
  private void awaitDone(String text) throws InterruptedException {
    await(() -> shows(root(), text)
        && (controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0, root());
  }

  private String session(String email, String password) throws Exception {
    JSONObject body = new JSONObject().put("email", email).put("password", password);
    // Logs in over the API directly and returns the session token, without going through the
    // activity.
    return new LauncherApi(Channel.of(app), KEY, null).call("POST", "/launcher/auth/login", body).getString("session_token");
  }

  /** Starts the launcher on a stored session of the given master account. */
  private void restore(String email, String password, String expected) throws Exception {
    // The activity restores the stored session when it is created, so no login is typed.
    preferences.edit().putString("session_token", session(email, password)).commit();
    launch();
    awaitDone(expected);
  }

  /** A beta tester with the game data downloaded, as Play needs. */
  private void ready() throws Exception {
    restore(TESTER, "beta-pass", "120 KB to download for release r1");
    download();
  }

  private void download() throws InterruptedException {
    // Registers free blocks for the data folder. Without them the launcher sees 0 KB free and
    // refuses, as gameDataAndTablesAreDownloaded shows.
    ShadowStatFs.registerStats(directory, 1000, 1000, 1000);
    button(root(), "Download game data (120 KB)").performClick();
    awaitDone("Game data ready.");
  }

  private static ActivityManager.RunningAppProcessInfo game() {
    // A game process with the name the launcher looks for and pid 4242 for the kill checks.
    return new ActivityManager.RunningAppProcessInfo("eu.ralvoto.app:game", 4242, null);
  }

  @Test
  public void logInRefusesEmptyFieldsAndShowsTheServersError() throws Exception {
    launch();
    // Empty fields are refused before any request; the wrong password then gets the server's error
    // text.
    button(root(), "Log in").performClick();
    assertTrue(shows(root(), "Enter your master account e-mail and password."));
    field(root(), "Master account e-mail").setText(TESTER);
    field(root(), "Password").setText("wrong");
    button(root(), "Log in").performClick();
    awaitDone("Wrong e-mail or password.");
    field(root(), "Password").setText("beta-pass");
    button(root(), "Log in").performClick();
    awaitDone("Choose a game account.");
    assertTrue(preferences.getString("session_token", "").matches("[0-9a-f]{64}"));
    assertEquals(TESTER, preferences.getString("email", null));
    assertEquals("", field(root(), "Password").getText().toString());
  }

  @Test
  public void malformedSessionTokenIsRefused() throws Exception {
    // The real server is closed to free the port for one that answers every request with a token
    // of the wrong form.
    server.close();
    server = null;
    HttpServer fake = serve(18088, exchange -> reply(exchange, 200, "{\"session_token\":\"not-a-token\"}"));
    try {
      launch();
      field(root(), "Master account e-mail").setText(TESTER);
      field(root(), "Password").setText("beta-pass");
      button(root(), "Log in").performClick();
      awaitDone("Please update the launcher and log in again.");
      assertFalse(preferences.contains("session_token"));
    } finally {
      fake.stop(0);
    }
  }

  @Test
  public void storedSessionIsRestoredAndDroppedOn401() throws Exception {
    restore(TESTER, "beta-pass", "Choose a game account.");
    assertFalse(field(root(), "Password").isShown());
    // The server does not know this well-formed token, so restore gets 401, drops the token and
    // asks for the password again.
    preferences.edit().putString("session_token", "cd".repeat(32)).commit();
    launch();
    awaitDone("Your session has expired.");
    assertTrue(field(root(), "Password").isShown());
    assertFalse(preferences.contains("session_token"));
  }

  @Test
  public void sessionShowsWorldAccountsAndTheirMessages() throws Exception {
    restore(TESTER, "beta-pass", "Choose a game account.");
    // These are the world and master account names; the first game account is preselected and
    // online accounts are marked.
    assertTrue(shows(root(), "RalvoTo  -  Tester"));
    assertTrue(((android.widget.RadioButton) button(root(), "tester1")).isChecked());
    assertTrue(shows(root(), "tester2  (online)"));
    // A master account without beta access sees the beta-only notice and no Play button, since
    // button throws AssertionError when it finds nothing. A master account with no game accounts
    // gets its own notice.
    restore("player@ralvoto.eu", "player-pass", "open to beta testers only");
    assertThrows(AssertionError.class, () -> button(root(), "Play"));
    restore("new@ralvoto.eu", "new-pass", "This master account has no game account yet.");
  }

  @Test
  public void logOutEndsTheSessionOnServerAndInPreferences() throws Exception {
    restore(TESTER, "beta-pass", "Choose a game account.");
    String token = preferences.getString("session_token", null);
    button(root(), "Log out").performClick();
    awaitDone("Logged out.");
    assertFalse(preferences.contains("session_token"));
    assertTrue(field(root(), "Password").isShown());
    // The old token now gets 401, so logout ended the session on the server as well.
    LauncherApi.ApiException refused = assertThrows(LauncherApi.ApiException.class,
        () -> new LauncherApi(Channel.of(app), KEY, token).call("GET", "/launcher/accounts", null));
    assertEquals(401, refused.status);
  }

  @Test
  public void launcherLanguageRecreatesTheActivityInGerman() throws Exception {
    restore(TESTER, "beta-pass", "Choose a game account.");
    button(root(), "Launcher language").performClick();
    // Item 1 is German; idling the main looper lets the activity be recreated in that language.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("de", preferences.getString("launcher_language", null));
    awaitDone("Spiel-Account wählen.");
    // Finding the German log-out label shows the whole screen switched language.
    button(root(), "Abmelden");
  }

  @Test
  public void gameLanguageIsStoredAndShown() throws Exception {
    restore(TESTER, "beta-pass", "Choose a game account.");
    button(root(), "Game language - English").performClick();
    // Item 7 stores "ja", and the button label then names the language in its own script.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7);
    assertEquals("ja", preferences.getString("game_language", null));
    button(root(), "Game language - 日本語");
  }

  @Test
  public void graphicsAndPerformanceModesAreStoredAtOnce() throws Exception {
    restore(TESTER, "beta-pass", "Choose a game account.");
    button(root(), "Vulkan (full)").performClick();
    button(root(), "Smooth").performClick();
    // Both choices are saved on click, before any Play.
    assertEquals("full", preferences.getString("graphics_mode", null));
    assertEquals("smooth", preferences.getString("performance_mode", null));
  }

  @Test
  public void bundledArchiveIsInstalledOncePerVersionThenThePlanIsShown() throws Exception {
    restore(TESTER, "beta-pass", "120 KB to download for release r1");
    File bundled = new File(directory, "archive/README.txt");
    // The first start unpacks the bundled archive and records version 1. After the file is
    // deleted, a new start sees that version and does not unpack the archive again.
    assertTrue(bundled.isFile());
    assertEquals(1, preferences.getLong("bundle_version", -1));
    button(root(), "Download game data (120 KB)");
    bundled.delete();
    restore(TESTER, "beta-pass", "120 KB to download for release r1");
    assertFalse(bundled.exists());
  }

  @Test
  public void gameDataAndTablesAreDownloaded() throws Exception {
    directory.mkdirs();
    // A stale archive that is not part of the release, for the download to remove.
    GameData.writeAtomically(new File(directory, "old.grf"), new byte[3]);
    restore(TESTER, "beta-pass", "120 KB to download for release r1");
    button(root(), "Download game data (120 KB)").performClick();
    // No free space is registered yet, so the first attempt is refused with 0 KB free.
    awaitDone("Not enough storage: 120 KB needed, 0 KB free.");
    download();
    // The labels count 1000 bytes to a KB: "120 KB" is a data.grf of 120000 bytes.
    assertEquals(120000, new File(directory, "data.grf").length());
    assertArrayEquals(GameData.EMPTY_GRF, GameData.readOrNull(new File(directory, "rdata.grf")));
    assertTrue(new File(directory, "GRF.INI").isFile());
    assertFalse(new File(directory, "old.grf").exists());
    // Downloading also mirrors the System tables from the patches.
    assertTrue(new String(GameData.readOrNull(new File(directory, "System/iteminfo.lub"))).contains("Red Potion"));
    assertTrue(shows(root(), "Game data is up to date (r1)"));
    button(root(), "Verify game data");
  }

  @Test
  public void playKicksAnOnlineAccountThenStartsTheGameWithAllExtras() throws Exception {
    // Set before the launcher starts, so the game intent carries them.
    preferences.edit().putString("game_language", "de").putString("graphics_mode", "full").putString("performance_mode", "smooth").commit();
    restore(TESTER, "beta-pass", "120 KB to download for release r1");
    button(root(), "Play").performClick();
    // Play is refused until the game data is downloaded.
    awaitDone("Download the game data first.");
    download();
    // tester2 is shown as online. With a game process running, the first Play only asks the server
    // to disconnect that account.
    activityManager.setProcesses(List.of(game()));
    button(root(), "tester2").performClick();
    button(root(), "Play").performClick();
    awaitDone("Account is online. Disconnect requested, try again in a few seconds.");
    button(root(), "Play").performClick();
    // The second Play kills the running game process, pid 4242, and starts GameActivity in a fresh
    // task.
    awaitDone("Starting Korangar...");
    assertTrue(ShadowProcess.wasKilled(4242));
    Intent game = shadowOf(controller.get()).getNextStartedActivity();
    assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, game.getFlags());
    // The ticket, launch context and keys are checked only for their hex form and length.
    assertTrue(game.getStringExtra(LauncherActivity.EXTRA_TICKET).matches("[0-9a-f]{32}"));
    assertEquals("tester2", game.getStringExtra(LauncherActivity.EXTRA_LOGIN));
    assertTrue(game.getStringExtra(LauncherActivity.EXTRA_LAUNCH_CONTEXT).matches("[0-9a-f]{16}"));
    assertTrue(game.getStringExtra(LauncherActivity.EXTRA_MUHGUARD_KEY).matches("[0-9a-f]{64}"));
    assertTrue(game.getStringExtra(LauncherActivity.EXTRA_MUHVAULT_KEYS).matches("[0-9a-f]{32};[0-9a-f]{32}"));
    assertEquals("full", game.getStringExtra(LauncherActivity.EXTRA_GRAPHICS));
    assertEquals("de", game.getStringExtra(LauncherActivity.EXTRA_GAME_LANGUAGE));
    assertEquals("smooth", game.getStringExtra(LauncherActivity.EXTRA_PERFORMANCE));
    // The game activity accepts these extras without finishing.
    assertFalse(Robolectric.buildActivity(GameActivity.class, game).setup().get().isFinishing());
  }

  @Test
  public void returnToTheRunningGame() throws Exception {
    restore(TESTER, "beta-pass", "Choose a game account.");
    // The launcher takes an app task whose base activity is GameActivity, together with a running
    // game process, as a game on screen.
    ActivityManager.AppTask task = ShadowAppTask.newInstance();
    ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
    info.baseActivity = new ComponentName(app, GameActivity.class);
    shadowOf(task).setTaskInfo(info);
    activityManager.setAppTasks(List.of(task));
    activityManager.setProcesses(List.of(game()));
    // Pausing and resuming makes the launcher look at tasks and processes again.
    controller.pause().resume();
    assertTrue(shows(root(), "The game is still running."));
    button(root(), "Return to the running game").performClick();
    assertTrue(shadowOf(task).hasMovedToFront());
    activityManager.setAppTasks(List.of());
    // With the process still alive but no task left, return cannot bring the game forward.
    button(root(), "Return to the running game").performClick();
    assertTrue(shows(root(), "The game is no longer on screen. Press Play to start it again."));
    controller.pause().resume();
    activityManager.setProcesses(List.of());
    button(root(), "Return to the running game").performClick();
    assertTrue(shows(root(), "No game is running."));
  }

  @Test
  public void stopTheRunningGame() throws Exception {
    restore(TESTER, "beta-pass", "Choose a game account.");
    // Only the ":game" process is killed; the main process, pid 17, is left alone.
    activityManager.setProcesses(List.of(game(), new ActivityManager.RunningAppProcessInfo("eu.ralvoto.app", 17, null)));
    button(root(), "Stop running game").performClick();
    assertTrue(shows(root(), "Game stopped."));
    assertTrue(ShadowProcess.wasKilled(4242));
    assertFalse(ShadowProcess.wasKilled(17));
    activityManager.setProcesses(List.of());
    button(root(), "Stop running game").performClick();
    assertTrue(shows(root(), "No game is running."));
  }

  private TextView playThenExit(int reason) throws Exception {
    button(root(), "Play").performClick();
    awaitDone("Starting Korangar...");
    // GameDiagnostics only takes exits at or after the last launch time, so the exit is stamped a
    // little after Play.
    Thread.sleep(5);
    activityManager.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setProcessName("eu.ralvoto.app:game")
        .setReason(reason).setStatus(6).setDescription("exit " + reason).setTimestamp(System.currentTimeMillis()).build());
    // Resuming the launcher collects the report; waiting for the description shows that the exit
    // has been read.
    controller.pause().resume();
    await(() -> shows(root(), "exit " + reason));
    for (TextView view : texts(root())) {
      // The report view is the one whose text starts with the report's heading line.
      if (view.getText().toString().startsWith("Korangar game report")) return view;
    }
    throw new AssertionError("no report");
  }

  @Test
  public void exitReportIsShownAfterAGameRunAndCopied() throws Exception {
    ready();
    TextView report = playThenExit(ApplicationExitInfo.REASON_CRASH);
    assertTrue(shows(root(), "The game stopped unexpectedly. Details below."));
    // REASON_CRASH is code 4, which REASONS maps to "crash"; the status is the 6 set in
    // playThenExit.
    assertTrue(report.getText().toString().contains("Exit: crash, status 6"));
    button(root(), "Copy game report").performClick();
    ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
    assertEquals(report.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    report = playThenExit(ApplicationExitInfo.REASON_EXIT_SELF);
    assertTrue(report.getText().toString().contains("Exit: exit self"));
    // A self exit is not abnormal, so the warning line is gone.
    assertFalse(shows(root(), "The game stopped unexpectedly."));
  }

  @Test
  public void downloadThatNeedsALostLoginDropsTheSession() throws Exception {
    server.close();
    server = null;
    // The account list succeeds, but every other request answers 401, the catalog and patch
    // downloads among them.
    HttpServer fake = serve(18088, exchange -> {
      boolean accounts = exchange.getRequestURI().getPath().equals("/launcher/accounts");
      reply(exchange, accounts ? 200 : 401, accounts ? "{\"beta_client\":true,\"accounts\":[]}" : "");
    });
    try {
      preferences.edit().putString("session_token", "ef".repeat(32)).commit();
      launch();
      // A 401 on a download raises DownloadLoginRequired, after which the launcher drops the
      // stored session and asks for the password.
      awaitDone("Restart or update the launcher and log in again.");
      assertFalse(preferences.contains("session_token"));
      assertTrue(field(root(), "Password").isShown());
    } finally {
      fake.stop(0);
    }
  }
}
