/*
 * Drives the launcher screen from login through to game start. onCreate builds the views in code
 * and, when a session token is stored, reloads the accounts on a single worker thread. Every
 * network or disk step goes through run(), which executes it on that worker, maps session loss
 * (401 or a required re-login) back to the login panel, and always clears the busy state on the UI
 * thread through ui(). The busy flag and betaAllowed together gate the buttons. betaAllowed comes
 * from the accounts response and is checked against the server again before each data sync and
 * each launch.
 */
package eu.ralvoto.korangar;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.StatFs;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

// RalvoTo beta client launcher for the Korangar Vulkan client: master account
// login, game account choice, game data download and the Korangar ticket
// handoff into GameActivity.
public class LauncherActivity extends Activity {

	/**
	 * Keys in the "launcher" preferences file. The launcher_language and game_language keys are
	 * written as literals further down instead of through constants.
	 */
	private static final String PREF_EMAIL = "email";
	private static final String PREF_SESSION = "session_token";
	private static final String PREF_CLIENT_KEY = "client_key";
	private static final String PREF_GRAPHICS = "graphics_mode";
	private static final String PREF_PERFORMANCE = "performance_mode";
	// Timestamp of the last game launch; the exit info of that run is read
	// when the launcher comes back to the foreground.
	private static final String PREF_LAST_LAUNCH = "last_launch";

	// Vulkan profile modes supported by the client.
	private static final String[] GRAPHICS_MODES = { "compatible", "full" };

	// Performance modes: battery saver (24 FPS, lower 3D resolution),
	// balanced (30 FPS) and smooth (60 FPS).
	private static final String[] PERFORMANCE_MODES = { "saver", "balanced", "smooth" };

	// Game languages offered by the client. The selected language ships in
	// the Korangar launch request and is handed to the game.
	private static final String[] GAME_LANGUAGES = { "en", "de", "fr", "es", "pt", "ru", "cs", "ja", "ms", "id", "th", "it", "ko", "zh" };
	/**
	 * Parallel to GAME_LANGUAGES: the same index gives a language code and its display name, so
	 * both arrays must keep the same length and order.
	 */
	private static final String[] LANGUAGE_NAMES = { "English", "Deutsch", "Français", "Español", "Português (Brasil)", "Русский", "Čeština", "日本語", "Bahasa Melayu", "Bahasa Indonesia", "ไทย", "Italiano", "한국어", "简体中文" };
	/**
	 * Package-visible so other classes in this package can read the extras that play() puts on the
	 * GameActivity intent.
	 */
	static final String EXTRA_LAUNCH_CONTEXT = "eu.ralvoto.korangar.LAUNCH_CONTEXT";
	static final String EXTRA_MUHGUARD_KEY = "eu.ralvoto.korangar.MUHGUARD_KEY";
	static final String EXTRA_MUHVAULT_KEYS = "eu.ralvoto.korangar.MUHVAULT_KEYS";

	static final String EXTRA_TICKET = "eu.ralvoto.korangar.TICKET";
	static final String EXTRA_LOGIN = "eu.ralvoto.korangar.LOGIN";
	static final String EXTRA_GRAPHICS = "eu.ralvoto.korangar.GRAPHICS";
	static final String EXTRA_GAME_LANGUAGE = "eu.ralvoto.korangar.GAME_LANGUAGE";
	static final String EXTRA_PERFORMANCE = "eu.ralvoto.korangar.PERFORMANCE";
	private static final String PREFERENCES = "launcher";

	/**
	 * One worker thread runs all background tasks in submission order, so a session load, a sync
	 * and a launch never overlap. onDestroy shuts it down.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	private Channel channel;
	private LauncherApi api;
	private GameData gameData;
	private SystemTables systemTables;
	private SharedPreferences preferences;
	private Button launcherLanguageButton;
	private Button gameLanguageButton;
	private boolean german;

	private LinearLayout loginPanel;
	private LinearLayout sessionPanel;
	private LinearLayout gamePanel;
	private TextView sessionLabel;
	private TextView status;
	private EditText email;
	private EditText password;
	private RadioGroup accounts;
	private RadioGroup graphics;
	private RadioGroup performance;
	private TextView report;
	private Button copyReport;
	/**
	 * Replaced by showAccounts. It is never null there, because a missing array becomes an empty
	 * one.
	 */
	private JSONArray accountList = new JSONArray();
	private ProgressBar progress;
	private TextView progressLabel;
	private Button dataButton;
	private Button playButton;
	private Button returnButton;
	/**
	 * Set by setBusy on the UI thread. login, logout, syncData and play return early while it is
	 * true, so only one user action is in flight at a time.
	 */
	private boolean busy;
	// True while the server lets this account use the beta client. Set when
	// the accounts are shown and reset when the session is hidden; gates the
	// game panel and its actions.
	private boolean betaAllowed;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		this.channel = Channel.of(this);
		this.preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		// The launcher language falls back to the device language. Only "de" switches text() to
		// German; every other value gives English.
		this.german = "de".equals(this.preferences.getString("launcher_language", Locale.getDefault().getLanguage()));
		// The client key and any stored session are read once here. Later, login and logout update
		// the api object directly.
		this.api = new LauncherApi(this.channel, clientKey(), this.preferences.getString(PREF_SESSION, null));

		// External app storage is preferred for game data, with internal files storage used when
		// it is null. GameData and SystemTables share the chosen directory.
		File externalFiles = getExternalFilesDir(null);
		File dataDirectory = externalFiles != null ? externalFiles : getFilesDir();
		this.gameData = new GameData(this, this.channel, dataDirectory, this.api);
		this.systemTables = new SystemTables(this.channel, dataDirectory, this.api);

		// The views must exist before showSession runs, because it touches the panels, the report
		// views and the return button.
		buildInterface();
		showSession(false);

		// A stored session restores the logged-in state without re-entering
		// credentials; if the server rejects it (401), the login is shown again.
		if (this.api.hasSession()) {
			// Busy is set before the task is queued, so the buttons stay disabled until the
			// finally block in run() clears it.
			setBusy(true);
			run(this::loadSession);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Only refresh game status once beta access is confirmed.
		if (this.betaAllowed) {
			// Covers coming back from the game: the running state and any pending exit report are
			// checked on every resume.
			this.refreshGameStatus();
		}
	}

	private void refreshGameStatus() {
		// While the game runs, offer to bring it back.
		boolean running = gameProcessRunning();
		returnButton.setVisibility(running ? View.VISIBLE : View.GONE);
		if (running) {
			setStatus(this.text("The game is still running.", "Das Spiel läuft noch."), false);
		}

		// Exit info of a finished run: poll briefly until the exit is
		// recorded, then surface the report.
		long lastLaunch = this.preferences.getLong(PREF_LAST_LAUNCH, 0);
		// The stored launch time is removed before polling starts, so each launch yields at most
		// one report even if onResume fires again. It is only used once no game process is alive.
		if (lastLaunch != 0 && !running) {
			this.preferences.edit().remove(PREF_LAST_LAUNCH).apply();
			this.worker.execute(() -> {
				GameDiagnostics.Report diagnostics = null;
				// Polls up to five times, 1.5 s apart (about 7.5 s at most), and stops at the
				// first report whose exit is recorded. If none is recorded, the last report
				// collected is still shown.
				for (int attempt = 0; attempt < 5; attempt++) {
					try {
						Thread.sleep(1500);
					} catch (InterruptedException done) {
						// The sleep is interrupted when shutdownNow runs in onDestroy, and the
						// report is dropped.
						return;
					}
					diagnostics = GameDiagnostics.collect(this, this.gameData.directory(), lastLaunch, graphicsMode());
					if (diagnostics.exitRecorded) {
						break;
					}
				}

				final GameDiagnostics.Report result = diagnostics;
				this.ui(() -> {
					// Checked again on the UI thread, because the session may have been hidden
					// while the worker was polling.
					if (this.betaAllowed) {
						this.report.setText(result.text);
						this.report.setVisibility(View.VISIBLE);
						this.copyReport.setVisibility(View.VISIBLE);
						if (result.abnormal) {
							this.setStatus(this.text("The game stopped unexpectedly. Details below.", "Das Spiel wurde unerwartet beendet. Details unten."), true);
						}
					}
				});
			});
		}
	}

	@Override
	protected void onDestroy() {
		// shutdownNow interrupts the running task, such as the sleep in the report poll, and
		// discards queued ones.
		this.worker.shutdownNow();
		super.onDestroy();
	}

	/**
	 * Every user-facing string passes through here with its English and German form.
	 */
	private String text(String english, String deutsch) {
		return this.german ? deutsch : english;
	}

	private String gameLanguage() {
		// A stored or device language is accepted only if GAME_LANGUAGES lists it. For example
		// "nl" becomes "en", so the indexOf lookups in the language button never get -1.
		String stored = this.preferences.getString("game_language", Locale.getDefault().getLanguage());
		return Arrays.asList(GAME_LANGUAGES).contains(stored) ? stored : "en";
	}

	/**
	 * Runs on the worker. It fetches the accounts, shows them on the UI thread, and for beta
	 * accounts installs the bundled files and computes the download plan. Both UI posts are queued
	 * in order, so showAccounts runs before showPlan.
	 */
	private void loadSession() throws Exception {
		JSONObject data = this.api.call("GET", "/launcher/accounts", null);
		this.ui(() -> this.showAccounts(data));

		// Bundled files and the data plan are only touched for beta testers.
		if (data.optBoolean("beta_client", false)) {
			this.gameData.installBundledFiles();
			GameData.Plan plan = this.gameData.plan();
			this.ui(() -> this.showPlan(plan));
		}
	}

	// Confirms the server still lets this account use the beta client. If
	// not, the refused state is shown and a 403 is thrown, which run() turns
	// into the "testers only" message.
	private void checkBetaAccess() throws Exception {
		// Uses the same endpoint as loadSession. When access is still granted, the UI is left
		// unchanged and the caller continues.
		JSONObject data = this.api.call("GET", "/launcher/accounts", null);
		if (!data.optBoolean("beta_client", false)) {
			this.ui(() -> this.showAccounts(data));
			throw new LauncherApi.ApiException(HttpURLConnection.HTTP_FORBIDDEN, "beta_client_not_allowed");
		}
	}

	/**
	 * Returns a persistent per-install key. A stored value is reused only if it is exactly 64
	 * lowercase hex digits; otherwise a new key is generated and saved.
	 */
	private String clientKey() {
		String key = this.preferences.getString(PREF_CLIENT_KEY, null);

		if (key == null || !key.matches("[0-9a-f]{64}")) {
			// 32 random bytes become 64 hex characters. %02x formats a byte as unsigned, so -1
			// gives "ff" and 10 gives "0a".
			byte[] bytes = new byte[32];
			new SecureRandom().nextBytes(bytes);
			StringBuilder builder = new StringBuilder(64);

			for (byte b : bytes) {
				builder.append(String.format(Locale.ROOT, "%02x", b));
			}

			key = builder.toString();
			this.preferences.edit().putString(PREF_CLIENT_KEY, key).apply();
		}

		return key;
	}

	/**
	 * Builds the whole view tree in code, and the order of addView calls is the on-screen order.
	 * The fields assigned here are what the rest of the class updates later.
	 */
	private void buildInterface() {
		int padding = this.dp(16);

		ScrollView scroll = new ScrollView(this);
		scroll.setBackgroundColor(Color.rgb(24, 22, 30));

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(padding, padding, padding, padding);
		scroll.addView(root);

		TextView title = this.label("RalvoTo beta client  -  " + this.channel.name, 22);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		root.addView(title);

		this.status = this.label("", 15);
		this.status.setPadding(0, this.dp(8), 0, this.dp(8));
		root.addView(this.status);

		// Login panel.
		this.loginPanel = new LinearLayout(this);
		this.loginPanel.setOrientation(LinearLayout.VERTICAL);
		this.email = this.input(this.text("Master account e-mail", "E-Mail des Master-Accounts"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		this.email.setText(this.preferences.getString(PREF_EMAIL, ""));
		this.password = this.input(this.text("Password", "Passwort"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		Button loginButton = this.button(this.text("Log in", "Anmelden"), view -> this.login());
		this.loginPanel.addView(this.email);
		this.loginPanel.addView(this.password);
		this.loginPanel.addView(loginButton);
		root.addView(this.loginPanel);

		// Session panel: game account choice.
		this.sessionPanel = new LinearLayout(this);
		this.sessionPanel.setOrientation(LinearLayout.VERTICAL);
		this.sessionLabel = this.label("", 15);
		this.accounts = new RadioGroup(this);
		Button logoutButton = this.button(this.text("Log out", "Abmelden"), view -> this.logout());
		this.sessionPanel.addView(this.sessionLabel);
		this.sessionPanel.addView(this.accounts);
		this.sessionPanel.addView(logoutButton);
		root.addView(this.sessionPanel);

		// Game panel: data manager and play.
		this.gamePanel = new LinearLayout(this);
		this.gamePanel.setOrientation(LinearLayout.VERTICAL);
		root.addView(this.gamePanel);

		this.launcherLanguageButton = this.button(this.text("Launcher language", "Launcher-Sprache"), view -> {
			String[] options = { "English", "Deutsch" };

			new AlertDialog.Builder(this)
					.setSingleChoiceItems(options, this.german ? 1 : 0, (dialog, which) -> {
						// Changing the launcher language recreates the activity, so every label
						// built with text() is rebuilt in the new language.
						this.preferences.edit().putString("launcher_language", which == 1 ? "de" : "en").apply();
						dialog.dismiss();
						this.recreate();
					})
					.show();
		});
		this.gamePanel.addView(this.launcherLanguageButton);

		// The label index comes from gameLanguage(), which always returns a listed code, so the
		// array lookup stays in range.
		this.gameLanguageButton = this.button(this.text("Game language", "Spielsprache") + " - " + LANGUAGE_NAMES[Arrays.asList(GAME_LANGUAGES).indexOf(this.gameLanguage())], view -> new AlertDialog.Builder(this)
				.setSingleChoiceItems(LANGUAGE_NAMES, Arrays.asList(GAME_LANGUAGES).indexOf(this.gameLanguage()), (dialog, which) -> {
					// which is an index into LANGUAGE_NAMES and so also into GAME_LANGUAGES. The
					// choice is read again at the next launch request.
					this.preferences.edit().putString("game_language", GAME_LANGUAGES[which]).apply();
					((Button) view).setText(this.text("Game language", "Spielsprache") + " - " + LANGUAGE_NAMES[which]);
					dialog.dismiss();
				})
				.show());
		this.gamePanel.addView(this.gameLanguageButton);

		this.progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		// Progress is counted in thousandths. showPlan and the sync callback both scale to this
		// 0..1000 range.
		this.progress.setMax(1000);
		this.progress.setPadding(0, this.dp(12), 0, 0);
		this.gamePanel.addView(this.progress);

		this.progressLabel = this.label("", 13);
		this.gamePanel.addView(this.progressLabel);

		this.gamePanel.addView(this.label(this.text("Graphics", "Grafik"), 15));
		// Each choice group saves the tag of the newly selected button under the given preference
		// key whenever the selection changes.
		this.graphics = this.choiceGroup(GRAPHICS_MODES, new String[] { this.text("Vulkan (compatible)", "Vulkan (kompatibel)"), this.text("Vulkan (full)", "Vulkan (voll)") }, this.graphicsMode(), PREF_GRAPHICS);
		this.gamePanel.addView(this.graphics);

		this.gamePanel.addView(this.label(this.text("Performance", "Leistung"), 15));
		this.performance = this.choiceGroup(PERFORMANCE_MODES, new String[] { this.text("Battery saver", "Akku sparen"), this.text("Balanced", "Ausgewogen"), this.text("Smooth", "Flüssig") }, this.performanceMode(), PREF_PERFORMANCE);
		this.gamePanel.addView(this.performance);

		this.gamePanel.addView(this.label(this.text("Battery saver: 24 FPS and a lower 3D resolution. Balanced: 30 FPS. Smooth: 60 FPS, uses more battery.", "Akku sparen: 24 FPS und geringere 3D-Auflösung. Ausgewogen: 30 FPS. Flüssig: 60 FPS, braucht mehr Akku."), 12));

		this.dataButton = this.button(this.text("Check game data", "Spieldaten prüfen"), view -> this.syncData());
		this.gamePanel.addView(this.dataButton);

		// Shown while the game process is still alive; brings the running game
		// back to the front.
		this.returnButton = this.button(this.text("Return to the running game", "Zurück zum laufenden Spiel"), view -> this.returnToGame());
		this.returnButton.setVisibility(View.GONE);
		this.gamePanel.addView(this.returnButton);

		this.playButton = this.button(this.text("Play", "Spielen"), view -> this.play());
		this.gamePanel.addView(this.playButton);

		// setBusy does not disable this button, so a stop is possible while other work is in
		// progress.
		Button stopButton = this.button(this.text("Stop running game", "Laufendes Spiel beenden"), view -> {
			boolean stopped = this.stopGameProcess();
			this.returnButton.setVisibility(View.GONE);
			this.setStatus(stopped ? this.text("Game stopped.", "Spiel beendet.") : this.text("No game is running.", "Kein Spiel läuft."), false);
		});
		this.gamePanel.addView(stopButton);

		// Exit report of the previous game run, shown when the launcher
		// comes back to the foreground.
		this.report = this.label("", 12);
		this.report.setTypeface(Typeface.MONOSPACE);
		this.report.setTextIsSelectable(true);
		this.report.setPadding(0, this.dp(12), 0, 0);
		this.report.setVisibility(View.GONE);
		this.gamePanel.addView(this.report);

		// Copies the full report text to the clipboard as plain text. The report view is
		// selectable as well.
		this.copyReport = this.button(this.text("Copy game report", "Spielbericht kopieren"), view -> {
			ClipboardManager clipboard = this.getSystemService(ClipboardManager.class);
			clipboard.setPrimaryClip(ClipData.newPlainText("Korangar report", this.report.getText()));
			this.setStatus(this.text("Report copied.", "Bericht kopiert."), false);
		});
		this.copyReport.setVisibility(View.GONE);
		this.gamePanel.addView(this.copyReport);

		this.setContentView(scroll);
	}

	/**
	 * Converts density-independent pixels to device pixels. For example, 16 at density 2.75 rounds
	 * to 44.
	 */
	private int dp(int value) {
		float density = this.getResources().getDisplayMetrics().density;
		return Math.round(value * density);
	}

	private TextView label(String text, int size) {
		TextView view = new TextView(this);
		view.setText(text);
		view.setTextSize(size);
		view.setTextColor(Color.rgb(235, 230, 245));
		return view;
	}

	private EditText input(String hint, int inputType) {
		EditText view = new EditText(this);
		view.setHint(hint);
		view.setInputType(inputType);
		view.setSingleLine(true);
		view.setTextColor(Color.WHITE);
		view.setHintTextColor(Color.GRAY);
		return view;
	}

	private Button button(String text, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(text);
		button.setAllCaps(false);
		button.setOnClickListener(listener);
		return button;
	}

	/**
	 * Errors are shown in red and other messages in pale blue. Each call replaces the previous
	 * message.
	 */
	private void setStatus(String text, boolean error) {
		this.status.setText(text);
		this.status.setTextColor(error ? Color.rgb(255, 120, 120) : Color.rgb(200, 220, 255));
	}

	/**
	 * Like Runnable but allowed to throw, so task bodies can pass API and I/O errors up to run().
	 */
	private interface Task {
		void run() throws Exception;
	}

	/**
	 * Executes the task on the worker and turns failures into status text. A 401 or a required
	 * re-login drops the session from memory and preferences and shows the login panel. A 403
	 * whose message mentions beta_client becomes the testers-only text. The finally block posts
	 * setBusy(false) even after success.
	 */
	private void run(Task task) {
		this.worker.execute(() -> {
			try {
				task.run();
			} catch (LauncherApi.DownloadLoginRequired e) {
				this.api.setSession(null);
				this.preferences.edit().remove(PREF_SESSION).apply();
				this.ui(() -> {
					this.showSession(false);
					this.setStatus(this.text("Restart or update the launcher and log in again.", "Launcher neu starten oder aktualisieren und erneut anmelden."), true);
				});
			} catch (LauncherApi.ApiException e) {
				if (e.status == HttpURLConnection.HTTP_UNAUTHORIZED) {
					this.api.setSession(null);
					this.preferences.edit().remove(PREF_SESSION).apply();
					this.ui(() -> this.showSession(false));
				}
				// Beta tester gate: tell the user why instead of the raw code.
				String message = e.status == HttpURLConnection.HTTP_FORBIDDEN && e.getMessage().contains("beta_client")
						? this.testersOnly()
						: e.getMessage();
				this.ui(() -> this.setStatus(message, true));
			} catch (Exception e) {
				this.ui(() -> this.setStatus(this.text("Error: ", "Fehler: ") + e.getMessage(), true));
			} finally {
				this.ui(() -> this.setBusy(false));
			}
		});
	}

	/**
	 * Posts to the UI thread; when already called on the UI thread, the action runs immediately.
	 */
	private void ui(Runnable action) {
		this.runOnUiThread(action);
	}

	// Message for accounts that are not beta testers.
	private String testersOnly() {
		return this.text(
				"The RalvoTo beta client is open to beta testers only on this server. The beta tester call in the announcements explains how to apply.",
				"Der RalvoTo Beta-Client ist auf diesem Server nur für Beta-Tester freigeschaltet. Wie du dich bewirbst, steht im Aufruf für Beta-Tester in den Ankündigungen.");
	}

	/**
	 * Without beta access the buttons stay disabled even when idle. Code that changes betaAllowed
	 * calls setBusy(this.busy) to apply that again.
	 */
	private void setBusy(boolean value) {
		this.busy = value;
		this.launcherLanguageButton.setEnabled(!value && this.betaAllowed);
		this.gameLanguageButton.setEnabled(!value && this.betaAllowed);
		this.dataButton.setEnabled(!value && this.betaAllowed);
		this.playButton.setEnabled(!value && this.betaAllowed);

		// Keep the screen on while work is running.
		if (value) {
			this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			this.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * false shows only the login panel and clears the per-session UI. true shows the account list
	 * and shows the game panel only if betaAllowed is already set, which is why showAccounts sets
	 * it first.
	 */
	private void showSession(boolean validSession) {
		this.loginPanel.setVisibility(validSession ? View.GONE : View.VISIBLE);

		if (!validSession) {
			// Forget beta access and any prior diagnostics.
			this.betaAllowed = false;
			this.report.setText("");
			this.report.setVisibility(View.GONE);
			this.copyReport.setVisibility(View.GONE);
			this.progressLabel.setText("");
			this.returnButton.setVisibility(View.GONE);
		}

		this.sessionPanel.setVisibility(validSession ? View.VISIBLE : View.GONE);

		// Without beta access the download and play UI stays hidden even on
		// a valid session.
		this.gamePanel.setVisibility(validSession && this.betaAllowed ? View.VISIBLE : View.GONE);
	}

	/**
	 * Validates the input on the UI thread, then logs in on the worker.
	 */
	private void login() {
		if (this.busy) {
			return;
		}

		String emailValue = this.email.getText().toString().trim();
		String passwordValue = this.password.getText().toString();
		if (emailValue.isEmpty() || passwordValue.isEmpty()) {
			this.setStatus(this.text("Enter your master account e-mail and password.", "E-Mail und Passwort des Master-Accounts eingeben."), true);
			return;
		}

		this.setBusy(true);
		this.setStatus(this.text("Logging in...", "Anmeldung..."), false);
		this.run(() -> {
			JSONObject body = new JSONObject();
			body.put("email", emailValue);
			body.put("password", passwordValue);
			JSONObject data = this.api.call("POST", "/launcher/auth/login", body);

			String session = data.optString("session_token", "");
			// A token that is not 64 hex digits is rejected before it is stored, so a malformed
			// response never becomes the saved session.
			if (!session.matches("[0-9a-fA-F]{64}")) {
				throw new Exception(this.text("Please update the launcher and log in again.", "Bitte den Launcher aktualisieren und erneut anmelden."));
			}

			this.api.setSession(session);
			this.preferences.edit().putString(PREF_SESSION, session).putString(PREF_EMAIL, emailValue).apply();
			this.ui(() -> this.password.setText(""));
			// Calls loadSession inside the same worker task, so loading the accounts is part of
			// this login's busy period.
			this.loadSession();
		});
	}

	/**
	 * The UI switches to logged-out right away. If the server call fails, the finally block still
	 * clears the local session, and run() then reports the error.
	 */
	private void logout() {
		if (this.busy) {
			return;
		}

		this.setBusy(true);
		this.showSession(false);
		this.run(() -> {
			try {
				this.api.call("POST", "/launcher/auth/logout", new JSONObject());
			} finally {
				this.api.setSession(null);
				this.preferences.edit().remove(PREF_SESSION).apply();
				this.ui(() -> {
					this.accounts.removeAllViews();
					this.betaAllowed = false;
					// Applies the button state again now that betaAllowed is false.
					this.setBusy(this.busy);
					this.showSession(false);
					this.setStatus(this.text("Logged out.", "Abgemeldet."), false);
				});
			}
		});
	}

	/**
	 * Fills the account radio list from the accounts response and selects the first entry. Each
	 * button carries its account JSON as a tag, which selectedAccount and play read.
	 */
	private void showAccounts(JSONObject data) {
		JSONObject user = data.optJSONObject("user");
		String worldName = data.optString("world_name", "RalvoTo");
		// The user line prefers the name, then the e-mail, then an empty string.
		String userName = user != null ? user.optString("name", user.optString("email", "")) : "";
		this.sessionLabel.setText(worldName + "  -  " + userName);

		this.accountList = data.optJSONArray("accounts");
		if (this.accountList == null) {
			this.accountList = new JSONArray();
		}

		this.accounts.removeAllViews();
		for (int index = 0; index < this.accountList.length(); index++) {
			JSONObject account = this.accountList.optJSONObject(index);
			RadioButton choice = new RadioButton(this);
			String label = account.optString("login") + (account.optBoolean("online") ? this.text("  (online)", "  (online)") : "");
			choice.setText(label);
			choice.setTextColor(Color.WHITE);
			choice.setId(View.generateViewId());
			choice.setTag(account);
			this.accounts.addView(choice);
			if (index == 0) {
				this.accounts.check(choice.getId());
			}
		}

		// Must be set before showSession(true) so the game panel visibility uses the current
		// value.
		this.betaAllowed = data.optBoolean("beta_client", false);
		this.showSession(true);

		// Only beta testers get the game status and the last exit report.
		if (this.betaAllowed) {
			this.refreshGameStatus();
		}
		this.setBusy(this.busy);

		// Status priority: missing beta access first, then no game accounts, then the prompt to
		// choose one.
		if (!this.betaAllowed) {
			this.setStatus(this.testersOnly(), true);
		} else if (this.accountList.length() == 0) {
			this.setStatus(this.text("This master account has no game account yet.", "Dieser Master-Account hat noch keinen Spiel-Account."), true);
		} else {
			this.setStatus(this.text("Choose a game account.", "Spiel-Account wählen."), false);
		}
	}

	/**
	 * Builds a horizontal radio group whose buttons carry the stored values as tags. The button
	 * matching selected is checked before the listener is attached, so building the group writes
	 * nothing to preferences.
	 */
	private RadioGroup choiceGroup(String[] values, String[] labels, String selected, String key) {
		RadioGroup group = new RadioGroup(this);
		group.setOrientation(RadioGroup.HORIZONTAL);

		for (int index = 0; index < values.length; index++) {
			RadioButton button = new RadioButton(this);
			button.setText(labels[index]);
			button.setTextColor(Color.WHITE);
			button.setId(View.generateViewId());
			button.setTag(values[index]);
			group.addView(button);
			if (values[index].equals(selected)) {
				group.check(button.getId());
			}
		}

		group.setOnCheckedChangeListener((changed, checkedId) -> {
			// When the selection is cleared, checkedId is -1 and no view is found, so nothing is
			// saved.
			View selectedButton = changed.findViewById(checkedId);
			if (selectedButton != null) {
				this.preferences.edit().putString(key, (String) selectedButton.getTag()).apply();
			}
		});
		return group;
	}

	/**
	 * Unknown stored values fall back to balanced, so the mode sent to the game is always one of
	 * PERFORMANCE_MODES.
	 */
	private String performanceMode() {
		String stored = this.preferences.getString(PREF_PERFORMANCE, "balanced");
		for (String mode : PERFORMANCE_MODES) {
			if (mode.equals(stored)) {
				return stored;
			}
		}
		return "balanced";
	}

	/**
	 * Uses the same fallback pattern as performanceMode; compatible is both the default and the
	 * fallback.
	 */
	private String graphicsMode() {
		String stored = this.preferences.getString(PREF_GRAPHICS, GRAPHICS_MODES[0]);
		for (String mode : GRAPHICS_MODES) {
			if (mode.equals(stored)) {
				return stored;
			}
		}
		return GRAPHICS_MODES[0];
	}

	// The game runs in its own process whose name ends in ":game".
	private boolean gameProcessRunning() {
		// A null process list counts as no game running.
		ActivityManager activityManager = this.getSystemService(ActivityManager.class);
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();

		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				if (info.processName.endsWith(":game")) {
					return true;
				}
			}
		}

		return false;
	}

	// Brings the app task whose base activity is GameActivity back to the
	// front; without one, the game has to be started again via Play.
	private void returnToGame() {
		if (!this.gameProcessRunning()) {
			this.returnButton.setVisibility(View.GONE);
			this.setStatus(this.text("No game is running.", "Kein Spiel läuft."), false);
			return;
		}

		// Searches this app's tasks for one whose base activity is GameActivity, matching by class
		// name.
		ActivityManager activityManager = this.getSystemService(ActivityManager.class);
		for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
			ComponentName base = task.getTaskInfo().baseActivity;
			if (base != null && GameActivity.class.getName().equals(base.getClassName())) {
				task.moveToFront();
				return;
			}
		}

		// No game task found: Play restarts the game.
		this.returnButton.setVisibility(View.GONE);
		this.setStatus(this.text("The game is no longer on screen. Press Play to start it again.", "Das Spiel ist nicht mehr auf dem Bildschirm. Mit Spielen neu starten."), true);
	}

	// Kills every ":game" process, e.g. an unresponsive game. The launcher
	// runs in another process and keeps running.
	private boolean stopGameProcess() {
		// A null process list is treated as empty. The method returns true if at least one
		// matching process was killed.
		ActivityManager activityManager = this.getSystemService(ActivityManager.class);
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
		boolean stopped = false;

		for (ActivityManager.RunningAppProcessInfo info : processes == null ? Collections.<ActivityManager.RunningAppProcessInfo>emptyList() : processes) {
			if (info.processName.endsWith(":game")) {
				android.os.Process.killProcess(info.pid);
				stopped = true;
			}
		}

		return stopped;
	}

	/**
	 * Returns the account JSON tagged on the checked radio button, or null when nothing is
	 * checked.
	 */
	private JSONObject selectedAccount() {
		View checked = this.accounts.findViewById(this.accounts.getCheckedRadioButtonId());
		return checked == null ? null : (JSONObject) checked.getTag();
	}

	/**
	 * A plan error is shown and the progress widgets are left as they are. Zero missing bytes
	 * fills the bar and offers a verify; otherwise the bar is reset and the button shows the
	 * download size.
	 */
	private void showPlan(GameData.Plan plan) {
		if (plan.error != null) {
			this.setStatus(plan.error, true);
			return;
		}

		if (plan.missingBytes == 0) {
			this.progress.setProgress(1000);
			this.progressLabel.setText(this.text("Game data is up to date (", "Spieldaten sind aktuell (") + plan.release + ")");
			this.dataButton.setText(this.text("Verify game data", "Spieldaten prüfen"));
		} else {
			this.progress.setProgress(0);
			this.progressLabel.setText(String.format(Locale.ROOT, this.text("%s to download for release %s", "%s herunterzuladen für Release %s"), GameData.formatBytes(plan.missingBytes), plan.release));
			this.dataButton.setText(this.text("Download game data (", "Spieldaten laden (") + GameData.formatBytes(plan.missingBytes) + ")");
		}
	}

	/**
	 * Runs the full data update on the worker: beta check, plan, free-space check, file sync,
	 * table sync, then a fresh plan for display. Any exception thrown ends the task, and run()
	 * shows it.
	 */
	private void syncData() {
		if (this.busy || !this.betaAllowed) {
			return;
		}

		this.setBusy(true);
		this.setStatus(this.text("Updating game data. Keep the app open; it resumes if interrupted.", "Spieldaten werden aktualisiert. App offen lassen; Abbrüche werden fortgesetzt."), false);
		this.run(() -> {
			this.checkBetaAccess();

			GameData.Plan plan = this.gameData.plan();
			if (plan.error != null) {
				throw new Exception(plan.error);
			}

			// Refuse early with a clear message instead of failing mid-way.
			long free = new StatFs(this.gameData.directory().getPath()).getAvailableBytes();
			if (plan.missingBytes > free) {
				throw new Exception(String.format(Locale.ROOT, this.text("Not enough storage: %s needed, %s free.", "Zu wenig Speicher: %s benötigt, %s frei."), GameData.formatBytes(plan.missingBytes), GameData.formatBytes(free)));
			}

			this.gameData.sync(plan, (done, total, file) -> this.ui(() -> {
				// Scaled to the 0..1000 bar using a long multiply. For example, 250 MB done of
				// 1000 MB gives 250. A zero total shows a full bar instead of dividing by zero.
				this.progress.setProgress(total == 0 ? 1000 : (int) (1000L * done / total));
				this.progressLabel.setText(String.format(Locale.ROOT, "%s / %s  %s", GameData.formatBytes(done), GameData.formatBytes(total), file));
			}));

			// Game tables are synced separately from the game data.
			this.ui(() -> this.setStatus(this.text("Updating game tables (items, quests, maps)...", "Spieltabellen werden aktualisiert (Items, Quests, Karten)..."), false));
			// Table progress only updates the label with the current file name; the bar keeps its
			// last value.
			boolean refreshed = this.systemTables.sync((done, total, file) -> this.ui(() -> this.progressLabel.setText(file)));
			if (refreshed) {
				// Refreshed tables invalidate the game data caches.
				this.gameData.clearCaches();
			}

			// A new plan is computed after syncing so the label and button match what is now on
			// disk.
			GameData.Plan updated = this.gameData.plan();
			this.ui(() -> {
				this.showPlan(updated);
				this.setStatus(this.text("Game data ready.", "Spieldaten bereit."), false);
			});
		});
	}

	/**
	 * Checks locally first. Then, on the worker, it checks beta access again, requires complete
	 * data, refreshes the tables, requests a ticket and keys, stops any old game and starts
	 * GameActivity.
	 */
	private void play() {
		if (this.busy || !this.betaAllowed) {
			return;
		}

		JSONObject account = this.selectedAccount();
		// A chosen account is not enough: the api must also hold a session token.
		if (!this.api.hasSession() || account == null) {
			this.setStatus(this.text("Log in and choose a game account first.", "Zuerst anmelden und einen Spiel-Account wählen."), true);
			return;
		}

		this.setBusy(true);
		this.setStatus(this.text("Checking game data...", "Spieldaten werden geprüft..."), false);
		this.run(() -> {
			// A revoked tester gate has to stop launches too, not just show UI.
			this.checkBetaAccess();

			GameData.Plan plan = this.gameData.plan();
			if (plan.error != null) {
				throw new Exception(plan.error);
			}

			if (plan.missingBytes > 0) {
				this.ui(() -> this.showPlan(plan));
				throw new Exception(this.text("Download the game data first.", "Zuerst die Spieldaten laden."));
			}

			// Refresh the game tables before the launch; failures other than
			// an interrupt or a required re-login do not block the launch.
			this.ui(() -> this.setStatus(this.text("Checking game tables...", "Spieltabellen werden geprüft..."), false));
			try {
				// The progress callback is empty here; only the boolean result matters.
				if (this.systemTables.sync((done, total, file) -> {
				})) {
					this.gameData.clearCaches();
				}
			} catch (Exception tableError) {
				// Only interrupts and required re-logins are rethrown. Any other table error is
				// swallowed, and the launch continues with the tables already on disk.
				if (tableError instanceof InterruptedException || tableError instanceof LauncherApi.DownloadLoginRequired) {
					throw tableError;
				}
			}

			this.gameData.prepareLaunch(plan);

			this.ui(() -> this.setStatus(this.text("Requesting a login ticket...", "Login-Ticket wird angefordert..."), false));
			JSONObject body = new JSONObject();
			// getLong throws if account_id is missing, which ends the task with an error status
			// through run().
			body.put("account_id", account.getLong("account_id"));
			// An account marked online asks the server to disconnect it. The server may answer
			// with kick_requested, and the user then retries.
			body.put("force_kick", account.optBoolean("online"));
			String language = this.gameLanguage();
			body.put("language", language);
			body.put("client", "korangar");
			JSONObject launch = this.api.call("POST", "/launcher/launch", body);

			if (launch.optBoolean("kick_requested")) {
				throw new Exception(this.text("Account is online. Disconnect requested, try again in a few seconds.", "Account ist online. Trennung angefordert, in ein paar Sekunden erneut versuchen."));
			}

			String ticket = launch.optString("ticket", "");
			// The login falls back to the selected account's login when the response omits it.
			String login = launch.optString("login", account.optString("login"));
			String launchContextId = launch.optString("launch_context_id", "");
			JSONObject keys = launch.optJSONObject("client_keys");
			// The ticket must be 32 hex digits and the key object must be present; otherwise no
			// intent is built.
			if (!ticket.matches("[0-9a-fA-F]{32}") || keys == null) {
				throw new Exception(this.text("The server did not issue a Korangar launch.", "Der Server hat keinen Korangar-Start ausgestellt."));
			}
			String muhguardKey = keys.optString("muhguard", "");
			JSONArray vaultKeys = keys.optJSONArray("muhvault");
			StringBuilder vaultKeyList = new StringBuilder();
			// The key list is joined with semicolons, so ["a","b"] becomes "a;b". A missing array
			// leaves it empty, and the check below rejects that.
			for (int index = 0; vaultKeys != null && index < vaultKeys.length(); index++) {
				if (index > 0) {
					vaultKeyList.append(';');
				}
				vaultKeyList.append(vaultKeys.getString(index));
			}
			if (!muhguardKey.matches("[0-9a-fA-F]{64}") || vaultKeyList.length() == 0) {
				throw new Exception(this.text("The server sent incomplete Korangar keys.", "Der Server hat unvollständige Korangar-Schlüssel gesendet."));
			}

			// Stop a game left over from a previous launch.
			this.stopGameProcess();

			// NEW_TASK with CLEAR_TASK starts the game in a fresh task. The old game process has
			// already been stopped just above, so it does not keep running beside the new one.
			Intent game = new Intent(this, GameActivity.class);
			game.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			game.putExtra(EXTRA_TICKET, ticket);
			game.putExtra(EXTRA_LOGIN, login);
			game.putExtra(EXTRA_LAUNCH_CONTEXT, launchContextId);
			game.putExtra(EXTRA_MUHGUARD_KEY, muhguardKey);
			game.putExtra(EXTRA_MUHVAULT_KEYS, vaultKeyList.toString());
			game.putExtra(EXTRA_GRAPHICS, this.graphicsMode());
			game.putExtra(EXTRA_GAME_LANGUAGE, language);
			game.putExtra(EXTRA_PERFORMANCE, this.performanceMode());

			this.ui(() -> {
				this.setStatus(this.text("Starting Korangar...", "Korangar wird gestartet..."), false);
				this.report.setVisibility(View.GONE);
				this.copyReport.setVisibility(View.GONE);
				// The launch time is stored on the UI thread just before starting.
				// refreshGameStatus uses it later to collect this run's exit report.
				this.preferences.edit().putLong(PREF_LAST_LAUNCH, System.currentTimeMillis()).apply();
				this.startActivity(game);
			});
		});
	}
}
