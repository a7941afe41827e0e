/*
 * Runs the whole crop flow in one screen. On first creation it opens the system image picker and
 * decodes the chosen image into the crop view. When the crop button is pressed, it writes the
 * selected region as a PNG in the cache directory and returns its file Uri under
 * CropImage.EXTRA_RESULT. The title comes from the starting Intent's EXTRA_TITLE. If picking is
 * cancelled or the image can't be decoded, the screen closes with no result set.
 */
package com.jalsaria.meetingnotes.crop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.jalsaria.meetingnotes.R;
import com.jalsaria.meetingnotes.base.BaseActivity;
import com.jalsaria.meetingnotes.util.RealPathFromUriUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 裁剪页面：打开相册选图，框选后把裁好的图片存成 PNG 返回
 */
public class CropImageActivity extends BaseActivity implements View.OnClickListener {

    private static final int REQUEST_PICK_IMAGE = 200;
    private CropImageView cropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        initView();
        // Only on a fresh start, so after recreation the picker is not launched a second time.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_PICK_IMAGE);
        }
    }

    @Override
    protected void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra(CropImage.EXTRA_TITLE));
        cropImageView = findViewById(R.id.crop_image_view);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.bt_crop).setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request are ignored here.
        if (requestCode != REQUEST_PICK_IMAGE) {
            return;
        }
        Bitmap bitmap = null;
        if (resultCode == RESULT_OK && data != null) {
            // The picked Uri is resolved to a file path so BitmapFactory can decode it. A file
            // that can't be decoded leaves bitmap null, which closes the screen below.
            bitmap = BitmapFactory.decodeFile(RealPathFromUriUtils.getRealPathFromUri(this, data.getData()));
        }
        if (bitmap == null) {
            finish();
            return;
        }
        cropImageView.setImageBitmap(bitmap);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.bt_crop:
                crop();
                break;
            default:
                break;
        }
    }

    private void crop() {
        // The millisecond timestamp gives each crop its own file in the cache directory.
        File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            cropImageView.getCroppedImage().compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (IOException e) {
            ToastUtils.showShort("图片保存失败");
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(file)));
        finish();
    }
}
