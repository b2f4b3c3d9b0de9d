/*
 * Holds the image browser's options in one process-wide instance. Builder.build copies all three
 * builder fields onto that shared instance and returns it, so readers see the values from the most
 * recent build. Before any build, the options read as null and false.
 */
package com.zalrevio.plugin.imagebrowser;

/**
 * 图片浏览器的全局参数（进程内唯一），由 MImageBrowser 每次打开前通过 Builder 写入
 */
public class GlobalImageBrowserParams {

    /**
     * Created eagerly with the class, so getInstance never returns null.
     */
    private static final GlobalImageBrowserParams sInstance = new GlobalImageBrowserParams();

    private WaterPhotoOptions mWaterPhotoOptions;
    private boolean mSaveOnLongPress;
    private ToolbarParams mToolbarParams;

    private GlobalImageBrowserParams() {
    }

    public static GlobalImageBrowserParams getInstance() {
        return sInstance;
    }

    /**
     * @return 保存图片时绘制的水印参数
     */
    public WaterPhotoOptions getWaterPhotoOptions() {
        return mWaterPhotoOptions;
    }

    /**
     * @return true - 长按图片可保存
     */
    public boolean SaveOnlongPress() {
        return mSaveOnLongPress;
    }

    /**
     * @return 底部工具栏参数，null - 不显示工具栏
     */
    public ToolbarParams getToolbarParams() {
        return mToolbarParams;
    }

    public static class Builder {
        private WaterPhotoOptions waterPhotoOptions;
        private boolean saveOnLongPress;
        private ToolbarParams toolbarParams;

        public Builder setWaterOptions(WaterPhotoOptions options) {
            this.waterPhotoOptions = options;
            return this;
        }

        public Builder setSaveOnLongPress(boolean saveOnLongPress) {
            this.saveOnLongPress = saveOnLongPress;
            return this;
        }

        public Builder setToolbarParams(ToolbarParams toolbarParams) {
            this.toolbarParams = toolbarParams;
            return this;
        }

        /**
         * 将参数写入全局实例
         */
        public GlobalImageBrowserParams build() {
            // Every build overwrites all three fields, so an option left unset on a new Builder
            // resets to null or false instead of keeping the value from the previous build.
            sInstance.mWaterPhotoOptions = waterPhotoOptions;
            sInstance.mSaveOnLongPress = saveOnLongPress;
            sInstance.mToolbarParams = toolbarParams;
            return sInstance;
        }
    }

    /**
     * 底部工具栏参数
     */
    public static class ToolbarParams {
        private boolean show;
        private boolean showChange;
        /**
         * 更换图片的方式：1 - 拍照，2 - 相册选取
         */
        private int[] savePhotoOptions;

        public void setShow(boolean show) {
            this.show = show;
        }

        public void setShowChange(boolean showChange) {
            this.showChange = showChange;
        }

        /**
         * @return true - 显示"更换图片"按钮
         */
        public boolean showChange() {
            return showChange;
        }

        public void setSavePhotoOptions(int[] savePhotoOptions) {
            // The array is stored as given, not copied, so later changes the caller makes to it
            // show through getSavePhotoOptions.
            this.savePhotoOptions = savePhotoOptions;
        }

        public int[] getSavePhotoOptions() {
            return savePhotoOptions;
        }
    }
}
