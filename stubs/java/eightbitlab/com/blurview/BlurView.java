// Stand-in for BlurView 1.x (eightbitlab): a FrameLayout that shows a blurred copy of what lies behind it.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Before its own children are drawn, the part of the root view under this view is drawn into a bitmap made
 * smaller by the blur radius and stretched back with filtering, which blurs it.
 */
public class BlurView extends FrameLayout {
    private ViewGroup root;
    private Drawable windowBackground;
    private float blurRadius = 16f;
    private boolean capturing;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /** Blurs what the root view draws behind this view. */
    public BlurView setupWith(ViewGroup root) {
        this.root = root;
        invalidate();
        return this;
    }

    /** Drawn first, under the root view's content. */
    public BlurView windowBackground(Drawable windowBackground) {
        this.windowBackground = windowBackground;
        return this;
    }

    public BlurView blurRadius(float radius) {
        blurRadius = radius;
        invalidate();
        return this;
    }

    @Override
    public void draw(Canvas canvas) {
        if (capturing) {
            return;
        }
        if (root != null && getWidth() > 0 && getHeight() > 0) {
            float scale = 1f / Math.max(1f, blurRadius * 2);
            Bitmap small = Bitmap.createBitmap(Math.max(1, (int) (getWidth() * scale)),
                    Math.max(1, (int) (getHeight() * scale)), Bitmap.Config.ARGB_8888);
            Canvas behind = new Canvas(small);
            behind.scale(scale, scale);
            int[] mine = new int[2];
            int[] rootAt = new int[2];
            getLocationInWindow(mine);
            root.getLocationInWindow(rootAt);
            behind.translate(rootAt[0] - mine[0], rootAt[1] - mine[1]);
            if (windowBackground != null) {
                Rect bounds = windowBackground.copyBounds();
                windowBackground.setBounds(0, 0, root.getWidth(), root.getHeight());
                windowBackground.draw(behind);
                windowBackground.setBounds(bounds);
            }
            capturing = true;
            try {
                root.draw(behind);
            } finally {
                capturing = false;
            }
            canvas.drawBitmap(small, null, new Rect(0, 0, getWidth(), getHeight()), paint);
            small.recycle();
        }
        super.draw(canvas);
    }
}
