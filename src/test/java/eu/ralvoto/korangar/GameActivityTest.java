/*
 * Checks from the manifest that GameActivity runs the client library in the ":game" process. The
 * test then drives the text entry dialog the way the native client does, through
 * setTextEntryVisible, fillTextEntry and pollTextEntry. Events come back as strings: T followed by
 * the text, S for submit, and E for the close button or a cancel.
 */
package eu.ralvoto.korangar;

import static eu.ralvoto.korangar.Ui.button;
import static eu.ralvoto.korangar.Ui.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** GameActivity under the native client's stand-in, and the text entry that the client drives. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void gameActivityRunsTheClientLibraryInItsProcessWithTheExtras() throws Exception {
    ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, GameActivity.class), PackageManager.GET_META_DATA);
    assertEquals("korangar_android", info.metaData.getString("android.app.lib_name"));
    assertEquals(app.getPackageName() + ":game", info.processName);
    Intent intent = new Intent(app, GameActivity.class).putExtra(LauncherActivity.EXTRA_TICKET, "ticket");
    GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
    assertEquals("ticket", game.getIntent().getStringExtra(LauncherActivity.EXTRA_TICKET));
  }

  @Test
  public void textEntryQueuesTextSubmitAndEscapeUntilDismissed() {
    ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
    GameActivity game = controller.get();
    // The test runs on the main thread, so runOnUiThread acts at once and the dialog is already
    // showing on the next line.
    game.setTextEntryVisible(true);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    View panel = dialog.getWindow().getDecorView();
    EditText text = field(panel, "Type here");
    text.setText("hello");
    text.onEditorAction(EditorInfo.IME_ACTION_SEND);
    button(panel, "Send").performClick();
    // Typing, the keyboard's send action and the Send button together yield Thello, S, S.
    assertArrayEquals(new String[] { "Thello", "S", "S" }, game.pollTextEntry());
    game.fillTextEntry("secret", true);
    assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, text.getInputType());
    assertEquals("secret", text.getText().toString());
    text.setText("");
    button(panel, "Send").performClick();
    // The cleared field gives a bare T, and the close button and the cancel each add an E. The
    // cancel's E arrives only after the main looper runs.
    button(panel, "\u2715").performClick();
    dialog.cancel();
    shadowOf(Looper.getMainLooper()).idle();
    assertArrayEquals(new String[] { "T", "S", "E", "E" }, game.pollTextEntry());
    // poll drains the queue, so a second call returns an empty array.
    assertEquals(0, game.pollTextEntry().length);
    game.setTextEntryVisible(true);
    assertTrue(dialog.isShowing());
    // Showing again resets the field to plain text with auto-correct, dropping the password type.
    assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT, text.getInputType());
    game.setTextEntryVisible(false);
    // A fill while the dialog is hidden keeps its text for the next show; a later plain show again
    // drops the password type.
    game.fillTextEntry("name", true);
    game.setTextEntryVisible(true);
    assertEquals("name", text.getText().toString());
    game.setTextEntryVisible(false);
    game.setTextEntryVisible(true);
    assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT, text.getInputType());
    // onDestroy dismisses the dialog, so the dialog does not outlive the activity.
    controller.pause().stop().destroy();
    assertFalse(dialog.isShowing());
  }
}
