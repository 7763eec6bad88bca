/*
 * Tests the app's own view and Glide pieces outside any station screen. Glide's configured decode
 * format is read by reflection from Glide's private decodeFormat field. The three scrim layouts
 * are measured, laid out, given insets and drawn, and the private scrim drawable is read by
 * reflection to check where the last strip went. ScrollingTextView and DetachingRecyclerView are
 * each attached to a plain Activity and checked after focus loss and after detaching.
 */
package net.mivorio.dev260045.app406940;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StandaloneViewsTest {

    @Test
    public void glideFindsTheConfigurationInTheManifestAndDecodesArgb8888() throws Exception {
        // Glide.get builds the shared instance from the configuration it finds, so the private
        // field shows the format that configuration chose.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertSame(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }

    @Test
    public void scrimLayoutsDrawTheScrimOverTheirInsets() {
        Context context = RuntimeEnvironment.getApplication();
        // Only the scrim colour is set; the layouts must accept it from XML attributes as they
        // would from a layout file.
        android.util.AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ff0000").build();
        ViewGroup[] layouts = {new ScrimInsetsFrameLayout(context, attrs),
                new ScrimInsetsLinearLayout(context, attrs), new ScrimInsetsRelativeLayout(context, attrs)};
        for (ViewGroup layout : layouts) {
            // Before any insets arrive there is nothing to draw, so the layouts skip drawing.
            assertTrue(layout.willNotDraw());
            layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 80);
            // A true return shows the layout took the insets; the Rect holds left 5, top 10, right
            // 15 and bottom 20.
            assertTrue(fitSystemWindows(layout, new Rect(5, 10, 15, 20)));
            // Receiving insets turns drawing on so the scrim strips get painted.
            assertFalse(layout.willNotDraw());
            // Drawing into a bitmap the layout's own size lets the strips be computed against 100
            // by 80.
            layout.draw(new Canvas(Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888)));
            // The last strip drawn is the right-hand inset, between the top and bottom ones.
            assertEquals(new Rect(85, 10, 100, 60), scrimOf(layout).getBounds());
        }
    }

    /**
     * Each layout class is cast to its own type to reach its fitSystemWindows, so every class is
     * tested through its own code.
     */
    private static boolean fitSystemWindows(ViewGroup layout, Rect insets) {
        if (layout instanceof ScrimInsetsFrameLayout) return ((ScrimInsetsFrameLayout) layout).fitSystemWindows(insets);
        if (layout instanceof ScrimInsetsLinearLayout) return ((ScrimInsetsLinearLayout) layout).fitSystemWindows(insets);
        return ((ScrimInsetsRelativeLayout) layout).fitSystemWindows(insets);
    }

    private static android.graphics.drawable.Drawable scrimOf(ViewGroup layout) {
        try {
            // The field is looked up on each layout's own class, so each class must declare a
            // field named scrim.
            Field scrim = layout.getClass().getDeclaredField("scrim");
            scrim.setAccessible(true);
            return (android.graphics.drawable.Drawable) scrim.get(layout);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test rather than being skipped.
            throw new AssertionError(e);
        }
    }

    @Test
    public void scrollingTextViewKeepsItsFocusedStateWhenFocusIsLost() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ScrollingTextView text = new ScrollingTextView(activity);
        // Single line with marquee ellipsizing is the state in which the view is used.
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        activity.setContentView(text);
        // Losing window focus and then clearing focus are the two ways a view normally stops being
        // focused.
        text.onWindowFocusChanged(false);
        text.clearFocus();
        // The custom view still reports focus, which is what keeps its text moving.
        assertTrue(text.isFocused());
        // A plain TextView in the same activity is not focused, so the true above comes from the
        // custom view and not from the test setup.
        assertFalse(new TextView(activity).isFocused());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The view is placed inside a FrameLayout so that it can be removed from a parent later.
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(recycler);
        activity.setContentView(root);
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            // One item is enough to give the view a real adapter to drop.
            @Override public int getItemCount() { return 1; }
        });
        // Removing the view from its attached parent detaches it from the window.
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }
}
