/*
 * Lists the draft files saved in the app's external "TempSave" folder and lets the user open,
 * rename, delete or export each one. findNotOutFile reads that folder into RecordFile rows, and
 * rename and delete call it again after changing the disk, so the list always comes from the
 * folder. Tapping a row reads the draft's JSON and opens LookTempActivity. Each row's option icon
 * opens a bottom sheet whose actions close it first, then run the rename dialog, the delete dialog
 * or outFile. outFile requests an order from the draft's type and timecount, writes the returned
 * order number back into the draft file and hands off to OrderPayActivity.
 */
package com.jalsaria.meetingnotes.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.jalsaria.meetingnotes.entity.OrderResponse;
import com.jalsaria.meetingnotes.entity.OutWardParams;
import com.jalsaria.meetingnotes.entity.RecordFile;
import com.jalsaria.meetingnotes.entity.TempSaveInfo;
import com.jalsaria.meetingnotes.http.HttpFactory;
import com.jalsaria.meetingnotes.http.HttpObserver;
import com.jalsaria.meetingnotes.http.RxUtils;
import com.jalsaria.meetingnotes.util.DateUtil;
import com.jalsaria.meetingnotes.util.WorldUtil;
import com.jalsaria.meetingnotes.voice.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * @Des: 已保存文件
 */
public class NotOutFileActivity extends BaseActivity implements View.OnClickListener {
    private ListView         lv_files;
    /**
     * Replaced by a new adapter on every findNotOutFile call, so the item click always reads from
     * the latest file list.
     */
    private MyAdapter        adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outfile);
        // Runs after setContentView because initView looks up views in this layout.
        initView();
    }

    @Override
    protected void initView() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText("已保存文件");

        lv_files = findViewById(R.id.lv_files);
        lv_files.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row position indexes the adapter's RecordFile list, which is in the order
                // findNotOutFile built it.
                RecordFile fileInfo = (RecordFile) adapter.getItem(position);
                // The file name is the key for readTempSaveJson. The draft's text goes on to
                // LookTempActivity with the file, as the RecordFile it reads.
                String json = WorldUtil.readTempSaveJson(NotOutFileActivity.this, fileInfo.fileName);
                TempSaveInfo tempSaveInfo = new Gson().fromJson(json, TempSaveInfo.class);
                Intent intent = new Intent(NotOutFileActivity.this, LookTempActivity.class);
                // The name is passed on its own as well as inside the RecordFile extra.
                intent.putExtra("fileName", fileInfo.fileName);
                fileInfo.fileContent = tempSaveInfo.content;
                intent.putExtra("RecordFile", fileInfo);
                startActivity(intent);
            }
        });

        // Fills the list once on start; rename and delete call it again to reread the folder.
        findNotOutFile();
    }

    /**
     * Rebuilds the rows from the folder contents each time and installs a fresh adapter, rather
     * than changing the old list in place.
     */
    private void findNotOutFile() {
        // Same app-specific folder that outFile rebuilds, so both work on one set of files.
        String path = getExternalFilesDir("TempSave").getAbsolutePath();
        File parentFilePath = new File(path);

        // Stays null when the folder does not exist, which leaves recordFiles empty and the list
        // shows no rows.
        List<File> fileList = null;
        if (parentFilePath.exists()) {
            fileList = new ArrayList<>();
            File[] files = parentFilePath.listFiles();
            // The array order returned by FileUtil.compareFile is the row order, since the loops
            // below keep it as is.
            files = FileUtil.compareFile(files);
            for (File file : files) {
                fileList.add(file);
            }
        }

        List<RecordFile> recordFiles = new ArrayList<>();
        if (fileList != null) {
            for (File file : fileList) {
                RecordFile recordFile = new RecordFile();
                recordFile.fileName = file.getName();
                recordFile.parentPath = file.getParent();
                // The millisecond timestamp becomes the display string that the adapter puts in
                // tv_fileTime.
                recordFile.lastModified = DateUtil.getLastModified(file.lastModified());
                // filePath is what delete removes and rename moves; parentPath is where the
                // renamed file is placed.
                recordFile.filePath = file.getAbsolutePath();
                recordFiles.add(recordFile);
            }
        }

        adapter = new MyAdapter(recordFiles);
        lv_files.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    /**
     * A new sheet is built on each tap, and each of its listeners holds this fileInfo.
     */
    private void option(RecordFile fileInfo) {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setContentView(R.layout.activity_option);
        View bottomSheet = bottomSheetDialog.getDelegate().findViewById(R.id.design_bottom_sheet);
        // Clears the Material sheet container's own background so only the inflated layout's
        // background shows.
        bottomSheet.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        bottomSheetDialog.show();

        bottomSheetDialog.findViewById(R.id.ll_rename).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                showRenameDialog(fileInfo);
            }
        });

        bottomSheetDialog.findViewById(R.id.ll_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                showDeleteDialog(fileInfo);
            }
        });

        // This layout is shared, so this screen hides share and shows the export entry in its
        // place.
        bottomSheetDialog.findViewById(R.id.ll_share).setVisibility(View.GONE);
        bottomSheetDialog.findViewById(R.id.ll_out).setVisibility(View.VISIBLE);
        bottomSheetDialog.findViewById(R.id.ll_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                outFile(fileInfo.fileName);
            }
        });

        bottomSheetDialog.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
            }
        });
    }

    /**
     * Needs the draft's JSON to be readable under fileName, since type, timecount and content all
     * come from it.
     */
    private void outFile(String fileName) {
        String json = WorldUtil.readTempSaveJson(NotOutFileActivity.this, fileName);
        TempSaveInfo info = new Gson().fromJson(json, TempSaveInfo.class);

        OutWardParams params = new OutWardParams();
        params.type = info.type;
        params.timecount = info.timecount;
        params.method = "app";
        HttpFactory.getSingleAppHttpService().outWard(params)
                .compose(RxUtils.applySchedulers())
                .subscribe(new HttpObserver<OrderResponse>(this, "正在生成订单...") {
                    @Override
                    public void onSuccess(OrderResponse data) {
                        if (data != null) {
                            Intent intent = new Intent(NotOutFileActivity.this, OrderPayActivity.class);
                            intent.putExtra("outType", "Txt");
                            intent.putExtra("content", info.content);
                            intent.putExtra("OrderResponse", data);
                            // The order number goes into the draft JSON, so the saved file records
                            // which order it was exported under.
                            info.order_sn = data.order_sn;
                            String path = getExternalFilesDir("TempSave").getAbsolutePath();
                            File file = new File(path + File.separator + fileName);
                            // The old file is removed first, then the updated JSON is written
                            // under the same name, so the draft keeps its place and key.
                            file.delete();
                            WorldUtil.writeTxtToFile(new Gson().toJson(info), path, fileName);
                            startActivity(intent);
                            // Closes the list once the payment screen starts.
                            finish();
                        } else {
                            ToastUtils.showShort("订单生成失败");
                        }
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        super.onFailure(code, msg);
                    }
                });
    }

    private void showDeleteDialog(RecordFile fileInfo) {
        final Dialog dialog = new Dialog(this);
        View view = View.inflate(this, R.layout.dialog_delete, null);
        view.findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.bt_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                File file = new File(fileInfo.filePath);
                // The result of delete is not checked; findNotOutFile rereads the folder, so the
                // list shows whatever is left on disk.
                file.delete();
                findNotOutFile();
            }
        });

        dialog.setContentView(view);

        //得到对话框的窗口对象
        Window dialogWindow = dialog.getWindow();
        //指定背景
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);

        //获取屏幕宽高
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;

        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        // The dialog takes 80% of the screen width, e.g. 1080 px wide gives 864 px.
        params.width = (int) (screenWidth * 0.8);
        dialogWindow.setAttributes(params);
        dialog.show();
    }

    private void showRenameDialog(RecordFile fileInfo) {
        final Dialog dialog = new Dialog(this);
        View view = View.inflate(this, R.layout.dialog_rename, null);
        EditText et_new_name = view.findViewById(R.id.et_new_name);
        // Drops the last four characters as the extension, e.g. "notes.txt" shows "notes" in the
        // field.
        et_new_name.setText(fileInfo.fileName.substring(0, fileInfo.fileName.length() - 4));
        view.findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.bt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // The dialog is already closed, so a blank name just ends with nothing renamed.
                if (TextUtils.isEmpty(et_new_name.getText().toString().trim())) {
                    return;
                }

                // ".doc" is tested before ".txt"; a name containing neither is not renamed, but
                // the list is still reread.
                if (fileInfo.fileName.contains(".doc")) {
                    FileUtil.renameFile(fileInfo.filePath, fileInfo.parentPath + File.separator
                            + et_new_name.getText().toString().trim() + ".doc");
                } else if (fileInfo.fileName.contains(".txt")) {
                    FileUtil.renameFile(fileInfo.filePath, fileInfo.parentPath + File.separator
                            + et_new_name.getText().toString().trim() + ".txt");
                }

                findNotOutFile();
            }
        });

        dialog.setContentView(view);

        //得到对话框的窗口对象
        Window dialogWindow = dialog.getWindow();
        //指定背景
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);

        //获取屏幕宽高
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;

        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.width = (int) (screenWidth * 0.8);
        dialogWindow.setAttributes(params);
        dialog.show();
    }

    /**
     * Holds the list passed in; getItemId returns 0 for every row, which is harmless here because
     * the click handler uses position.
     */
    class MyAdapter extends BaseAdapter {
        List<RecordFile> files;

        public MyAdapter(List<RecordFile> files) {
            this.files = files;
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
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row is inflated only when there is no recycled view; recycled rows reuse the
            // holder stored in their tag.
            if (convertView == null) {
                convertView = View.inflate(NotOutFileActivity.this, R.layout.item_outfile, null);
                holder = new ViewHolder();
                holder.tv_fileName = convertView.findViewById(R.id.tv_fileName);
                holder.tv_fileTime = convertView.findViewById(R.id.tv_fileTime);
                holder.iv_option = convertView.findViewById(R.id.iv_option);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tv_fileName.setText(files.get(position).fileName);
            holder.tv_fileTime.setText(files.get(position).lastModified);
            // Set again on every bind, because a recycled row now stands for a different position.
            holder.iv_option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    option(files.get(position));
                }
            });

            return convertView;
        }
    }

    class ViewHolder {
        public TextView  tv_fileName;
        public TextView  tv_fileTime;
        public ImageView iv_option;
    }
}
