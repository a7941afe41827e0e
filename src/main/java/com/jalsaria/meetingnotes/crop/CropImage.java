/*
 * Builder-style entry point to the crop screen. activity() returns a builder that stores the title
 * in an Intent extra, and start() launches CropImageActivity for a result under request code 203.
 * When the result comes back, getActivityResult wraps the Uri that CropImageActivity put under
 * EXTRA_RESULT.
 */
package com.jalsaria.meetingnotes.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * 打开裁剪页面：先选图片，再框选矩形区域，裁好的图片以文件 Uri 按请求码 203 返回
 */
public class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    static final String EXTRA_TITLE = "CROP_IMAGE_EXTRA_TITLE";
    static final String EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /**
     * A screen closed without a result can deliver a null Intent, which yields null here rather
     * than a result holding a null Uri.
     */
    public static ActivityResult getActivityResult(Intent data) {
        return data == null ? null : new ActivityResult(data.getParcelableExtra(EXTRA_RESULT));
    }

    public static class ActivityBuilder {
        private final Intent intent = new Intent();

        /**裁剪页面只有触摸时显示辅助线、矩形裁剪框这一种样式*/
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public ActivityBuilder setActivityTitle(String title) {
            intent.putExtra(EXTRA_TITLE, title);
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            return this;
        }

        /**
         * Must be called from the activity whose onActivityResult checks
         * CROP_IMAGE_ACTIVITY_REQUEST_CODE.
         */
        public void start(Activity activity) {
            intent.setClass(activity, CropImageActivity.class);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static class ActivityResult {
        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
