/*
 * Shows an instruction image in a rounded frame, with numbered badges and outlined regions placed
 * over it at positions given as fractions of the view's size. The constructor adds children in a
 * fixed order: image, region outlines, marker badges, then region label badges. Later children
 * draw on top, so badges appear above outlines. onMeasure sizes the view from the available width
 * and the image's aspect ratio. onLayout turns each spec's fractions into pixels. markerViews
 * matches the markers array and regionViews and regionLabelViews match the regions array, index
 * for index, because each list is built by looping over its array.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortano.keyboard.app.InstructionsActivity;

import java.util.ArrayList;
import java.util.Iterator;

public final class InstructionsGuideView extends FrameLayout {
    public final InstructionsActivity activity;
    public final ImageView image;
    /**
     * Each region's left, top, right and bottom are multiplied by the view's width or height in
     * onLayout.
     */
    public final RegionSpec[] regions;
    /**
     * Outline views in the same order as regions; onLayout reads both lists by the same index.
     */
    public final ArrayList regionViews;
    public final ArrayList markerViews = new ArrayList();
    public final ArrayList regionLabelViews = new ArrayList();
    /**
     * Each marker's x and y are multiplied by the width and height to give the badge centre.
     */
    public final MarkerSpec[] markers;

    public InstructionsGuideView(InstructionsActivity activity, int imageResource, String description, MarkerSpec[] markers, RegionSpec[] regions) {
        super(activity);
        this.regionViews = new ArrayList();
        this.activity = activity;
        this.markers = markers;
        this.regions = regions;
        // With clipToOutline, children are clipped to the outline of this background, so the image
        // and badges follow its rounded corners.
        setBackground(activity.roundedDrawable(Color.WHITE, 14));
        setClipToOutline(true);
        setContentDescription(description);
        // Fractional x positions always count from the left, even in RTL locales.
        setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        this.image = new ImageView(activity);
        this.image.setImageResource(imageResource);
        this.image.setScaleType(ImageView.ScaleType.FIT_XY);
        // The container's content description speaks for the image.
        this.image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(this.image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Each outline has a transparent fill and a 2dp accent stroke, and is added without fixed
        // LayoutParams because onLayout sets its bounds directly. It is hidden from accessibility
        // because its label badge carries the number.
        for (RegionSpec regionSpec : regions) {
            View view = new View(activity);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(Color.TRANSPARENT);
            gradientDrawable.setCornerRadius(activity.dp(8));
            gradientDrawable.setStroke(activity.dp(2), InstructionsActivity.ACCENT_COLOR);
            view.setBackground(gradientDrawable);
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            this.regionViews.add(view);
            addView(view);
        }
        // Each marker badge is a fixed 22dp circle showing the marker number, with a spoken
        // description built from the "guide.number" string.
        for (MarkerSpec markerSpec : markers) {
            TextView markerView = activity.makeTextView(11, Color.WHITE, String.valueOf(markerSpec.number));
            markerView.setTypeface(null, Typeface.BOLD);
            markerView.setGravity(Gravity.CENTER);
            markerView.setBackground(activity.circleDrawable());
            markerView.setElevation(activity.dp(3));
            markerView.setContentDescription(this.activity.strings.getText("guide.number", Integer.valueOf(markerSpec.number)));
            this.markerViews.add(markerView);
            addView(markerView, new FrameLayout.LayoutParams(activity.dp(22), activity.dp(22)));
        }
        // Region labels are added last, so they draw above the outlines they label.
        for (RegionSpec regionSpec : regions) {
            TextView regionLabel = activity.makeTextView(11, Color.WHITE, String.valueOf(regionSpec.number));
            regionLabel.setTypeface(null, Typeface.BOLD);
            regionLabel.setGravity(Gravity.CENTER);
            regionLabel.setBackground(activity.circleDrawable());
            regionLabel.setElevation(activity.dp(3));
            regionLabel.setContentDescription(this.activity.strings.getText("guide.number", Integer.valueOf(regionSpec.number)));
            this.regionLabelViews.add(regionLabel);
            addView(regionLabel, new FrameLayout.LayoutParams(activity.dp(22), activity.dp(22)));
        }
    }

    @Override // android.view.View
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The image fills the whole view, and the overlays are placed on top of it in pixels.
        int width = right - left;
        int height = bottom - top;
        this.image.layout(0, 0, width, height);
        int badgeSize = this.activity.dp(22);
        int halfBadge = badgeSize / 2;
        for (int markerIndex = 0; markerIndex < this.markerViews.size(); markerIndex++) {
            MarkerSpec markerSpec = this.markers[markerIndex];
            // The fraction gives the badge centre, so half a badge is subtracted. For example,
            // with a width of 400 and a 44px badge, x = 0.5 gives 200 - 22 = 178, and x = 1.0
            // gives 378, which is clamped to 400 - 44 = 356 so the badge stays inside the view.
            int badgeX = Math.round(markerSpec.x * width) - halfBadge;
            int badgeY = Math.round(markerSpec.y * height) - halfBadge;
            int clampedX = Math.max(0, Math.min(width - badgeSize, badgeX));
            int clampedY = Math.max(0, Math.min(height - badgeSize, badgeY));
            ((TextView) this.markerViews.get(markerIndex)).layout(clampedX, clampedY, clampedX + badgeSize, clampedY + badgeSize);
        }
        for (int regionIndex = 0; regionIndex < this.regionViews.size(); regionIndex++) {
            RegionSpec regionSpec = this.regions[regionIndex];
            // Region bounds are not clamped, so a fraction outside 0 to 1 puts the outline partly
            // outside the view.
            int regionLeft = Math.round(regionSpec.left * width);
            int regionTop = Math.round(regionSpec.top * height);
            int regionRight = Math.round(regionSpec.right * width);
            int regionBottom = Math.round(regionSpec.bottom * height);
            ((View) this.regionViews.get(regionIndex)).layout(regionLeft, regionTop, regionRight, regionBottom);
            // The label sits on the region's left edge and straddles its top edge. For example, a
            // region top of 10 with a half badge of 22 gives -12, which is clamped to 0.
            int labelX = Math.max(0, Math.min(width - badgeSize, regionLeft));
            int labelY = Math.max(0, Math.min(height - badgeSize, regionTop - halfBadge));
            ((TextView) this.regionLabelViews.get(regionIndex)).layout(labelX, labelY, badgeSize + labelX, badgeSize + labelY);
        }
    }

    @Override // android.view.View
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int imageWidth;
        int imageHeight;
        Drawable drawable = this.image.getDrawable();
        // A missing drawable counts as 1x1, and a drawable with no intrinsic size reports -1,
        // which Math.max raises to 1. The ratio below therefore never divides by zero or goes
        // negative.
        if (drawable == null) {
            imageWidth = 1;
        } else {
            imageWidth = Math.max(1, drawable.getIntrinsicWidth());
        }
        if (drawable == null) {
            imageHeight = 1;
        } else {
            imageHeight = Math.max(1, drawable.getIntrinsicHeight());
        }
        // For both EXACTLY and AT_MOST the full spec width is taken, so the view fills the width
        // it is offered.
        int size = View.MeasureSpec.getSize(widthMeasureSpec);
        // With no width limit, the drawable's own width is used.
        if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
            size = imageWidth;
        }
        // Height follows the image aspect ratio. For example, a 400x300 drawable at 800px width
        // asks for 600px, and resolveSize may cap that. The image is then measured EXACTLY,
        // so FIT_XY stretches it if the height was capped.
        int height = View.resolveSize(Math.round(((float) imageHeight / imageWidth) * size), heightMeasureSpec);
        setMeasuredDimension(size, height);
        this.image.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // Badges are measured at exactly 22dp, the same size onLayout gives them.
        int badgeSpec = View.MeasureSpec.makeMeasureSpec(this.activity.dp(22), View.MeasureSpec.EXACTLY);
        Iterator markerIterator = this.markerViews.iterator();
        while (markerIterator.hasNext()) {
            ((TextView) markerIterator.next()).measure(badgeSpec, badgeSpec);
        }
        // Outlines are measured at the full view size, but onLayout gives them their region bounds
        // directly.
        Iterator regionIterator = this.regionViews.iterator();
        while (regionIterator.hasNext()) {
            ((View) regionIterator.next()).measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        }
        Iterator labelIterator = this.regionLabelViews.iterator();
        while (labelIterator.hasNext()) {
            ((TextView) labelIterator.next()).measure(badgeSpec, badgeSpec);
        }
    }
}
