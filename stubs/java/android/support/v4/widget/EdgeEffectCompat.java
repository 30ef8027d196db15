/*
 * Stand-in for android.support.v4.widget.EdgeEffectCompat from support-v4 27.1.1, which GraphView 4.2.2
 * calls and no registry serves. Only the members GraphView's Viewport calls, handed on to the framework's
 * EdgeEffect.
 */
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.EdgeEffect;

public final class EdgeEffectCompat {
    private final EdgeEffect edgeEffect;

    public EdgeEffectCompat(Context context) { edgeEffect = new EdgeEffect(context); }
    public void setSize(int width, int height) { edgeEffect.setSize(width, height); }
    public boolean isFinished() { return edgeEffect.isFinished(); }
    public boolean onPull(float deltaDistance) { edgeEffect.onPull(deltaDistance); return true; }
    public boolean onRelease() { edgeEffect.onRelease(); return edgeEffect.isFinished(); }
    public boolean draw(Canvas canvas) { return edgeEffect.draw(canvas); }
}
