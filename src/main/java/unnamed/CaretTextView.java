/*
 * Draws a caret, a selection highlight and drag handles over a TextView's text while composing is
 * set, and turns taps, drags, double taps and handle grabs into selection updates sent to the
 * listener cast to KeyboardContext. setComposingState stores the composing flag and clamped anchor
 * and caret offsets, then redraws, restarts the blink timer and marks a scroll to the caret, which
 * scrollCaretIntoView carries out once layout exists. getCharBounds is shared by drawing, handle
 * hit-testing and scrolling, and returns null while not composing, before layout or at zero width.
 * Gesture fields are cleared together by resetTouchState, which each gesture end, detach, hide or
 * editing switch-off goes through.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.icu.text.BreakIterator;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.tortano.keyboard.ime.TortaNoImeService;

import java.util.Locale;

public final class CaretTextView extends TextView {
    /**
     * When false, getCharBounds returns null, so no caret is drawn or scrolled to, and touches go
     * to plain TextView handling.
     */
    public boolean composing;
    public boolean editingEnabled;
    public float touchX;
    public float touchY;
    public ComposeSelectionListener selectionListener;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path selectionPath = new Path();
    /**
     * Posted on ACTION_DOWN with the long-press timeout and removed once the finger leaves the
     * touch slop or the gesture is reset.
     */
    public final ViewTask longPressRunnable = new ViewTask(this, 1);
    public final int touchSlop;
    public boolean moved;
    public boolean touchActive;
    /**
     * The caret bar is drawn when this is set, or during a selection or an active touch; every
     * state or visibility change sets it back to true.
     */
    public boolean caretVisible = true;
    /**
     * Zero means there is no first tap waiting, so the next tap cannot complete a double tap.
     */
    public long lastTapTime;
    public float lastTapY;
    public float lastTapX;
    public final DelayedTask blinkRunnable = new DelayedTask(0, this);
    public boolean dragging;
    public float downX;
    public float downY;
    public boolean scrollPending;
    /**
     * Both offsets are clamped to [0, length()] when set and differ only while a range is
     * selected.
     */
    public int composeCaretOffset;
    public int selectionAnchor;
    /**
     * 0 collapses the selection to the touched offset, 1 drags the anchor handle, 2 drags the
     * caret handle.
     */
    public int touchMode;

    public CaretTextView(TortaNoImeService context) {
        super(context);

        // Scaled slop in pixels; ACTION_MOVE uses it to tell a still tap from a movement.
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // The view does not take focus or the platform's own selection; the only caret shown is
        // the one onDraw paints.
        this.setFocusable(false);
        this.setFocusableInTouchMode(false);
        this.setTextIsSelectable(false);
        this.setMaxLines(Integer.MAX_VALUE);
    }

    /**
     * Returns a thin bar before offset pos: its width is the larger of 1px and 2dp, its height
     * spans the offset's line, and its left edge is clamped inside the padded content so a caret
     * at a line end stays visible. Example: density 2.75 gives width 5.5px; with view width 300
     * and right padding 10, a caret at x 298 is pulled back to 284.5.
     */
    public final RectF getCharBounds(int pos) {
        Layout layout = this.getLayout();
        if (!this.composing
                || layout == null
                || this.getWidth() == 0) {
            return null;
        }

        CharSequence text = layout.getText();
        // Out-of-range offsets fall on the first or last text position before the layout is
        // queried.
        pos = Math.max(0, Math.min(pos, text.length()));

        int line = layout.getLineForOffset(pos);
        float minWidth = Math.max(
                1.0F,
                2.0f * this.getResources().getDisplayMetrics().density
        );
        float caretLeft = (float) this.getTotalPaddingLeft() + layout.getPrimaryHorizontal(pos);
        float clampedLeft = Math.max(
                (float) this.getTotalPaddingLeft(),
                Math.min(
                        caretLeft,
                        (float) this.getWidth()
                                - (float) this.getTotalPaddingRight()
                                - minWidth
                )
        );

        float top = (float) this.getTotalPaddingTop() + layout.getLineTop(line);
        float bottom = (float) this.getTotalPaddingTop() + layout.getLineBottom(line);
        return new RectF(
                clampedLeft,
                top,
                clampedLeft + minWidth,
                bottom
        );
    }

    /**
     * Ends any gesture: clears movement flags and handle mode, cancels the pending long-press task
     * and lets the parent intercept touches again after a drag blocked it.
     */
    public final void resetTouchState() {
        this.moved = false;
        this.dragging = false;
        this.touchActive = false;
        this.touchMode = 0;
        this.removeCallbacks(this.longPressRunnable);
        if (this.getParent() != null) {
            this.getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    /**
     * Draws a dot of radius 3.5dp centred under the bar, lifted if needed to stay inside the view;
     * with density 2, bar bottom 100 and height 104 the centre goes to 97 instead of 107. Uses
     * whatever colour paint holds.
     */
    public final void drawCaretHandle(Canvas canvas, RectF r) {
        float radius = this.getResources().getDisplayMetrics().density * 3.5F;
        float cx = r.centerX();
        float cy = Math.min((float) this.getHeight() - radius, r.bottom + radius);
        canvas.drawCircle(cx, cy, radius, this.paint);
    }

    /**
     * Converts the touch point to a text offset and updates the selection by mode: mode 1 moves
     * the anchor and keeps the caret, mode 2 moves the caret and keeps the anchor, otherwise both
     * collapse onto the offset. A negative offset changes nothing.
     */
    public final void moveCaretTo(float x, float y) {
        int off = this.getOffsetForPosition(x, y);
        if (off < 0) {
            return;
        }
        ComposeSelectionListener listener = this.selectionListener;

        if (this.touchMode == 1) {
            ((KeyboardContext) listener).setComposeSelection(
                    off,
                    this.composeCaretOffset
            );
        } else if (this.touchMode == 2) {
            ((KeyboardContext) listener).setComposeSelection(
                    this.selectionAnchor,
                    off
            );
        } else {
            ((KeyboardContext) listener).setComposeSelection(off, off);
        }
    }

    /**
     * Removing the pending task first keeps at most one blink post queued; a new one is posted
     * only while composing, attached and shown.
     */
    public final void scheduleBlink() {
        this.removeCallbacks(this.blinkRunnable);
        if (this.composing
                && this.isAttachedToWindow()
                && this.isShown()) {
            this.postDelayed(this.blinkRunnable, 500L);
        }
    }

    /**
     * Asks ancestors to bring the caret rectangle on screen immediately and clears scrollPending
     * only after that request, so a call before layout leaves the scroll for onLayout.
     */
    public final void scrollCaretIntoView() {
        if (!this.scrollPending || !this.composing) {
            return;
        }

        RectF bounds = this.getComposeCaretBounds();
        if (bounds == null) {
            return;
        }

        Rect rect = new Rect();
        // Rounding outward to whole pixels keeps the requested rectangle covering the whole bar.
        bounds.roundOut(rect);
        this.requestRectangleOnScreen(rect, true);
        this.scrollPending = false;
    }

    /**
     * selEnd becomes the caret and selStart the anchor, both clamped; length 5 with (-2, 9) gives
     * anchor 0 and caret 5. An unchanged state returns early without redrawing or restarting the
     * blink timer. Leaving composing ends any gesture, and a scroll to the caret is marked only
     * while composing.
     */
    public final void setComposingState(boolean composing, int selStart, int selEnd) {
        int safeCaret = Math.max(0, Math.min(selEnd, this.length()));
        int safeAnchor = Math.max(0, Math.min(selStart, this.length()));
        if (this.composing == composing
                && this.composeCaretOffset == safeCaret
                && this.selectionAnchor == safeAnchor) {
            return;
        }

        this.composing = composing;
        this.selectionAnchor = safeAnchor;
        this.composeCaretOffset = safeCaret;
        if (!composing) {
            this.resetTouchState();
        }

        this.caretVisible = true;
        this.scrollPending = composing;
        this.scheduleBlink();
        this.invalidate();
        if (composing) {
            this.post(new ViewTask(this, 0));
        }
    }

    public RectF getComposeCaretBounds() {
        return this.getCharBounds(this.composeCaretOffset);
    }

    public int getComposeCaretOffset() {
        return this.composeCaretOffset;
    }

    public int getComposeSelectionAnchor() {
        return this.selectionAnchor;
    }

    /**
     * The blink task can only be posted once attached, so it is restarted here.
     */
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.scheduleBlink();
    }

    /**
     * Cancels pending long-press and blink tasks so none run against a detached view.
     */
    @Override
    public final void onDetachedFromWindow() {
        this.resetTouchState();
        this.removeCallbacks(this.blinkRunnable);
        super.onDetachedFromWindow();
    }

    /**
     * Paints in layers: the selection highlight under the text, the text itself, then the caret
     * bar; with editing enabled, a handle dot under the caret and, for a range, a second bar and
     * dot at the anchor.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        boolean hasCompositeSelection = this.composing && this.selectionAnchor != this.composeCaretOffset;
        if (hasCompositeSelection && this.getLayout() != null) {
            Path path = this.selectionPath;
            path.reset();
            this.getLayout().getSelectionPath(
                    Math.min(this.selectionAnchor, this.composeCaretOffset),
                    Math.max(this.selectionAnchor, this.composeCaretOffset),
                    path
            );
            // Text color at 25% alpha for the selection highlight.
            this.paint.setColor(this.getCurrentTextColor() & 16777215 | 1073741824);
            // The layout's selection path is in layout coordinates, so the canvas is shifted by
            // the total padding and restored afterwards.
            canvas.save();
            canvas.translate(
                    (float) this.getTotalPaddingLeft(),
                    (float) this.getTotalPaddingTop()
            );
            canvas.drawPath(path, this.paint);
            canvas.restore();
        }

        super.onDraw(canvas);
        // During a selection or a touch the caret stays drawn regardless of the blink flag.
        if (this.caretVisible || hasCompositeSelection || this.touchActive) {
            RectF caretBounds = this.getComposeCaretBounds();
            if (caretBounds != null) {
                this.paint.setColor(this.getCurrentTextColor());
                canvas.drawRect(caretBounds, this.paint);
                if (this.editingEnabled) {
                    this.drawCaretHandle(canvas, caretBounds);
                    if (hasCompositeSelection) {
                        RectF anchorBounds = this.getCharBounds(this.selectionAnchor);
                        if (anchorBounds != null) {
                            canvas.drawRect(anchorBounds, this.paint);
                            this.drawCaretHandle(canvas, anchorBounds);
                        }
                    }
                }
            }
        }
    }

    /**
     * A size change while composing can move the caret out of view, so a new scroll is marked; any
     * scroll still pending runs here now that layout exists.
     */
    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && this.composing) {
            this.scrollPending = true;
        }

        this.scrollCaretIntoView();
    }

    /**
     * Handles touches only while editing is enabled, composing and a listener is set, otherwise
     * defers to TextView. It claims the gesture on ACTION_DOWN; MOVE and UP without an active
     * touch return false.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        if (!this.editingEnabled || !this.composing || this.selectionListener == null) {
            return super.onTouchEvent(ev);
        }

        this.touchX = ev.getX();
        this.touchY = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.touchActive = true;
                this.moved = false;
                this.dragging = false;
                this.touchMode = 0;
                this.downX = this.touchX;
                this.downY = this.touchY;

                // Grab the nearer handle (1 = anchor, 2 = caret) if the touch is close enough.
                if (this.selectionAnchor != this.composeCaretOffset) {
                    RectF anchorBounds = this.getCharBounds(this.selectionAnchor);
                    float anchorDist = anchorBounds == null
                            ? Float.MAX_VALUE
                            : (float) Math.hypot(
                            this.downX - anchorBounds.centerX(),
                            this.downY - anchorBounds.bottom
                    );
                    RectF caretBounds = this.getCharBounds(this.composeCaretOffset);
                    float caretDist = caretBounds == null
                            ? Float.MAX_VALUE
                            : (float) Math.hypot(
                            this.touchX - caretBounds.centerX(),
                            this.touchY - caretBounds.bottom
                    );
                    // Handles are hit-tested at the bottom centre of each bar, where the dot sits;
                    // with density 3 a touch within 72px of the nearer one grabs it, and a tie
                    // goes to the caret handle.
                    float threshold = 24.0f * this.getResources().getDisplayMetrics().density;
                    if (Math.min(anchorDist, caretDist) <= threshold) {
                        this.touchMode = anchorDist < caretDist
                                ? 1
                                : 2;
                    }
                }

                // Once a handle is grabbed, the parent is kept from taking over the drag.
                if (this.touchMode != 0 && this.getParent() != null) {
                    this.getParent().requestDisallowInterceptTouchEvent(true);
                }

                this.postDelayed(
                        this.longPressRunnable,
                        ViewConfiguration.getLongPressTimeout()
                );
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!this.touchActive) {
                    return false;
                }

                float dx = Math.abs(this.touchX - this.downX);
                float dy = Math.abs(this.touchY - this.downY);
                // Leaving the slop square cancels the long press; a drag starts for a grabbed
                // handle or a mostly horizontal move. Example: slop 24, dx 30, dy 40 without a
                // handle marks moved but not dragging, so the caret stays put and the parent is
                // not blocked.
                if (dx > (float) this.touchSlop
                        || dy > (float) this.touchSlop) {
                    this.moved = true;
                    this.removeCallbacks(this.longPressRunnable);
                    if (this.touchMode != 0 || dx > dy) {
                        this.dragging = true;
                    }
                }

                if (this.dragging) {
                    if (this.getParent() != null) {
                        this.getParent().requestDisallowInterceptTouchEvent(true);
                    }

                    this.moveCaretTo(this.touchX, this.touchY);
                }

                return true;
            // Cancel or a second finger aborts the gesture and forgets the last tap so it cannot
            // pair into a double tap.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
                this.lastTapTime = 0L;
                this.resetTouchState();
                return true;
            case MotionEvent.ACTION_UP:
                if (!this.touchActive) {
                    return false;
                }

                // A drag finishes at the lift point, a still tap selects a word or places the
                // caret, and a touch that moved without dragging changes nothing.
                if (this.dragging) {
                    this.moveCaretTo(this.touchX, this.touchY);
                } else if (!this.moved) {
                    this.touchMode = 0;
                    super.performClick();
                    long now = ev.getEventTime();
                    float dist = (float) Math.hypot(
                            this.touchX - this.lastTapX,
                            this.touchY - this.lastTapY
                    );
                    // A second still tap counts only within the double-tap timeout and within 24dp
                    // of the first.
                    boolean isDoubleTap = this.lastTapTime > 0L
                            && now - this.lastTapTime <= ViewConfiguration.getDoubleTapTimeout()
                            && dist <= 24.0f * this.getResources().getDisplayMetrics().density;
                    if (isDoubleTap) {
                        // Select the word under the double tap.
                        int off = this.getOffsetForPosition(this.touchX, this.touchY);
                        String text = this.getText().toString();
                        if (!text.isEmpty() && off >= 0) {
                            // preceding(safe + 1) is the last boundary at or before safe and
                            // following(safe) the first after it, so the range is the word or gap
                            // holding safe; in "ab cd" a tap at 4 selects 3 to 5. An offset equal
                            // to the length is pulled back to the last character, and an end of -1
                            // falls back to the text length.
                            int safe = Math.min(off, text.length() - 1);
                            BreakIterator it = BreakIterator.getWordInstance(Locale.getDefault());
                            it.setText(text);
                            int start = it.preceding(safe + 1);
                            int end = it.following(safe);
                            ((KeyboardContext) this.selectionListener).setComposeSelection(
                                    Math.max(0, start),
                                    end == -1
                                            ? text.length()
                                            : end
                            );
                        }

                        // Cleared so a third tap starts a new pair instead of chaining.
                        this.lastTapTime = 0L;
                    } else {
                        this.moveCaretTo(this.touchX, this.touchY);
                        // A single tap stores its time and place as the first half of a possible
                        // double tap.
                        this.lastTapTime = now;
                        this.lastTapX = this.touchX;
                        this.lastTapY = this.touchY;
                    }
                }

                // Any movement breaks a pending double-tap pair.
                if (this.dragging || this.moved) {
                    this.lastTapTime = 0L;
                }

                this.resetTouchState();
                return true;
            default:
                return true;
        }
    }

    @Override
    public final void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        // Hiding the view ends the gesture, and the caret is shown again.
        if (!isVisible) {
            this.resetTouchState();
        }

        this.caretVisible = true;
        this.scheduleBlink();
    }

    /**
     * Reports the click as handled whatever TextView's own handling returns.
     */
    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Turning editing off mid-gesture ends that gesture, since handles are drawn only while
     * editing is enabled.
     */
    public void setEditingEnabled(boolean enabled) {
        this.editingEnabled = enabled;
        if (!enabled) {
            this.resetTouchState();
        }
    }

    /**
     * The listener is cast to KeyboardContext wherever a selection is set, so it has to be one.
     */
    public void setSelectionListener(ComposeSelectionListener listener) {
        this.selectionListener = listener;
    }
}
