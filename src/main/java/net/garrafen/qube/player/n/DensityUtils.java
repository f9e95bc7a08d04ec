/*
 * Converts dp to pixels by multiplying by the display density; at density 2.0, 16 dp gives 32 px.
 */
package net.garrafen.qube.player.n;

import android.content.Context;

public class DensityUtils {
    public static float dpToPx(Context context,float dp) {
        final float densityScale = context.getResources().getDisplayMetrics().density;
        return dp * densityScale;
    }
}
