/*
 * Stand-in for the support library's obfuscated activity base class, which no registry serves:
 * it hands everything on to the platform Activity.
 */
package android.support.v7.app;

import android.app.Activity;

public class d extends Activity {
}
