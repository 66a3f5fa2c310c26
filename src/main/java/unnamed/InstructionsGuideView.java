package unnamed;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortano.keyboard.app.InstructionsActivity;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * An image with numbered markers and outlined regions over it. Spec coordinates are fractions of
 * the view size. Layout pairs markers[i] with markerViews[i], and regions[i] with regionViews[i]
 * and regionLabelViews[i], so arrays and lists must stay in the same order.
 */
public final class InstructionsGuideView extends FrameLayout {
    public final InstructionsActivity activity;
    public final ImageView image;
    public final RegionSpec[] regions;
    public final ArrayList regionViews;
    public final ArrayList markerViews = new ArrayList();
    public final ArrayList regionLabelViews = new ArrayList();
    public final MarkerSpec[] markers;

    public InstructionsGuideView(InstructionsActivity instructionsActivity, int i, String str, MarkerSpec[] markerSpecArr, RegionSpec[] regionSpecArr) {
        super(instructionsActivity);
        this.regionViews = new ArrayList();
        this.activity = instructionsActivity;
        this.markers = markerSpecArr;
        this.regions = regionSpecArr;
        setBackground(instructionsActivity.roundedDrawable(-1, 14));
        // Children are clipped to the rounded background outline, including region outlines that
        // reach past the edges.
        setClipToOutline(true);
        setContentDescription(str);
        // 0 is LAYOUT_DIRECTION_LTR. Fractional x positions always count from the left, even in
        // RTL locales.
        setLayoutDirection(0);
        this.image = new ImageView(instructionsActivity);
        this.image.setImageResource(i);
        this.image.setScaleType(ImageView.ScaleType.FIT_XY);
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO. The container's content description speaks for the
        // image.
        this.image.setImportantForAccessibility(2);
        addView(this.image, new FrameLayout.LayoutParams(-1, -1));
        for (RegionSpec regionSpec : regionSpecArr) {
            View view = new View(instructionsActivity);
            GradientDrawable gradientDrawable = new GradientDrawable();
            // A transparent fill, so only the accent stroke is visible.
            gradientDrawable.setColor(0);
            gradientDrawable.setCornerRadius(instructionsActivity.dp(8));
            gradientDrawable.setStroke(instructionsActivity.dp(2), InstructionsActivity.ACCENT_COLOR);
            view.setBackground(gradientDrawable);
            view.setImportantForAccessibility(2);
            this.regionViews.add(view);
            addView(view);
        }
        // Markers are added after the regions, so they draw above the outlines; elevation raises
        // them further.
        for (MarkerSpec markerSpec : markerSpecArr) {
            TextView textViewMakeTextView = instructionsActivity.makeTextView(11, -1, String.valueOf(markerSpec.number));
            textViewMakeTextView.setTypeface(null, 1);
            textViewMakeTextView.setGravity(17);
            textViewMakeTextView.setBackground(instructionsActivity.circleDrawable());
            textViewMakeTextView.setElevation(instructionsActivity.dp(3));
            textViewMakeTextView.setContentDescription(this.activity.strings.getText("guide.number", Integer.valueOf(markerSpec.number)));
            this.markerViews.add(textViewMakeTextView);
            addView(textViewMakeTextView, new FrameLayout.LayoutParams(instructionsActivity.dp(22), instructionsActivity.dp(22)));
        }
        // Region labels are added last so they sit above their own outlines.
        for (RegionSpec regionSpec2 : regionSpecArr) {
            TextView textViewMakeTextView2 = instructionsActivity.makeTextView(11, -1, String.valueOf(regionSpec2.number));
            textViewMakeTextView2.setTypeface(null, 1);
            textViewMakeTextView2.setGravity(17);
            textViewMakeTextView2.setBackground(instructionsActivity.circleDrawable());
            textViewMakeTextView2.setElevation(instructionsActivity.dp(3));
            textViewMakeTextView2.setContentDescription(this.activity.strings.getText("guide.number", Integer.valueOf(regionSpec2.number)));
            this.regionLabelViews.add(textViewMakeTextView2);
            addView(textViewMakeTextView2, new FrameLayout.LayoutParams(instructionsActivity.dp(22), instructionsActivity.dp(22)));
        }
    }

    @Override // android.view.View
    public final void onLayout(boolean z, int i, int i2, int i3, int i4) {
        int i5 = i3 - i;
        int i6 = i4 - i2;
        this.image.layout(0, 0, i5, i6);
        int iDp = this.activity.dp(22);
        // Badges are centred on their point. For example, a 22dp badge at 3x density is 66px. With
        // a marker at x=0.5 in a 600px-wide view, the badge starts at 300-33=267.
        int i8 = iDp / 2;
        for (int i9 = 0; i9 < this.markerViews.size(); i9++) {
            MarkerSpec markerSpec = this.markers[i9];
            int iRound = Math.round(markerSpec.x * i5) - i8;
            int iRound2 = Math.round(markerSpec.y * i6) - i8;
            // Clamps so the whole badge stays inside the view. If the view is narrower than a
            // badge, min goes negative and max pins the badge at 0.
            int iMax = Math.max(0, Math.min(i5 - iDp, iRound));
            int iMax2 = Math.max(0, Math.min(i6 - iDp, iRound2));
            ((TextView) this.markerViews.get(i9)).layout(iMax, iMax2, iMax + iDp, iMax2 + iDp);
        }
        for (int i10 = 0; i10 < this.regionViews.size(); i10++) {
            RegionSpec regionSpec = this.regions[i10];
            // Region outlines are not clamped. Fractions outside 0..1 extend past the view and are
            // cut by the outline clip.
            int iRound3 = Math.round(regionSpec.left * i5);
            int iRound4 = Math.round(regionSpec.top * i6);
            int iRound5 = Math.round(regionSpec.right * i5);
            int iRound6 = Math.round(regionSpec.bottom * i6);
            ((View) this.regionViews.get(i10)).layout(iRound3, iRound4, iRound5, iRound6);
            int iMax3 = Math.max(0, Math.min(i5 - iDp, iRound3));
            // The label sits at the region's top-left corner, raised by half a badge so it
            // straddles the top edge. It is then clamped like the markers.
            int iMax4 = Math.max(0, Math.min(i6 - iDp, iRound4 - i8));
            ((TextView) this.regionLabelViews.get(i10)).layout(iMax3, iMax4, iDp + iMax3, iDp + iMax4);
        }
    }

    @Override // android.view.View
    public final void onMeasure(int i, int i2) {
        int iMax;
        int iMax2;
        Drawable drawable = this.image.getDrawable();
        // A missing drawable, or one with no intrinsic size (-1), counts as 1. This keeps the
        // aspect-ratio division from dividing by zero.
        if (drawable == null) {
            iMax = 1;
        } else {
            iMax = Math.max(1, drawable.getIntrinsicWidth());
        }
        if (drawable == null) {
            iMax2 = 1;
        } else {
            iMax2 = Math.max(1, drawable.getIntrinsicHeight());
        }
        int size = View.MeasureSpec.getSize(i);
        // 0 is UNSPECIFIED. With no width limit, the drawable's own width is used.
        if (View.MeasureSpec.getMode(i) == 0) {
            size = iMax;
        }
        // Height follows the image aspect ratio. For example, a 400x300 drawable at 800px width
        // asks for 600px, and resolveSize may cap that. The image is then measured EXACTLY
        // (1073741824), so FIT_XY stretches it if the height was capped.
        int iResolveSize = View.resolveSize(Math.round(((float) iMax2 / iMax) * size), i2);
        setMeasuredDimension(size, iResolveSize);
        this.image.measure(View.MeasureSpec.makeMeasureSpec(size, 1073741824), View.MeasureSpec.makeMeasureSpec(iResolveSize, 1073741824));
        int iMakeMeasureSpec = View.MeasureSpec.makeMeasureSpec(this.activity.dp(22), 1073741824);
        Iterator it = this.markerViews.iterator();
        while (it.hasNext()) {
            ((TextView) it.next()).measure(iMakeMeasureSpec, iMakeMeasureSpec);
        }
        Iterator it2 = this.regionViews.iterator();
        while (it2.hasNext()) {
            ((View) it2.next()).measure(View.MeasureSpec.makeMeasureSpec(size, 1073741824), View.MeasureSpec.makeMeasureSpec(iResolveSize, 1073741824));
        }
        Iterator it3 = this.regionLabelViews.iterator();
        while (it3.hasNext()) {
            ((TextView) it3.next()).measure(iMakeMeasureSpec, iMakeMeasureSpec);
        }
    }
}
