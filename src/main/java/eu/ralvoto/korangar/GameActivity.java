package eu.ralvoto.korangar;

import android.app.NativeActivity;
import android.os.Bundle;

/**
 * Runs the native game client (libkorangar_android.so, named by the manifest's android.app.lib_name).
 * The client reads the launch extras (LauncherActivity.EXTRA_*) from this activity's intent and
 * drives the text entry through the calls below.
 */
public class GameActivity extends NativeActivity {
    private TextEntry textEntry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        textEntry = new TextEntry(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        textEntry.dismiss();
        super.onDestroy();
    }

    /** Called by the client to show or hide the text entry. */
    public void setTextEntryVisible(boolean visible) {
        runOnUiThread(() -> textEntry.setVisible(visible));
    }

    /** Called by the client to prefill the text entry, as a password or as plain text. */
    public void fillTextEntry(String text, boolean password) {
        runOnUiThread(() -> textEntry.fill(text, password));
    }

    /** Called by the client from its own thread: the queued text entry events. */
    public String[] pollTextEntry() {
        return textEntry.poll();
    }
}
