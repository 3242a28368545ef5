/*
 * Drives the KorangarGame module through its module definition, calling functions by name the way
 * the JavaScript side does. It also checks the React Native application and the activity that host
 * the app. Tests edit the shared ApplicationInfo in place to add or remove the channel meta-data
 * and the native library. They read back the "launcher" preferences that the module writes. The
 * open test also logs in against the launcher server built from stubs/launcher-data on port 18088.
 */
package eu.ralvoto.korangar;

import static eu.ralvoto.korangar.Ui.await;
import static eu.ralvoto.korangar.Ui.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.view.View;

import com.facebook.react.ReactNativeApplicationEntryPoint;

import eu.ralvoto.app.MainActivity;
import eu.ralvoto.app.MainApplication;
import eu.ralvoto.app.korangar.KorangarGameModule;
import expo.modules.kotlin.exception.Exceptions;
import expo.modules.kotlin.modules.ModuleDefinitionData;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import stubs.LauncherServer;

/** The app shell and the KorangarGame module, called as the app's JavaScript calls it. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences preferences = app.getSharedPreferences("launcher", 0);
  /**
   * The package manager's own mutable record, so edits to metaData and nativeLibraryDir are seen
   * by code that asks for the application info later.
   */
  private final ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;

  /**
   * A fresh module for each call, bound to the application as its React context; a null activity
   * stands for no activity in the foreground.
   */
  private ModuleDefinitionData module(Activity current) {
    KorangarGameModule module = new KorangarGameModule();
    module.getAppContext().setReactContext(app);
    module.getAppContext().setCurrentActivity(current);
    return module.definition();
  }

  /** An arm64 device with the client library installed. */
  private void install() throws Exception {
    ShadowBuild.setSupportedAbis(new String[] { "arm64-v8a" });
    // An empty file is enough for the status check to report the client as available.
    info.nativeLibraryDir = app.getDir("lib", 0).getPath();
    new File(info.nativeLibraryDir, "libkorangar_android.so").createNewFile();
  }

  @Test
  public void statusReportsTheFirstFailingReasonAndTheChannel() throws Exception {
    // The reasons come in a fixed order: a missing channel is reported even on an unsupported
    // x86_64 device, then the ABI is checked, then the library.
    ShadowBuild.setSupportedAbis(new String[] { "x86_64" });
    info.metaData.remove(KorangarGameModule.CHANNEL_META);
    assertEquals("no_channel", ((Map<?, ?>) module(null).call("status")).get("reason"));
    info.metaData.putString(KorangarGameModule.CHANNEL_META, "beta");
    assertEquals("unsupported_device", ((Map<?, ?>) module(null).call("status")).get("reason"));
    ShadowBuild.setSupportedAbis(new String[] { "arm64-v8a" });
    assertEquals("missing_library", ((Map<?, ?>) module(null).call("status")).get("reason"));
    install();
    Map<?, ?> status = (Map<?, ?>) module(null).call("status");
    assertEquals(true, status.get("available"));
    assertNull(status.get("reason"));
    assertEquals("beta", status.get("channel"));
  }

  @Test
  public void clientKeyIsKeptWhenValidAndReplacedWhenNot() {
    // 64 lowercase hex characters pass. The same length in uppercase fails and is replaced by a
    // new lowercase key, which is also stored.
    preferences.edit().putString("client_key", "ab".repeat(32)).commit();
    assertEquals("ab".repeat(32), module(null).call("clientKey"));
    preferences.edit().putString("client_key", "AB".repeat(32)).commit();
    String key = (String) module(null).call("clientKey");
    assertTrue(key.matches("[0-9a-f]{64}"));
    assertEquals(key, preferences.getString("client_key", null));
  }

  @Test
  public void openStoresTheSessionAndStartsTheLauncherThatRestoresIt() throws Exception {
    Activity current = Robolectric.buildActivity(Activity.class).setup().get();
    String key = (String) module(current).call("clientKey");
    // Without the client library installed, open refuses even a well-formed code.
    assertThrows(IllegalStateException.class, () -> module(current).call("open", "ab".repeat(32)));
    install();
    // A code that is not a session token is ignored without an error, and nothing is stored.
    module(current).call("open", "not a code");
    assertFalse(preferences.contains("session_token"));
    try (LauncherServer server = new LauncherServer(18088, new File("stubs/launcher-data"))) {
      JSONObject login = new JSONObject().put("email", "tester@ralvoto.eu").put("password", "beta-pass");
      String session = new LauncherApi(Channel.of(app), key, null).call("POST", "/launcher/auth/login", login).getString("session_token");
      module(current).call("open", session);
      assertEquals(session, preferences.getString("session_token", null));
      // One earlier started intent is skipped; the launcher intent is the next one.
      shadowOf(current).getNextStartedActivity();
      Intent started = shadowOf(current).getNextStartedActivity();
      assertEquals(new ComponentName(app.getPackageName(), KorangarGameModule.LAUNCHER), started.getComponent());
      // Starting the launcher from that intent and reaching the account choice shows that it
      // restored the stored session without a login.
      View root = Robolectric.buildActivity(LauncherActivity.class, started).setup().get().getWindow().getDecorView();
      await(() -> shows(root, "Choose a game account."), root);
    }
    // With no current activity, open fails before it can start anything.
    assertThrows(Exceptions.MissingActivity.class, () -> module(null).call("open", "ab".repeat(32)));
  }

  @Test
  public void mainApplicationLoadsReactNativeOnlyInTheMainProcess() {
    assertTrue(app instanceof MainApplication);
    assertSame(app, ReactNativeApplicationEntryPoint.INSTANCE.getLoadedBy());
    // Clearing the loader and running onCreate again under the ":game" process name shows that
    // React Native stays unloaded in the game process.
    ReactNativeApplicationEntryPoint.INSTANCE.setLoadedBy(null);
    ShadowApplication.setProcessName(app.getPackageName() + ":game");
    app.onCreate();
    assertNull(ReactNativeApplicationEntryPoint.INSTANCE.getLoadedBy());
  }

  @Test
  public void mainActivityHostsMainAndBackMovesTheTaskBackOnR() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals("main", activity.getReactActivityDelegate().getMainComponentName());
    // On R, back moves the task to the background. The finally block sets SDK_INT back to 35,
    // under which the second back press finishes the activity.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
    try {
      activity.onBackPressed();
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }
    assertTrue(shadowOf(activity).isTaskMovedToBack());
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }
}
