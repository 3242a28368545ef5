/*
 * Shows a single-line text field with send and close buttons in a dialog pinned to the top of the
 * screen, and turns user actions into string events that poll() drains. setVisible() and fill()
 * drive the dialog, and the filled flag marks text preset by fill(), so showing keeps that text
 * and submit reports it even when empty. The dialog and field are built lazily by create() and
 * discarded by dismiss(); the concurrent queue lets poll() run on a different thread from the
 * listeners that add events.
 */
package eu.ralvoto.korangar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Text field dialog docked at the top of the screen. Input is queued as events:
 * "T" plus the text, "S" for submit, "E" for escape.
 */
final class TextEntry {
  private static final String[] NONE = new String[0];
  private final Activity activity;
  private final ConcurrentLinkedQueue<String> events = new ConcurrentLinkedQueue<>();
  /**
   * Chosen once from the default locale at construction; the labels do not follow later locale
   * changes.
   */
  private final boolean german;
  private Dialog dialog;
  private EditText field;
  /**
   * Set by fill() and cleared when the dialog is hidden or cancelled; it decides whether showing
   * clears the field and whether an empty submit still sends text.
   */
  private boolean filled;

  TextEntry(Activity activity) {
    this.activity = activity;
    german = Locale.getDefault().getLanguage().equals("de");
  }

  void setVisible(boolean visible) {
    if (visible) {
      if (dialog == null) create();
      // The field is reset to empty plain text only when the dialog is newly shown without a fill
      // made while it was hidden, not when it is already visible.
      if (!dialog.isShowing()) {
        if (!filled) {
          field.setText("");
          field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
        }
        dialog.show();
      }
      field.requestFocus();
      // Posted so the keyboard request runs after the current message, once the dialog has been
      // shown and the field focused.
      field.post(() -> keyboard().showSoftInput(field, InputMethodManager.SHOW_IMPLICIT));
    } else if (dialog != null && dialog.isShowing()) {
      keyboard().hideSoftInputFromWindow(field.getWindowToken(), 0);
      dialog.dismiss();
      filled = false;
    }
  }

  /**
   * Works whether or not the dialog is showing; a fill made while hidden survives the next
   * setVisible(true). Select-all lets typing replace the preset text.
   */
  void fill(String text, boolean password) {
    if (dialog == null) create();
    field.setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
    field.setText(text);
    field.selectAll();
    filled = true;
  }

  /**
   * Returns the shared empty array when nothing is queued, otherwise every pending event in
   * arrival order; typing "hi" and pressing Send yields ["Thi", "S"].
   */
  String[] poll() {
    if (events.isEmpty()) return NONE;
    ArrayList<String> result = new ArrayList<>();
    String event;
    while ((event = events.poll()) != null) result.add(event);
    return result.toArray(NONE);
  }

  /**
   * The next call to setVisible() or fill() rebuilds the dialog; filled is left as it was.
   */
  void dismiss() {
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
  }

  private InputMethodManager keyboard() {
    return (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
  }

  private void submit() {
    String typed = field.getText().toString();
    // An unfilled empty submit sends only "S"; a filled one always sends a "T" event, so clearing
    // a preset value is still reported as empty text.
    if (filled || !typed.isEmpty()) events.add("T" + typed);
    events.add("S");
    // The dialog stays open after a submit, ready for the next line.
    field.setText("");
  }

  private void create() {
    float density = activity.getResources().getDisplayMetrics().density;
    int padding = Math.round(6 * density);
    LinearLayout panel = new LinearLayout(activity);
    panel.setOrientation(LinearLayout.HORIZONTAL);
    panel.setGravity(Gravity.CENTER_VERTICAL);
    panel.setPadding(padding, padding, padding, padding);
    panel.setBackgroundColor(Color.argb(235, 24, 22, 30));
    Context themed = new ContextThemeWrapper(activity, android.R.style.Theme_Material_NoActionBar);

    GradientDrawable border = new GradientDrawable();
    border.setColor(Color.rgb(44, 40, 56));
    border.setStroke(Math.max(1, Math.round(density)), Color.rgb(110, 104, 130));
    border.setCornerRadius(4 * density);
    field = new EditText(themed);
    field.setBackground(border);
    field.setPadding(padding * 2, padding, padding * 2, padding);
    field.setSingleLine(true);
    field.setTextColor(Color.WHITE);
    field.setHintTextColor(Color.rgb(150, 145, 170));
    field.setHint(german ? "Text eingeben" : "Type here");
    field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
    field.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN
                        | EditorInfo.IME_ACTION_SEND);
    // Submits on the send or done action or an Enter key; with a key event only ACTION_DOWN
    // submits, so one key press does not submit twice, and true consumes both halves.
    field.setOnEditorActionListener((view, action, event) -> {
      boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
      if (action != EditorInfo.IME_ACTION_SEND && action != EditorInfo.IME_ACTION_DONE && !enter) {
        return false;
      }
      if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) submit();
      return true;
    });
    panel.addView(field, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    Button send = new Button(themed);
    send.setText(german ? "Senden" : "Send");
    send.setAllCaps(false);
    send.setOnClickListener(view -> submit());
    panel.addView(send);

    Button escape = new Button(themed);
    escape.setText("\u2715");
    escape.setOnClickListener(view -> events.add("E"));
    panel.addView(escape);

    dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(panel);
    // Back or outside cancel is reported like the escape button; the closed dialog drops its fill.
    dialog.setOnCancelListener(ignored -> {
      filled = false;
      events.add("E");
    });
    Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      window.setGravity(Gravity.TOP);
      window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      // Touches outside the panel pass through to the activity, nothing behind is dimmed, and the
      // keyboard stays open without resizing the layout.
      window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                              | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }
    panel.setVisibility(View.VISIBLE);
  }
}
