/*
 * Shows the text of a recorded note for viewing and editing, then exports it as a document and
 * either uploads or shares it. On creation it finds the note's server id by matching the passed
 * file name against the download list read through WorldUtil. It then strips .doc for the title
 * and loads the text from the passed RecordFile. Copy and share are gated by checkVip, and non-VIP
 * users also get copy and paste disabled on resume. The upload callback reports through a Handler,
 * which dismisses the progress dialog and shows the outcome.
 */
package com.jalsaria.meetingnotes.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.jalsaria.meetingnotes.R;
import com.jalsaria.meetingnotes.base.BaseActivity;
import com.jalsaria.meetingnotes.base.BaseApplication;
import com.jalsaria.meetingnotes.entity.OutFile;
import com.jalsaria.meetingnotes.entity.RecordFile;
import com.jalsaria.meetingnotes.http.ReqCallBack;
import com.jalsaria.meetingnotes.interfaces.CallBack;
import com.jalsaria.meetingnotes.util.CopyButtonUtil;
import com.jalsaria.meetingnotes.util.NoCopyUtil;
import com.jalsaria.meetingnotes.util.WorldUtil;
import com.jalsaria.meetingnotes.view.ProgressDialogManager;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class LookTempActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_title,tv_start;
    private EditText et_content;
    private RecordFile info;
    private String fileName;
    /**
     * Server id of the note, found by file name in the download list. It stays null when no entry
     * matches or the list can't be parsed, and is passed to the upload as is.
     */
    private String fileId;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_looktemp);
        initView();

        fileName = getIntent().getStringExtra("fileName");
        String response = WorldUtil.readDownloadJson(this);
        try {
            JSONArray array = new JSONArray(response);
            // Compares the full name, extension included, so this lookup must run before .doc is
            // stripped below; the first match wins and ends the loop.
            for(int i =0;i<array.length();i++){
                JSONObject jsonObject = array.getJSONObject(i);

                String filename = jsonObject.getString("filename");
                String fullurl = jsonObject.getString("fullurl");
                String id = jsonObject.getInt("id")+"";
                int status = jsonObject.getInt("status");
                String url = jsonObject.getString("url");


                if (fileName.equals(filename)){
                    fileId = id;
                    break;
                }
            }
        } catch (Exception e) {
            // fileId stays unset when the download list can't be read
        }
        // Removes every occurrence of .doc, not only a trailing one; for example "a.doc" becomes
        // "a", which serves as both the title and the export name.
        fileName = fileName.replace(".doc","");

        info = (RecordFile) getIntent().getSerializableExtra("RecordFile");
        tv_title.setText(fileName);
        et_content.setText(info.fileContent);
        // Hiding the cursor only makes the text look read-only until edit is pressed.
        et_content.setCursorVisible(false);

        findViewById(R.id.bt_edit).setOnClickListener(this);
        findViewById(R.id.bt_copy).setOnClickListener(this);
        findViewById(R.id.bt_send).setOnClickListener(this);
        findViewById(R.id.bt_save).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the copy restriction is applied again after returning from
        // another screen.
        checkVip(new CallBack() {
            @Override
            public void isVip(boolean result) {
                if (!result){
                    NoCopyUtil.disableCopyAndPaste(et_content);
                }
            }
        });

    }

    @Override
    protected void initView() {
        tv_title = findViewById(R.id.tv_title);
        tv_start = findViewById(R.id.tv_start);
        et_content = findViewById(R.id.et_content);

        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.bt_edit:
                // Edit only shows the cursor and moves it to the end of the text.
                et_content.setCursorVisible(true);
                et_content.setSelection(et_content.length());
                break;
            case R.id.bt_save:
                // Trimmed text is exported under the title name. The screen closes right after the
                // upload starts, returning RESULT_OK even when the export failed.
                String fileContent = et_content.getText().toString().trim();
                File file = new File(info.filePath);

                OutFile outFile = WorldUtil.outData(this, fileContent, fileName);
                // 导出成功后才删除原文件，原文件就是导出的文件时保留
                boolean delete = outFile != null && !file.getPath().equals(outFile.filePath) && file.delete();
                if (outFile != null){
                    ToastUtils.showShort("文件导出成功");
                    uploadToCloud(outFile);
                }else {
                    ToastUtils.showShort("文件导出失败");
                }
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.bt_copy:
                checkVip(new CallBack() {
                    @Override
                    public void isVip(boolean result) {
                        if (result){
                            new CopyButtonUtil(LookTempActivity.this,et_content.getText().toString()).init();
                        }else {
                            ToastUtils.showShort("您还未开通VIP，请先开通！");
                        }
                    }
                });
                break;
            case R.id.bt_send:
                // Repeats the save export, including removing the original file, but hands the
                // exported path to shareFile instead of uploading, and keeps the screen open.
                checkVip(new CallBack() {
                    @Override
                    public void isVip(boolean result) {
                        if (result){
                            String fileContent = et_content.getText().toString().trim();

                            File file = new File(info.filePath);

                            OutFile outFile = WorldUtil.outData(LookTempActivity.this, fileContent, fileName);
                            boolean delete = outFile != null && !file.getPath().equals(outFile.filePath) && file.delete();
                            if (outFile == null) {
                                ToastUtils.showShort("文件导出失败");
                                return;
                            }

                            LookTempActivity.this.shareFile(outFile.filePath);
                        }else {
                            ToastUtils.showShort("您还未开通VIP，请先开通！");
                        }
                    }
                });

                break;
        }
    }

    /**
     * Opens the progress dialog, then uploads the exported file under the note id. Both callbacks
     * only post a code to mHandler, which closes this dialog and shows the toast.
     */
    private void uploadToCloud(OutFile outFile) {

        dialog = ProgressDialogManager.getProgressDialog(this, "正在上传文件...");

        BaseApplication.upLoadFile("https://notes.example/api/common/upload", fileId, outFile.fileName, outFile.filePath,new ReqCallBack() {
            @Override
            public void onReqSuccess(String result) {
                // Success is decided by searching the response body for a fixed phrase, not by a
                // status code; any other body counts as failure.
                if (result.contains("上传成功")){
                    mHandler.sendEmptyMessage(UPLOAD_SUCCESS);
                }else {
                    mHandler.sendEmptyMessage(UPLOAD_FAIL);
                }
            }

            @Override
            public void onReqFailed(String errorMsg) {
                mHandler.sendEmptyMessage(UPLOAD_FAIL);
            }
        });

    }

    /**
     * Message codes posted to mHandler by the upload callback.
     */
    private final int UPLOAD_SUCCESS = 1, UPLOAD_FAIL = 2;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Dismisses the dialog for either outcome before the toast; the null check covers a
            // message that arrives when no dialog was created.
            if (dialog != null && dialog.isShowing()){
                dialog.dismiss();
            }

            switch (msg.what) {
                case UPLOAD_SUCCESS:
                    ToastUtils.showShort("文件已上传到云端");
                    break;
                case UPLOAD_FAIL:
                    ToastUtils.showShort("文件上传失败");
                    break;
                default:break;
            }
        }
    };
}
