/*
 * Carries the settings for one photo or video task from a Builder into an object that can travel
 * in an Intent as a Parcelable. These cover size and ratio, mode, watermark text with its colors
 * and position, album saving, which screens to show, retake or reselect, and a video path and
 * recording limit. writeToParcel and the Parcel constructor must handle the fields in the same
 * order with the same types, because a Parcel stores values by position, not by name. Booleans
 * cross as the ints 1 and 0, and every instance field is final except reOperation.
 */
package com.zalrevio.plugin.mphoto;

import android.os.Parcel;
import android.os.Parcelable;

public class PhotoOptions implements Parcelable {
    public final int ratio;
    public final int reqWidth;
    public final int reqHeight;
    public final String mode;
    public final boolean rotateEnable;
    public final String text;
    public final String textColor;      //水印文字的颜色
    public final String textBackground;  //水印文字的背景颜色
    public final int text_horizontal_orient; // 水印文字位置水平方向
    public final int text_vertical_orient; //水印文字位置垂直方向
    public final int saveToAlbum; //是否需要保存至相册
    public final boolean showWaterMarkDrawing; //是否展示照片添加水印、图片旋转或画笔标注界面
    public final boolean isAnim;
    public final boolean customCamera; //是否调用自定义的相机
    public final boolean displayResult; //是否展示结果
    public final boolean showReOperation; //是否展示重操作按钮
    public final boolean showAlbumInCustomCamera; //自定义相机中，是否打开系统相册按钮。
    public final String videoPath; // 视频地址
    public final int videoRecordMaxTime;

    public final boolean keepOriginSize;

    public static final String ACTION_FROM = "action_from";
    /**
     * Values for reOperation; setReOperation takes them as plain ints without checking.
     */
    public static final int ACTION_FROM_CAMERA = 1;
    public static final int ACTION_FROM_PHOTO = 2;

    /**
     * EditPhotoActivity labels its retake button from this, and any value other than the two
     * constants gives an empty label.
     */
    public int reOperation;  //重操作时，展示重拍还是重选（ACTION_FROM_CAMERA/ACTION_FROM_PHOTO）

    /**
     * Reads fields in the exact order writeToParcel wrote them; reOperation sits between
     * showReOperation and showAlbumInCustomCamera in both. Any stored value other than 1 reads as
     * false. A new field must be added at the same position in both methods.
     */
    private PhotoOptions(Parcel in) {
        ratio = in.readInt();
        reqWidth = in.readInt();
        reqHeight = in.readInt();
        mode=in.readString();
        rotateEnable = in.readInt()==1 ? true : false;
        text=in.readString();
        textColor=in.readString();
        textBackground=in.readString();
        text_horizontal_orient=in.readInt();
        text_vertical_orient=in.readInt();
        saveToAlbum=in.readInt();
        showWaterMarkDrawing = in.readInt()==1 ? true : false;
        isAnim = in.readInt()==1 ? true : false ;
        customCamera = in.readInt()==1 ? true : false;
        displayResult = in.readInt()==1 ? true : false;
        showReOperation = in.readInt()==1 ? true : false;
        reOperation = in.readInt();
        showAlbumInCustomCamera = in.readInt()==1 ? true : false;
        videoPath = in.readString();
        videoRecordMaxTime = in.readInt();
        keepOriginSize = in.readInt() == 1 ? true : false;
    }

    /**
     * Copies each builder field as is, so unset ones keep Java defaults: 0, false or null. The
     * builder is not changed and can build again.
     */
    private PhotoOptions(Builder builder) {
        ratio  = builder.ratio;
        reqWidth  = builder.reqWidth;
        reqHeight  = builder.reqHeight;
        mode  = builder.mode;
        rotateEnable = builder.rotateEnable;
        text  = builder.text;
        textColor  = builder.textColor;
        textBackground  = builder.textBackground;
        text_horizontal_orient  = builder.text_horizontal_orient;
        text_vertical_orient  = builder.text_vertical_orient;
        saveToAlbum  = builder.saveToAlbum;
        showWaterMarkDrawing  = builder.showWaterMarkDrawing;
        isAnim = builder.isAnim;
        customCamera = builder.customCamera;
        displayResult = builder.displayResult;
        showReOperation = builder.showReOperation;
        reOperation = builder.reOperation;
        showAlbumInCustomCamera = builder.showAlbumInCustomCamera;
        videoPath = builder.videoPath;
        videoRecordMaxTime = builder.videoRecordMaxTime;
        keepOriginSize = builder.keepOriginSize;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the format read back by PhotoOptions(Parcel). writeString accepts null, so
        // unset strings come back as null.
        dest.writeInt(ratio);
        dest.writeInt(reqWidth);
        dest.writeInt(reqHeight);
        dest.writeString(mode);
        dest.writeInt(rotateEnable?1:0);
        dest.writeString(text);

        dest.writeString(textColor);
        dest.writeString(textBackground);
        dest.writeInt(text_horizontal_orient);
        dest.writeInt(text_vertical_orient);

        dest.writeInt(saveToAlbum);
        dest.writeInt(showWaterMarkDrawing ? 1:0);
        dest.writeInt(isAnim ? 1:0);
        dest.writeInt(customCamera ? 1:0);
        dest.writeInt(displayResult ? 1:0);
        dest.writeInt(showReOperation ? 1:0);
        dest.writeInt(reOperation);
        dest.writeInt(showAlbumInCustomCamera ? 1 : 0);
        dest.writeString(videoPath);
        dest.writeInt(videoRecordMaxTime);
        dest.writeInt(keepOriginSize ? 1: 0);
    }

    /**
     * Required by Parcelable; getParcelableExtra uses it to rebuild the object on the receiving
     * side.
     */
    public static final Parcelable.Creator<PhotoOptions> CREATOR = new Parcelable.Creator<PhotoOptions>(){

        @Override
        public PhotoOptions createFromParcel(Parcel source) {
            return new PhotoOptions(source);
        }

        @Override
        public PhotoOptions[] newArray(int size) {
            return new PhotoOptions[size];
        }
    };

    /**
     * Mutable collector for PhotoOptions; setters return the builder for chaining, and any field
     * left unset stays 0, false or null.
     */
    public static class Builder {
        private int ratio;
        private int reqWidth;
        private int reqHeight;
        private String mode;
        private boolean rotateEnable;
        private String text;

        private String textColor;
        private String textBackground;
        private int text_horizontal_orient;
        private int text_vertical_orient;

        private int saveToAlbum;
        private boolean showWaterMarkDrawing;
        private boolean isAnim;
        private boolean customCamera;
        private boolean displayResult;
        private boolean showReOperation;
        private int reOperation;
        private boolean showAlbumInCustomCamera;
        private boolean keepOriginSize;

        /**
         * Public, so these two can be set directly as well as through their setters.
         */
        public String videoPath; // 视频地址
        public int videoRecordMaxTime;

        public Builder setTextVerticalOrient(int text_vertical_orient) {
            this.text_vertical_orient = text_vertical_orient;
            return this;
        }

        public Builder setTextHorizontalOrient(int text_horizontal_orient) {
            this.text_horizontal_orient = text_horizontal_orient;
            return this;
        }

        public Builder setTextBackgroundColor(String textBackground) {
            this.textBackground = textBackground;
            return this;
        }

        public Builder setTextColor(String textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder setRatio(int ratio) {
            this.ratio = ratio;
            return this;
        }

        public Builder setWidth(int reqWidth) {
            this.reqWidth = reqWidth;
            return this;
        }

        public Builder(){

        }

        public Builder setHeight(int reqHeight) {
            this.reqHeight = reqHeight;
            return this;
        }

        public Builder setMode(String mode) {
            this.mode = mode;
            return this;
        }

        public Builder setRotateEnable(boolean rotateEnable) {
            this.rotateEnable = rotateEnable;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setSaveToAlbum(int saveToAlbum) {
            this.saveToAlbum = saveToAlbum;
            return this;
        }

        public Builder setShowWaterMarkDrawing(boolean showWaterMarkDrawing) {
            this.showWaterMarkDrawing = showWaterMarkDrawing;
            return this;
        }
        public Builder setIsAnim(boolean isAnim) {
            this.isAnim = isAnim;
            return this;
        }
        public Builder setCustomCamera (boolean customCamera) {
            this.customCamera = customCamera;
            return this;
        }
        public Builder setDisplayResult (boolean displayResult) {
            this.displayResult = displayResult;
            return this;
        }
        public Builder setShowReOperation (boolean showReOperation) {
            this.showReOperation = showReOperation;
            return this;
        }
        public Builder setReOperation (int reOperation) {
            this.reOperation = reOperation;
            return this;
        }
        public Builder setShowAlbumInCustomCamera(boolean showAlbumInCustomCamera) {
            this.showAlbumInCustomCamera = showAlbumInCustomCamera;
            return this;
        }

        public Builder setVideoPath(String videoLocalPath) {
            this.videoPath = videoLocalPath;
            return this;
        }

        public Builder setVideoRecordMaxTime(int videoRecordMaxTime) {
            this.videoRecordMaxTime = videoRecordMaxTime;
            return this;
        }

        /**
         * Returns nothing, unlike the other setters, so it must be called as its own statement
         * rather than inside a chain.
         */
        public void setKeepOriginSize(boolean keep) {
            this.keepOriginSize = keep;
        }

        /**
         * Each call makes a new instance from the current builder values; later setter calls do
         * not affect objects already built.
         */
        public PhotoOptions build() {
            return new PhotoOptions(this);
        }
    }
}
