/*
 * A value object for watermark text, colours and placement. Its Builder fills one instance in
 * place, and build returns that same instance.
 */
package com.zalrevio.plugin.imagebrowser;

/**
 * 保存图片时的文字水印参数，方向取值：1 - 左/上，2 - 居中，3 - 右/下
 */
public class WaterPhotoOptions {

    public String text;
    public String textColor;
    public String textBackground;
    /**
     * Orientations that are never set stay 0, which is not one of the 1 to 3 values listed above.
     */
    public int text_horizontal_orient;
    public int text_vertical_orient;

    public static class Builder {
        /**
         * There is one object per Builder: a setter called after build changes the object already
         * handed out, and calling build twice returns the same object.
         */
        private final WaterPhotoOptions options = new WaterPhotoOptions();

        public Builder setText(String text) {
            options.text = text;
            return this;
        }

        /**
         * @param textColor 文字颜色，如 "#FFFFFF"
         */
        public Builder setTextColor(String textColor) {
            options.textColor = textColor;
            return this;
        }

        /**
         * @param textBackground 文字背景色，如 "#40000000"
         */
        public Builder setTextBackgroundColor(String textBackground) {
            options.textBackground = textBackground;
            return this;
        }

        public Builder setTextHorizontalOrient(int orient) {
            options.text_horizontal_orient = orient;
            return this;
        }

        public Builder setTextVerticalOrient(int orient) {
            options.text_vertical_orient = orient;
            return this;
        }

        public WaterPhotoOptions build() {
            return options;
        }
    }
}
