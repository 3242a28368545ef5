// Stand-in for the native game client libkorangar_android.so (an engine, not rebuilt here): a
// Robolectric shadow of NativeActivity that loads no library. NativeActivity.onCreate looks the
// library up through dalvik's class loader, which Robolectric does not have; this shadow runs only
// Activity.onCreate, so GameActivity comes up with its intent and its text entry as on a device,
// with no client drawing or polling. Registered for the tests in robolectric.properties.
package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
  @RealObject private NativeActivity nativeActivity;

  @Implementation
  protected void onCreate(Bundle savedInstanceState) {
    reflector(ActivityReflector.class, nativeActivity).onCreate(savedInstanceState);
  }

  @ForType(Activity.class)
  interface ActivityReflector {
    @Direct
    void onCreate(Bundle savedInstanceState);
  }
}
