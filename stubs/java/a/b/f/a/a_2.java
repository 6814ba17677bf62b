/*
 * Stand-in for the support library's obfuscated ContextCompat, which no registry serves: it hands
 * on to the platform Context.
 */
package a.b.f.a;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class a_2 {

    /** Colour of a resource. */
    public static int a(Context context, int id) {
        return context.getColor(id);
    }

    /** Drawable of a resource. */
    public static Drawable c(Context context, int id) {
        return context.getDrawable(id);
    }
}
