/*
 * Stand-in for android.support.v4.view.ViewCompat from support-v4 27.1.1, which GraphView 4.2.2 calls and
 * no registry serves. Only the member GraphView calls, handed on to androidx.core.
 */
package android.support.v4.view;

import android.view.View;

public final class ViewCompat {
    private ViewCompat() {}

    public static void postInvalidateOnAnimation(View view) {
        androidx.core.view.ViewCompat.postInvalidateOnAnimation(view);
    }
}
