/*
 * Scores and positions a candidate size against a target area, with behaviour set by mode: 0 fits,
 * 1 fills, and any other value compares sizes directly. score returns 0 when the candidate has a
 * zero or negative side. Otherwise it multiplies a shape or size term by a penalty for upscaling.
 * bounds returns where the scaled content lands: centred on the target for modes 0 and 1, and the
 * target rectangle itself otherwise.
 */
package unnamed;

import android.graphics.Rect;

public final class ScaleStrategy extends RectScorer {
    public final int mode;

    public ScaleStrategy(int mode) {
        this.mode = mode;
    }

    @Override
    public final float score(Dimension viewSize, Dimension context) {
        float score = 0.0f;
        switch (this.mode) {
            case 0: {
                if (viewSize.width > 0 && viewSize.height > 0) {
                    Dimension scaledToFit = viewSize.scaleToFit(context);
                    float scaledWidth = scaledToFit.width * 1.0f;
                    float scale = scaledWidth / viewSize.width;
                    // Upscaling is penalised, while downscaling keeps its plain ratio. A scale of
                    // 2 becomes (1/2)^1.1, about 0.47.
                    if (scale > 1.0f) {
                        scale = (float) Math.pow(1.0f / scale, 1.10d);
                    }
                    // Sums the scaled-to-target ratios of both axes. A 100×50 result in a 100×100
                    // target gives 0.5 + 1 = 1.5, so the score is 1/2.25 ≈ 0.44 times scale. An
                    // exact fit gives 2, so 0.25 times scale.
                    float cropRatio = (scaledToFit.height * 1.0f) / context.height + scaledWidth / context.width;
                    score = 1.0f / cropRatio / cropRatio * scale;
                }
                return score;
            }
            case 1: {
                if (viewSize.width > 0 && viewSize.height > 0) {
                    Dimension scaledToFill = viewSize.scaleToFill(context);
                    float scaledWidth = scaledToFill.width;
                    float scale = (scaledWidth * 1.0f) / viewSize.width;
                    if (scale > 1.0f) {
                        scale = (float) Math.pow(1.0f / scale, 1.10d);
                    }
                    // Multiplies the target-to-scaled ratios of both axes and cubes the result. A
                    // 200×100 fill of a 100×100 target gives 1 × 0.5 = 0.5, so the score is
                    // 1/0.125 = 8 times scale.
                    float fillRatio = (context.height * 1.0f) / scaledToFill.height * ((context.width * 1.0f) / scaledWidth);
                    score = 1.0f / fillRatio / fillRatio / fillRatio * scale;
                }
                return score;
            }
            default: {
                if (viewSize.width > 0 && viewSize.height > 0) {
                    float widthRatio = (viewSize.width * 1.0f) / context.width;
                    float heightRatio = (viewSize.height * 1.0f) / context.height;
                    // Each ratio is folded to be at least 1, so too small and too large count
                    // alike. A width of 50 against 100 gives 0.5, which is folded to 2.
                    float sizeScore = 1.0f / (widthRatio < 1.0f ? 1.0f / widthRatio : widthRatio)
                            / (heightRatio < 1.0f ? 1.0f / heightRatio : heightRatio);
                    // The mismatch in aspect ratio is folded the same way and cubed. A 2:1
                    // candidate for a 1:1 target scores 1/8 times sizeScore.
                    float aspectRatio = ((viewSize.width * 1.0f) / viewSize.height) / ((context.width * 1.0f) / context.height);
                    if (aspectRatio < 1.0f) {
                        aspectRatio = 1.0f / aspectRatio;
                    }
                    score = 1.0f / aspectRatio / aspectRatio / aspectRatio * sizeScore;
                }
                return score;
            }
        }
    }

    @Override
    public final Rect bounds(Dimension viewSize, Dimension context) {
        switch (this.mode) {
            case 0:
                Dimension scaledToFit = viewSize.scaleToFit(context);
                // The offset is half the overflow, using integer division. A scaled width of 120
                // in 100 gives an offset of 10, so the rectangle spans −10 to 110. A width of 80
                // gives −10, so the content is inset from 10 to 90.
                int fitOffsetX = (scaledToFit.width - context.width) / 2;
                int fitOffsetY = (scaledToFit.height - context.height) / 2;
                return new Rect(-fitOffsetX, -fitOffsetY, scaledToFit.width - fitOffsetX, scaledToFit.height - fitOffsetY);
            case 1:
                Dimension scaledToFill = viewSize.scaleToFill(context);
                int fillOffsetX = (scaledToFill.width - context.width) / 2;
                int fillOffsetY = (scaledToFill.height - context.height) / 2;
                return new Rect(-fillOffsetX, -fillOffsetY, scaledToFill.width - fillOffsetX, scaledToFill.height - fillOffsetY);
            default:
                // viewSize is ignored here, and the content is stretched to the full target
                // rectangle.
                return new Rect(0, 0, context.width, context.height);
        }
    }
}
