// Stand-in for Qt's host activity: a plain Activity. The app's native side is not rebuilt here.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
