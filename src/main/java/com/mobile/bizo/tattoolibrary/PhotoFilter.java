/*
 * Defines a fixed set of named color filters, each holding one Android ColorMatrix plus a string
 * resource id and a drawable id. A ColorMatrix has 4 rows of 5 values applied to each pixel, for
 * example R' = m0*R + m1*G + m2*B + m3*A + m4, with results clamped to 0..255. Some constants
 * spell their matrix out directly. The rest chain brightness, contrast, hue, saturation and sepia
 * steps through FilterBuilder, which composes the static helper matrices into a single matrix that
 * is built once when the enum loads.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.ColorMatrix;

public enum PhotoFilter {
    /**
     * The no-argument ColorMatrix is the identity, so NONE leaves every pixel unchanged.
     */
    NONE(new ColorMatrix(), AppResources.StringRes.effect_filter_none, AppResources.DrawableIds.filter_no_filter),

    /**
     * All three color rows hold the same weights, so R, G and B come out equal, giving gray. The
     * weights sum to 1.0, so white 255,255,255 stays 255.
     */
    GRAYSCALE(new ColorMatrix(new float[]{
            0.213f, 0.715f, 0.072f, 0, 0,
            0.213f, 0.715f, 0.072f, 0, 0,
            0.213f, 0.715f, 0.072f, 0, 0,
            0, 0, 0, 1, 0}), AppResources.StringRes.effect_filter_grayscale, AppResources.DrawableIds.filter_grayscale),

    SEPIA(new ColorMatrix(new float[]{
            0.393f, 0.769f, 0.189f, 0, 0,
            0.349f, 0.686f, 0.168f, 0, 0,
            0.272f, 0.534f, 0.131f, 0, 0,
            0, 0, 0, 1, 0}), AppResources.StringRes.effect_filter_sepia, AppResources.DrawableIds.filter_sepia),

    /**
     * The fourth column multiplies alpha, so each color becomes A minus the channel; for an opaque
     * pixel (A = 255), red 55 turns into 200.
     */
    INVERT(new ColorMatrix(new float[]{
            -1, 0, 0, 1, 0,
            0, -1, 0, 1, 0,
            0, 0, -1, 1, 0,
            0, 0, 0, 1, 0}), AppResources.StringRes.effect_filter_invert, AppResources.DrawableIds.filter_invert),

    /**
     * Each channel becomes 1.5 × (R+G+B) − 255 and is then clamped: a channel sum of 170 or less
     * gives 0 and 340 or more gives 255. Mid-gray 128,128,128 gives 321, which clamps to 255.
     */
    BLACK_WHITE(new ColorMatrix(new float[]{
            1.5f, 1.5f, 1.5f, 0, -255,
            1.5f, 1.5f, 1.5f, 0, -255,
            1.5f, 1.5f, 1.5f, 0, -255,
            0, 0, 0, 1, 0}), AppResources.StringRes.effect_filter_bw, AppResources.DrawableIds.filter_black_white),

    /**
     * Besides mixing the channels, the last column shifts red by −7.5, green by +12.5 and blue by
     * −5 before clamping.
     */
    POLAROID(new ColorMatrix(new float[]{
            1.438f, -0.122f, -0.016f, 0, -7.5f,
            -0.062f, 1.378f, -0.016f, 0, 12.5f,
            -0.062f, -0.122f, 1.483f, 0, -5,
            0, 0, 0, 1, 0}), AppResources.StringRes.effect_filter_polaroid, AppResources.DrawableIds.filter_polaroid),

    /**
     * Built by a helper because it composes two matrices; see buildXrayMatrix.
     */
    XRAY(buildXrayMatrix(), AppResources.StringRes.effect_filter_xray, AppResources.DrawableIds.filter_xray),

    /**
     * Builder steps act on the pixel left to right, so here sepia runs first and contrast last.
     * Reordering the calls changes the colors because these matrices do not in general commute.
     */
    _1977(new FilterBuilder().sepia(0.5f).hue(330).saturation(1.2f).contrast(0.8f).build(), AppResources.StringRes.effect_filter_1977, AppResources.DrawableIds.filter__1977),

    AMARO(new FilterBuilder().hue(350).contrast(0.9f).brightness(1.1f).saturation(1.5f).build(), AppResources.StringRes.effect_filter_amaro, AppResources.DrawableIds.filter_amaro),

    BRANNAN(new FilterBuilder().sepia(0.5f).contrast(1.4f).build(), AppResources.StringRes.effect_filter_brannan, AppResources.DrawableIds.filter_brannan),

    EARLYBIRD(new FilterBuilder().sepia(0.4f).saturation(1.6f).contrast(1.1f).brightness(0.9f).hue(350).build(), AppResources.StringRes.effect_filter_earlybird, AppResources.DrawableIds.filter_earlybird),

    HEFE(new FilterBuilder().contrast(1.3f).sepia(0.3f).saturation(1.3f).hue(350).brightness(0.95f).build(), AppResources.StringRes.effect_filter_hefe, AppResources.DrawableIds.filter_hefe),

    HUDSON(new FilterBuilder().contrast(1.2f).brightness(0.9f).hue(350).build(), AppResources.StringRes.effect_filter_hudson, AppResources.DrawableIds.filter_hudson),

    /**
     * saturation(0) removes all color first, so the later brightness and contrast steps work on a
     * gray image.
     */
    INKWELL(new FilterBuilder().saturation(0).brightness(1.2f).contrast(1.05f).build(), AppResources.StringRes.effect_filter_inkwell, AppResources.DrawableIds.filter_inkwell),

    /**
     * contrast(1) has scale 1 and translate 0, so that step leaves colors unchanged.
     */
    KELVIN(new FilterBuilder().sepia(0.4f).saturation(2.4f).brightness(1.3f).contrast(1).build(), AppResources.StringRes.effect_filter_kelvin, AppResources.DrawableIds.filter_kelvin),

    LOFI(new FilterBuilder().contrast(1.4f).brightness(0.9f).sepia(0.05f).build(), AppResources.StringRes.effect_filter_lofi, AppResources.DrawableIds.filter_lofi),

    MAYFAIR(new FilterBuilder().saturation(1.4f).contrast(1.1f).build(), AppResources.StringRes.effect_filter_mayfair, AppResources.DrawableIds.filter_mayfair),

    NASHVILLE(new FilterBuilder().sepia(0.4f).saturation(1.5f).contrast(0.9f).brightness(1.1f).hue(345).build(), AppResources.StringRes.effect_filter_nashville, AppResources.DrawableIds.filter_nashville),

    RISE(new FilterBuilder().saturation(1.4f).sepia(0.25f).hue(345).contrast(0.8f).brightness(1.1f).build(), AppResources.StringRes.effect_filter_rise, AppResources.DrawableIds.filter_rise),

    SIERRA(new FilterBuilder().contrast(0.8f).saturation(1.2f).sepia(0.15f).build(), AppResources.StringRes.effect_filter_sierra, AppResources.DrawableIds.filter_sierra),

    SUTRO(new FilterBuilder().brightness(0.75f).contrast(1.3f).sepia(0.5f).hue(335).build(), AppResources.StringRes.effect_filter_sutro, AppResources.DrawableIds.filter_sutro),

    TOASTER(new FilterBuilder().sepia(0.4f).saturation(2.5f).hue(330).contrast(0.67f).build(), AppResources.StringRes.effect_filter_toaster, AppResources.DrawableIds.filter_toaster),

    VALENCIA(new FilterBuilder().sepia(0.15f).saturation(1.5f).contrast(0.9f).build(), AppResources.StringRes.effect_filter_valencia, AppResources.DrawableIds.filter_valencia),

    WALDEN(new FilterBuilder().sepia(0.35f).contrast(0.9f).brightness(1.1f).hue(350).saturation(1.5f).build(), AppResources.StringRes.effect_filter_walden, AppResources.DrawableIds.filter_walden),

    WILLOW(new FilterBuilder().saturation(0.02f).contrast(0.85f).brightness(1.2f).sepia(0.02f).build(), AppResources.StringRes.effect_filter_willow, AppResources.DrawableIds.filter_willow),

    XPRO(new FilterBuilder().contrast(1.3f).brightness(0.8f).sepia(0.3f).saturation(1.5f).hue(340).build(), AppResources.StringRes.effect_filter_xpro, AppResources.DrawableIds.filter_xpro);

    /**
     * Built once per constant and returned as is by getMatrix, so every caller shares this object
     * and mutating it changes the filter everywhere.
     */
    private final ColorMatrix matrix;

    public final int nameResId;
    /**
     * Every constant passes an AppResources.DrawableIds value here, while nameResId gets a string
     * resource.
     */
    public final int descriptionResId;

    PhotoFilter(ColorMatrix matrix, int nameResId, int descriptionResId) {
        this.matrix = matrix;
        this.nameResId = nameResId;
        this.descriptionResId = descriptionResId;
    }

    /**
     * Adds a fixed offset to R, G and B rather than scaling them: 1.1 adds 25.5, 0.75 subtracts
     * 63.75, and 1.0 gives the identity. Alpha is untouched.
     */
    private static ColorMatrix brightnessMatrix(float brightnessPercent) {
        float adjust = (brightnessPercent - 1.0f) * 255;
        return new ColorMatrix(new float[]{
                1, 0, 0, 0, adjust,
                0, 1, 0, 0, adjust,
                0, 0, 1, 0, adjust,
                0, 0, 0, 1, 0});
    }

    /**
     * ColorMatrix.setSaturation gives gray at 0 and the identity at 1; values above 1 strengthen
     * colors.
     */
    private static ColorMatrix saturationMatrix(float saturationPercent) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(saturationPercent);
        return matrix;
    }

    private static ColorMatrix build1977Matrix() {
        ColorMatrix matrix = sepiaMatrix(0.5f);
        matrix.preConcat(hueMatrix(330));
        matrix.preConcat(saturationMatrix(1.2f));
        matrix.preConcat(contrastMatrix(0.8f));
        return matrix;
    }

    /**
     * Scales each channel about mid-gray. translate is chosen so that 127.5 maps to itself,
     * because c*127.5 + (0.5 − 0.5c)*255 = 127.5. With c = 1.3, translate is −38.25 and 200
     * becomes 221.75; a c below 1 pulls values toward the middle instead.
     */
    private static ColorMatrix contrastMatrix(float contrastPercent) {
        float scale = contrastPercent;
        float translate = (-.5f * scale + .5f) * 255f;
        return new ColorMatrix(new float[]{
                scale, 0, 0, 0, translate,
                0, scale, 0, 0, translate,
                0, 0, scale, 0, translate,
                0, 0, 0, 1, 0});
    }

    /**
     * Rotates hue by the angle in degrees. At 0 degrees cos is 1 and sin is 0, so r11 = .213 +
     * .787 = 1, r12 = 0 and so on, giving the identity. For any angle the cos terms and the sin
     * terms in each row sum to 0, so each row sums to 1 and grays stay unchanged.
     */
    private static ColorMatrix hueMatrix(float degrees) {
        double h = (float) (degrees * Math.PI / 180);

        float cos = (float) Math.cos(h);
        float sin = (float) Math.sin(h);

        float r11 = .213f + cos * .787f - sin * .213f;
        float r12 = .715f - cos * .715f - sin * .715f;
        float r13 = .072f - cos * .072f + sin * .928f;
        float r21 = .213f - cos * .213f + sin * .143f;
        float r22 = .715f + cos * .285f + sin * .140f;
        float r23 = .072f - cos * .072f - sin * .283f;
        float r31 = .213f - cos * .213f - sin * .787f;
        float r32 = .715f - cos * .715f + sin * .715f;
        float r33 = .072f + cos * .928f + sin * .072f;

        return new ColorMatrix(new float[]{
                r11, r12, r13, 0, 0,
                r21, r22, r23, 0, 0,
                r31, r32, r33, 0, 0,
                0, 0, 0, 1, 0});
    }

    private static ColorMatrix buildKelvinMatrix() {
        ColorMatrix matrix = sepiaMatrix(0.4f);
        matrix.postConcat(saturationMatrix(2.4f));
        matrix.postConcat(brightnessMatrix(1.3f));
        return matrix;
    }

    private static ColorMatrix buildMayfairMatrix() {
        ColorMatrix matrix = saturationMatrix(1.4f);
        matrix.postConcat(contrastMatrix(1.1f));
        return matrix;
    }

    /**
     * Blends the identity (weight 1 − depth) with full sepia (weight depth). Depth 0 leaves colors
     * unchanged, and depth 1 reproduces the rows of the SEPIA constant exactly.
     */
    private static ColorMatrix sepiaMatrix(float depth) {
        float r = 1 - depth;
        return new ColorMatrix(new float[]{
                r + .393f * depth, .769f * depth, .189f * depth, 0, 0,
                .349f * depth, r + .686f * depth, .168f * depth, 0, 0,
                .272f * depth, .534f * depth, r + .131f * depth, 0, 0,
                0, 0, 0, 1, 0});
    }

    private static ColorMatrix buildSutroMatrix() {
        ColorMatrix matrix = brightnessMatrix(0.75f);
        matrix.postConcat(contrastMatrix(1.3f));
        matrix.postConcat(sepiaMatrix(0.5f));
        matrix.postConcat(hueMatrix(335));
        return matrix;
    }

    private static ColorMatrix buildToasterMatrix() {
        ColorMatrix matrix = sepiaMatrix(0.4f);
        matrix.postConcat(saturationMatrix(2.5f));
        matrix.postConcat(hueMatrix(330));
        matrix.postConcat(contrastMatrix(0.67f));
        return matrix;
    }

    private static ColorMatrix buildWaldenMatrix() {
        ColorMatrix matrix = sepiaMatrix(0.35f);
        matrix.postConcat(contrastMatrix(0.9f));
        matrix.postConcat(brightnessMatrix(1.1f));
        matrix.postConcat(hueMatrix(350));
        matrix.postConcat(saturationMatrix(1.5f));
        return matrix;
    }

    private static ColorMatrix buildXproMatrix() {
        ColorMatrix matrix = contrastMatrix(1.3f);
        matrix.postConcat(brightnessMatrix(0.8f));
        matrix.postConcat(sepiaMatrix(0.3f));
        matrix.postConcat(saturationMatrix(1.5f));
        matrix.postConcat(hueMatrix(340));
        return matrix;
    }


    /**
     * postConcat makes the gray step run after the inversion. Black 0,0,0 inverts to 255s and
     * grays to 255; adding +40 to green and +50 to blue then clamps, so it ends white. White ends
     * at 0,40,50.
     */
    private static ColorMatrix buildXrayMatrix() {
        ColorMatrix matrix = new ColorMatrix(new float[]{
                -1, 0, 0, 0, 255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0, 1, 0});
        matrix.postConcat(new ColorMatrix(new float[]{
                0.3f, 0.59f, 0.11f, 0, 0,
                0.3f, 0.59f, 0.11f, 0, 40,
                0.3f, 0.59f, 0.11f, 0, 50,
                0, 0, 0, 1, 0}));
        return matrix;
    }

    public ColorMatrix getMatrix() {
        return matrix;
    }

    /**
     * The name is resolved through the given Context, so it follows that Context's locale
     * resources.
     */
    public String getName(Context context) {
        return context.getString(nameResId);
    }

    /**
     * Applies the adjustments in the order they are called.
     */
    private static class FilterBuilder {
        /**
         * Starts as the identity, so a builder with no calls yields a matrix that leaves pixels
         * unchanged. build returns this same object, so further calls after build would change the
         * matrix already handed out.
         */
        private final ColorMatrix matrix = new ColorMatrix();

        public FilterBuilder() {
        }

        public FilterBuilder brightness(float f) {
            // postConcat places each new step after the existing ones, which is how call order
            // becomes application order.
            matrix.postConcat(brightnessMatrix(f));
            return this;
        }

        public ColorMatrix build() {
            return matrix;
        }

        public FilterBuilder contrast(float f) {
            matrix.postConcat(contrastMatrix(f));
            return this;
        }

        public FilterBuilder hue(float f) {
            matrix.postConcat(hueMatrix(f));
            return this;
        }

        public FilterBuilder saturation(float f) {
            matrix.postConcat(saturationMatrix(f));
            return this;
        }

        public FilterBuilder sepia(float f) {
            matrix.postConcat(sepiaMatrix(f));
            return this;
        }
    }
}
