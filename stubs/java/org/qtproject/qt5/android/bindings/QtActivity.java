// Stand-in for the Qt front end's activity (the host program, not rebuilt here): the
// notification's tap target and the launcher entry of the manifest.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
