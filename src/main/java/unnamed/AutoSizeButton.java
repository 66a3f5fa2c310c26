/*
 * Fits a button's one-line label to its space in two passes. Before the normal measure it predicts
 * a text size from a one-line layout at typingGlyphMaximumPx. After it, the laid-out text is
 * shrunk up to three more times if it still overflows. A maximum of zero or less skips both
 * passes.
 */
package unnamed;

import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.Button;

import com.tortano.keyboard.ime.TortaNoImeService;

/**
 * Button that shrinks its text so that the single-line label fits inside the
 * available space, starting from {@link #typingGlyphMaximumPx}.
 */
public final class AutoSizeButton extends Button {
	/**
	 * Upper bound in pixels for the label size; the scale is capped at 1, so the text never grows
	 * past it.
	 */
	public float typingGlyphMaximumPx;
	/**
	 * Scratch paint, so test sizes never touch the button's own paint.
	 */
	public final TextPaint measurePaint = new TextPaint();

	public AutoSizeButton(TortaNoImeService context) {
		super(context);
	}

	public float getTypingGlyphMaximumPx() {
		return typingGlyphMaximumPx;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An unspecified width gives no bound to fit against, so the predicting pass is skipped.
		if (typingGlyphMaximumPx > 0f && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			float availableWidth = MeasureSpec.getSize(widthMeasureSpec) - getTotalPaddingLeft()
					- getTotalPaddingRight();
			float availableHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
					? Float.MAX_VALUE
					: MeasureSpec.getSize(heightMeasureSpec) - getTotalPaddingTop() - getTotalPaddingBottom();
			if (availableWidth > 0f && availableHeight > 0f) {
				CharSequence value = getText();
				if (getTransformationMethod() != null) {
					value = getTransformationMethod().getTransformation(value, this);
				}
				if (value != null && value.length() > 0) {
					float measuredTextWidth;
					float measuredTextHeight;
					TextPaint paint = getPaint();
					measurePaint.set(paint);
					measurePaint.setTextSize(typingGlyphMaximumPx);
					measuredTextWidth = measurePaint.measureText(value.toString());
					// Layout width is the rounded-up text width plus one pixel, at least 1, so the
					// text stays on one line.
					int textWidth = Math.max(1, (int) Math.ceil(measuredTextWidth) + 1);
					StaticLayout.Builder builder = StaticLayout.Builder
							.obtain(value, 0, value.length(), measurePaint, textWidth)
							.setAlignment(Layout.Alignment.ALIGN_NORMAL)
							.setIncludePad(getIncludeFontPadding())
							.setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
							.setMaxLines(1);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
						BuilderCompat.applyLineSpacingFallbacks(builder);
					}
					measuredTextHeight = builder.build().getHeight();
					// Scale is the tighter ratio, capped at 1. Text 200 px wide in 100 px of room,
					// with height to spare, gives 0.5, so a 40 px maximum becomes floor(20) = 20
					// px.
					float scale = Math.min(1f, Math.min(availableWidth / Math.max(1f, measuredTextWidth),
							availableHeight / Math.max(1f, measuredTextHeight)));
					float targetTextSize = Math.max(1f, (float) Math.floor(typingGlyphMaximumPx * scale));
					if (Math.abs(getTextSize() - targetTextSize) > 0.1f) {
						setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
					}
				}
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Each step shrinks by the overflow of the real layout and remeasures. It stops after
		// three steps, once the text fits, or when the new size would not be smaller.
		for (int index = 0; typingGlyphMaximumPx > 0f && index < 3 && getLayout() != null; index++) {
			float width = getMeasuredWidth() - getTotalPaddingLeft() - getTotalPaddingRight();
			float height = getMeasuredHeight() - getTotalPaddingTop() - getTotalPaddingBottom();
			Layout layout = getLayout();
			float textWidth = layout.getLineWidth(0);
			if (width <= 0f || height <= 0f || (textWidth <= width && layout.getHeight() <= height))
				break;
			float scale = Math.min(width / Math.max(1f, textWidth), height / Math.max(1f, layout.getHeight()));
			float targetTextSize = Math.max(1f, (float) Math.floor(getTextSize() * scale));
			if (targetTextSize >= getTextSize() || Math.abs(getTextSize() - targetTextSize) <= 0.1f)
				break;
			setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
