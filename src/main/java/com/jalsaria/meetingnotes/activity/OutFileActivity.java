/*
 * Shows the files kept in the app's external "MeetingNotes" folder and lets the user open, rename,
 * delete, copy or share them. On creation the list is first filled from the local files. The
 * server's file list is then fetched, cached as JSON and downloaded into that folder, and the list
 * is rebuilt after each download finishes. Rename and delete look up the file's server id in the
 * cached JSON by file name, notify the server, then change the local file and rebuild the list.
 * Copy and share run only after a successful VIP-center request, and a RESULT_OK from the viewer
 * screen triggers a fresh download pass.
 */
package com.jalsaria.meetingnotes.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.jalsaria.meetingnotes.R;
import com.jalsaria.meetingnotes.base.BaseActivity;
import com.jalsaria.meetingnotes.entity.DeleteFileInfo;
import com.jalsaria.meetingnotes.entity.DownloadFileResponse;
import com.jalsaria.meetingnotes.entity.RecordFile;
import com.jalsaria.meetingnotes.entity.UserData;
import com.jalsaria.meetingnotes.http.HttpFactory;
import com.jalsaria.meetingnotes.http.HttpObserver;
import com.jalsaria.meetingnotes.http.RxUtils;
import com.jalsaria.meetingnotes.util.CopyButtonUtil;
import com.jalsaria.meetingnotes.util.DateUtil;
import com.jalsaria.meetingnotes.util.WorldUtil;
import com.jalsaria.meetingnotes.voice.FileUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

public class OutFileActivity extends BaseActivity implements View.OnClickListener {

    /**
     * List of local files; its adapter is replaced on every refresh.
     */
    private ListView lv_files;
    /**
     * Built anew by findOutFile each time, so item clicks always read the latest list.
     */
    private MyAdapter adapter;
    private ProgressDialog dialog;
    /**
     * Passed to startActivityForResult; onActivityResult does not check it, so any viewer result
     * counts.
     */
    private int requestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView runs before the download so the list already shows the local files while the
        // server request is pending.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outfile);
        initView();
        downloadFileFromServer();
    }

    private void downloadFileFromServer() {
        HttpFactory.getSingleAppHttpService()
                .downloadFile()
                .compose(RxUtils.applySchedulers())
                .subscribe(new HttpObserver<List<DownloadFileResponse>>(OutFileActivity.this, "正在获取下载信息...") {
                    @Override
                    public void onSuccess(List<DownloadFileResponse> response) {
                        // An empty or null list leaves both the cached JSON and the local files
                        // untouched.
                        if (response != null && response.size() > 0) {
                            //要下载的文件信息需要缓存到本地
                            String jsonPath = getExternalFilesDir("Temp").getAbsolutePath()+ File.separator + "temp.json";
                            // The old cache is removed before the new one is written, so rename
                            // and delete see only the latest server list.
                            WorldUtil.deleteJson(jsonPath);
                            WorldUtil.writeDownloadJson(OutFileActivity.this, new Gson().toJson(response));

                            String parentPath=getExternalFilesDir("MeetingNotes").getAbsolutePath();
                            for (DownloadFileResponse downloadFile : response) {
                                // Entries whose name would resolve outside the folder (for example
                                // "../x") or that have no name are skipped and never downloaded.
                                if (!isInsideFolder(parentPath, downloadFile.filename)) {
                                    continue;
                                }
                                // Each file is saved under parentPath with the server's file name,
                                // overwriting a local file of the same name; downloads run
                                // independently, so the list is rebuilt once per finished file.
                                downLoadFile(downloadFile.fullurl, new FileCallBack(parentPath, downloadFile.filename) {
                                    // A failed download is ignored, and that file simply stays
                                    // absent from the list.
                                    @Override public void onError(Call call, Exception e, int id) {

                                    }

                                    @Override public void onResponse(File response, int id) {
                                        //下载后的文件存储在文件目录中
                                        findOutFile();
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        super.onFailure(code,msg);
                    }
                });
    }

    /**
     * Checks that parentPath/name, with "..", "." and links resolved, lies strictly below
     * parentPath. For "a.txt" the target is base/a.txt, which starts with base plus the separator,
     * so it passes. An empty name resolves to base itself, which lacks the trailing separator and
     * fails. A null name or an IOException during resolution also counts as outside.
     */
    private static boolean isInsideFolder(String parentPath, String name) {
        if (name == null) {
            return false;
        }
        try {
            String base = new File(parentPath).getCanonicalPath();
            String target = new File(parentPath, name).getCanonicalPath();
            // Appending the separator stops a sibling such as "MeetingNotes2" from matching the
            // prefix "MeetingNotes".
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Performs an HTTP GET on url; the FileCallBack decides the destination folder and file name
     * and receives the result.
     */
    public void downLoadFile(String url, FileCallBack fileCallBack) {
        OkHttpUtils.get()
                .url(url)
                .build()
                //下载文件存放的路径，名称
                .execute(fileCallBack);
    }

    @Override protected void initView() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        lv_files=findViewById(R.id.lv_files);
        // The clicked row's RecordFile is passed both by name and as a whole to the viewer screen,
        // whose result is handled in onActivityResult.
        lv_files.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RecordFile file= (RecordFile) adapter.getItem(position);
                Intent intent=new Intent(OutFileActivity.this,LookTempActivity.class);
                intent.putExtra("fileName",file.fileName);
                intent.putExtra("RecordFile",file);
                startActivityForResult(intent,requestCode);
            }
        });
        findOutFile();
    }

    private void findOutFile() {
        // Rebuilds the list from the folder's current contents; it is called after each download,
        // delete and rename.
        String parentPath=getExternalFilesDir("MeetingNotes").getAbsolutePath();

        File parentFile=new File(parentPath);
        List<File> files = null;
        // A missing folder yields an empty list rather than an error.
        if (parentFile.exists()){
            files = new ArrayList<>();
            for (File file : parentFile.listFiles()) {
                // Subdirectories are skipped; only regular files become rows.
                if (file.isFile()){
                    files.add(file);
                }
            }
        }

        List<RecordFile> fileBeans = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                RecordFile fileBean = new RecordFile();
                fileBean.fileName = file.getName();
                fileBean.parentPath = file.getParent();
                fileBean.lastModified = DateUtil.getLastModified(file.lastModified());
                fileBean.filePath = file.getAbsolutePath();
                // The whole file content is read up front so the copy action can use it without
                // touching the file again.
                fileBean.fileContent = WorldUtil.readFromFile(file.getAbsolutePath());

                fileBeans.add(fileBean);
            }
        }

        // A new adapter is set instead of notifying the old one, which resets the list to a fresh
        // binding.
        adapter = new MyAdapter(fileBeans);
        lv_files.setAdapter(adapter);
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    class MyAdapter extends BaseAdapter {
        List<RecordFile> files;
        public MyAdapter(List<RecordFile> files){
            this.files=files;
        }
        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; callers use the position, not the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Reuses a recycled row and its cached child views when one is offered, and inflates
            // only when none exists.
            if (convertView == null) {
                convertView = View.inflate(OutFileActivity.this, R.layout.item_outfile, null);
                viewHolder = new ViewHolder();

                viewHolder.tv_fileName = convertView.findViewById(R.id.tv_fileName);
                viewHolder.tv_fileTime = convertView.findViewById(R.id.tv_fileTime);
                viewHolder.iv_option = convertView.findViewById(R.id.iv_option);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.tv_fileName.setText(files.get(position).fileName);
            viewHolder.tv_fileTime.setText(files.get(position).lastModified);
            // The listener is set again on every bind, so a recycled row's option button always
            // acts on the file now at this position.
            viewHolder.iv_option.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    option(files.get(position));
                }
            });


            return convertView;
        }
    }

    class ViewHolder {
        public TextView tv_fileName;
        public TextView tv_fileTime;
        public ImageView iv_option;
    }

    /**
     * Opens a bottom sheet of actions for one file; each action dismisses the sheet before
     * starting its next step.
     */
    private void option(RecordFile file) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setContentView(R.layout.activity_option);
        // The sheet's own container is made transparent so the layout's background shows instead
        // of the default one.
        bottomSheetDialog.getDelegate()
                .findViewById(com.google.android.material.R.id.design_bottom_sheet)
                .setBackgroundColor(getResources().getColor(android.R.color.transparent));
        bottomSheetDialog.show();

        bottomSheetDialog.findViewById(R.id.ll_rename).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                bottomSheetDialog.dismiss();
                showRenameDialog(file);
            }
        });

        bottomSheetDialog.findViewById(R.id.ll_delete).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                bottomSheetDialog.dismiss();
                showDeleteDialog(file);
            }
        });
            bottomSheetDialog.findViewById(R.id.ll_copy).setVisibility(View.VISIBLE);
            bottomSheetDialog.findViewById(R.id.ll_copy).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    bottomSheetDialog.dismiss();
                    // Copy and share both wait on the VIP-center request in checkVip before doing
                    // anything.
                    checkVip(file , "copy");
                }
            });

        bottomSheetDialog.findViewById(R.id.ll_share).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                bottomSheetDialog.dismiss();
                checkVip(file , "share");
            }
        });

        bottomSheetDialog.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                bottomSheetDialog.dismiss();
            }
        });
    }


    /**
     * Requests the VIP center and, on any successful response, copies the file's text when type is
     * "copy" or shares its path for any other type. The returned UserData is not inspected, and on
     * failure nothing is copied or shared.
     */
    public void checkVip(RecordFile file , String type) {
        HttpFactory.getSingleAppHttpService().getVipCenter()
                .compose(RxUtils.applySchedulers())
                .subscribe(new HttpObserver<UserData>(OutFileActivity.this , "正在获取信息...") {
                    @Override
                    public void onSuccess(UserData userData) {
                        if (type.equals("copy")){
                            // Empty or null content is copied as an empty string.
                            new CopyButtonUtil(OutFileActivity.this, TextUtils.isEmpty(file.fileContent) ? "" : file.fileContent).init();
                        }else {
                            shareFile(file.filePath);
                        }
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        super.onFailure(code,msg);
                    }
                });
    }

    /**
     * Asks for confirmation and then deletes the file both on the server and locally.
     */
    private void showDeleteDialog(RecordFile file) {
        Dialog dialog = new Dialog(this);

        View dialogView = View.inflate(this, R.layout.dialog_delete, null);

        dialogView.findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.bt_delete).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dialog.dismiss();

                // The server id comes from the JSON cached by downloadFileFromServer, matched by
                // exact file name, and only the first match is used.
                String json = WorldUtil.readDownloadJson(OutFileActivity.this);
                try {
                    // Any JSON error ends the search silently, including a missing key in any
                    // entry before the match, because every entry is read for all five keys. In
                    // that case the server is not notified, but the local file is still deleted
                    // below.
                    JSONArray jsonArray = new JSONArray(json);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);

                        String filename=obj.getString("filename");
                        String fullurl=obj.getString("fullurl");
                        String id = obj.getInt("id") + "";
                        int status =obj.getInt("status");
                        String url=obj.getString("url");
                        if (file.fileName.equals(filename)){
                            deleteFileFromServer(id);
                            break;
                        }
                    }
                } catch (Exception e) {
                }


                // The local delete does not wait for the server call, and its boolean result is
                // not checked.
                new File(file.filePath).delete();
                findOutFile();
            }
        });

        dialog.setContentView(dialogView);
        //使背景透明
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Sets the dialog to 80% of screen width; on a 1080-pixel-wide screen the width becomes
        // 864 pixels.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;//屏幕宽度
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        attributes.width = (int) (width * 0.8);
        dialog.getWindow().setAttributes(attributes);

        dialog.show();
    }

    /**
     * 删除文件-通知服务端
     */
    private void deleteFileFromServer(String id) {
        DeleteFileInfo deleteFileInfo=new DeleteFileInfo();
        deleteFileInfo.status="2";
        deleteFileInfo.id=id;
        HttpFactory.getSingleAppHttpService()
                .deleteFile(deleteFileInfo)
                .compose(RxUtils.applySchedulers())
                .subscribe(new HttpObserver<String>(OutFileActivity.this, "正在删除文件...") {
                    @Override
                    public void onSuccess(String response) {
                        if(response!=null&&response.equals("ok")){
                            ToastUtils.showShort("文件删除成功");
                        }
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        super.onFailure(code,msg);
                    }
                });

    }

    /**
     * 更新文件-通知服务端
     */
    private void updateFileFromServer(String id,String name) {
        DeleteFileInfo deleteFileInfo=new DeleteFileInfo();
        deleteFileInfo.filename=name;
        deleteFileInfo.id=id;
        HttpFactory.getSingleAppHttpService()
                .updateFile(deleteFileInfo)
                .compose(RxUtils.applySchedulers())
                .subscribe(new HttpObserver<String>(OutFileActivity.this, "正在重命名文件...") {
                    @Override
                    public void onSuccess(String response) {
                        if(response!=null&&response.equals("ok")){
                            ToastUtils.showShort("文件重命名成功");
                        }
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        super.onFailure(code,msg);
                    }
                });
    }


    /**
     * Asks for a new base name, then renames the file on the server and locally, keeping its
     * extension.
     */
    private void showRenameDialog(RecordFile file) {
        Dialog dialog = new Dialog(this);

        View dialogView = View.inflate(this, R.layout.dialog_rename, null);

        EditText et_new_name = dialogView.findViewById(R.id.et_new_name);
        // The last four characters are cut off, so "notes.txt" becomes "notes"; this relies on a
        // four-character extension such as ".txt" or ".doc".
        et_new_name.setText(file.fileName.substring(0 , file.fileName.length()-4));

        dialogView.findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.bt_ok).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The dialog closes before validation, so blank input just closes it with nothing
                // changed.
                dialog.dismiss();
                if (TextUtils.isEmpty(et_new_name.getText().toString().trim())) {
                    return;
                }

                // Rename uses the same cached-JSON lookup as delete, so a parse error or missing
                // key means only the local file is renamed.
                String json = WorldUtil.readDownloadJson(OutFileActivity.this);
                try {
                    JSONArray jsonArray = new JSONArray(json);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);

                        String filename=obj.getString("filename");
                        String fullurl=obj.getString("fullurl");
                        String id = obj.getInt("id") + "";
                        int status =obj.getInt("status");
                        String url=obj.getString("url");
                        if (file.fileName.equals(filename)){
                            // The server receives the new name with the extension the local
                            // rename keeps: ".doc" for a .doc file, else ".txt".
                            updateFileFromServer(id,et_new_name.getText().toString().trim()
                                    + (file.fileName.endsWith(".doc") ? ".doc" : ".txt"));
                            break;
                        }
                    }
                } catch (Exception e) {
                }

                // The extension is the end of the name. A file with neither extension is not
                // renamed, but the list is still refreshed.
                if (file.fileName.endsWith(".doc")){
                    FileUtil.renameFile(file.filePath,
                            file.parentPath + File.separator + et_new_name.getText().toString().trim() + ".doc");
                }else if (file.fileName.endsWith(".txt")){
                    FileUtil.renameFile(file.filePath,
                            file.parentPath + File.separator + et_new_name.getText().toString().trim() + ".txt");
                }

                findOutFile();
            }
        });

        dialog.setContentView(dialogView);
        //使背景透明
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;//屏幕宽度
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        attributes.width = (int) (width * 0.8);
        dialog.getWindow().setAttributes(attributes);

        dialog.show();
    }

    /**
     * Any RESULT_OK from a launched screen re-runs the whole download pass, which rewrites the
     * cache, re-downloads the files and refreshes the list.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode== RESULT_OK){
            downloadFileFromServer();
        }
    }
}
