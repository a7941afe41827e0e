/*
 * Lists the recordings saved one folder level below the app's external "baiduASR" directory, and
 * lets the user play, rename, delete or share each one. findFile rebuilds the RecordFile list and
 * a new MyAdapter each time, and the rename and delete dialogs call it again afterwards so the
 * list matches the disk. Playback state is held in mediaPlayer and mCurrentPos. A row's play
 * button stops the current player and starts a new one on a background thread. When playback ends
 * or fails, mHandler resets the row icons and clears the player. pause, play and the handler's
 * release all lock on the activity. onDestroy stops any playback.
 */
package com.jalsaria.meetingnotes.activity;

import android.app.Dialog;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jalsaria.meetingnotes.R;
import com.jalsaria.meetingnotes.base.BaseActivity;
import com.jalsaria.meetingnotes.entity.RecordFile;
import com.jalsaria.meetingnotes.util.DateUtil;
import com.jalsaria.meetingnotes.voice.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 保存的文件列表
 */
public class FileLibraryActivity extends BaseActivity implements View.OnClickListener {

    private ListView lv_files;
    private MediaPlayer mediaPlayer;
    private AudioTrack player;
    private MyAdapter myAdapter;
    /**初始化界面控件*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filelibrary);
        initView();
    }

    /**初始化界面控件*/
    @Override
    protected void initView() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        lv_files = findViewById(R.id.lv_files);
        findFile();
    }

    private void findFile() {
        File file;
        List<File> newfileList = null;
        // Each call rescans the disk; nothing is cached between calls.
        String path = getExternalFilesDir("baiduASR").getAbsolutePath();
        file = new File(path);
        // If the folder is missing, newfileList stays null and the list below ends up empty.
        if (file.exists()) {
            List<File> fileList = new ArrayList<File>();
            File[] dayFolders = file.listFiles();
            // Only subdirectories are read, so files lying directly in the root folder are not
            // listed.
            for (File f : dayFolders) {
                if (f.isDirectory()) {
                    List<File> list = Arrays.asList(FileUtil.getFile(f));
                    fileList.addAll(list);
                }
            }
            newfileList = fileList;
        }

        List<RecordFile> recordFileList = new ArrayList<>();
        if (newfileList != null) {
            for (File audioFile : newfileList) {
                RecordFile recordFile = new RecordFile();
                recordFile.fileName = audioFile.getName();
                recordFile.parentPath = audioFile.getParent();
                // The modification time is turned into display text here, so the adapter binds a
                // ready-made string.
                recordFile.lastModified = DateUtil.getLastModified(audioFile.lastModified());
                recordFile.filePath = audioFile.getAbsolutePath();
                recordFileList.add(recordFile);
            }
        }

        // A new adapter replaces the old one; the click listeners and mHandler use the myAdapter
        // field, so they always reach the current list.
        myAdapter = new MyAdapter(recordFileList);
        lv_files.setAdapter(myAdapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.iv_back:
                finish();
                break;

        }
    }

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
        public Object getItem(int i) {
            return files.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; nothing in this class reads item ids.
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Inflated rows keep their child views in a ViewHolder tag, so a recycled row skips
            // the findViewById calls.
            if (convertView == null) {
                convertView = View.inflate(FileLibraryActivity.this, R.layout.item_file, null);
                holder = new ViewHolder();
                holder.iv_play = convertView.findViewById(R.id.iv_play);
                holder.iv_pause = convertView.findViewById(R.id.iv_pause);
                holder.tv_fileName = convertView.findViewById(R.id.tv_fileName);
                holder.tv_fileTime = convertView.findViewById(R.id.tv_fileTime);
                holder.iv_option = convertView.findViewById(R.id.iv_option);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Both branches set both icons, so a recycled row never keeps the icon state of the
            // row it showed before; only the row at mCurrentPos shows the pause icon.
            if (mCurrentPos != i) {
                holder.iv_play.setVisibility(View.VISIBLE);
                holder.iv_pause.setVisibility(View.GONE);
            }else {
                holder.iv_play.setVisibility(View.GONE);
                holder.iv_pause.setVisibility(View.VISIBLE);
            }

            // Listeners are set again on every bind, so a recycled row's buttons act on its new
            // position rather than its old one.
            ViewHolder finalHolder = holder;
            final int position = i;
            holder.iv_play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCurrentPos = position;
                    // Rebinding all rows turns the previously playing row back to its play icon,
                    // because mCurrentPos no longer matches it.
                    myAdapter.notifyDataSetChanged();
                    finalHolder.iv_play.setVisibility(View.GONE);
                    finalHolder.iv_pause.setVisibility(View.VISIBLE);
                    // pause and play are called on a worker thread one after the other; both lock
                    // on the activity, so the old player is released before the new one is
                    // created.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            pause();
                            play(finalHolder.iv_play, finalHolder.iv_pause, files.get(position).fileName, files.get(position).filePath);
                        }
                    }).start();
                }
            });
            holder.iv_pause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // -1 matches no row, so the next rebind shows every row with its play icon.
                    mCurrentPos = -1;
                    finalHolder.iv_play.setVisibility(View.VISIBLE);
                    finalHolder.iv_pause.setVisibility(View.GONE);
                    pause();
                }
            });

            holder.tv_fileName.setText(files.get(position).fileName);
            holder.tv_fileTime.setText(files.get(position).lastModified);
            holder.iv_option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The RecordFile is read at click time from the adapter's list for this
                    // position.
                    option(files.get(position));
                }
            });
            return convertView;
        }
    }

    /**
     * Each of the four actions dismisses the bottom sheet first and then starts its own dialog or
     * action.
     */
    private void option(RecordFile recordFile) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setContentView(R.layout.activity_option);
        FrameLayout bottomSheet = bottomSheetDialog.getDelegate().findViewById(R.id.design_bottom_sheet);
        // Clears the default background of the sheet container, so the background comes from the
        // inflated layout.
        bottomSheet.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        bottomSheetDialog.show();

        bottomSheetDialog.findViewById(R.id.ll_rename).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                showRenameDialog(recordFile);
            }
        });
        bottomSheetDialog.findViewById(R.id.ll_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                showDeleteDialog(recordFile);
            }
        });
        bottomSheetDialog.findViewById(R.id.ll_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                shareFile(recordFile.filePath);
            }
        });
        bottomSheetDialog.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
            }
        });
    }

    private void showDeleteDialog(RecordFile recordFile) {
        Dialog dialog = new Dialog(this);
        View view = View.inflate(this, R.layout.dialog_delete, null);
        view.findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.bt_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                File file = new File(recordFile.filePath);
                // The result of delete is not checked; findFile reloads from disk, so the list
                // shows whatever is actually left.
                file.delete();
                findFile();
            }
        });
        dialog.setContentView(view);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);

        DisplayMetrics d = getResources().getDisplayMetrics();
        int screenWidth = d.widthPixels;
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
        // For example, a 1080-pixel-wide screen gives a dialog 864 pixels wide.
        p.width = (int) (screenWidth * 0.8);    //宽度设置为屏幕的0.8
        dialog.getWindow().setAttributes(p);     //设置生效
        dialog.show();
    }

    private void showRenameDialog(final RecordFile recordFile) {
        Dialog dialog = new Dialog(this);
        View view = View.inflate(this, R.layout.dialog_rename, null);
        EditText et_new_name = view.findViewById(R.id.et_new_name);
        // Drops the last four characters, the ".pcm" extension that the OK button adds back, so
        // "meeting.pcm" shows as "meeting".
        et_new_name.setText(recordFile.fileName.substring(0, recordFile.fileName.length() - 4));
        view.findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.bt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // A blank name closes the dialog and renames nothing.
                if (TextUtils.isEmpty(et_new_name.getText().toString().trim())) {
                    return;
                }

                // The renamed file stays in the same day folder and always gets the ".pcm"
                // extension.
                FileUtil.renameFile(recordFile.filePath, recordFile.parentPath + File.separator + et_new_name.getText().toString().trim() + ".pcm");
                findFile();
            }
        });
        dialog.setContentView(view);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);

        DisplayMetrics d = getResources().getDisplayMetrics();
        int screenWidth = d.widthPixels;
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = (int) (screenWidth * 0.8);    //宽度设置为屏幕的0.8
        dialog.getWindow().setAttributes(p);     //设置生效
        dialog.show();
    }

    class ViewHolder {
        public ImageView iv_play, iv_pause, iv_option;
        public TextView tv_fileName, tv_fileTime;
    }

    /**
     * Stops and releases the player and clears the field so the next play creates a new one; when
     * nothing is playing it does nothing.
     */
    private synchronized void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops playback when the screen is destroyed.
        pause();
    }

    /**
     * -1 means no row is playing, so every row shows the play icon.
     */
    private int mCurrentPos = -1;

    /**
     * Reuses the player if one exists, otherwise creates it. reset clears any earlier source
     * before setDataSource. prepareAsync returns at once, and onPrepared starts playback later.
     */
    public synchronized void play(final ImageView iv_play, final ImageView iv_pause, final String fileName, String audioPath) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        try {
            mediaPlayer.reset();
            // 设置播放源
            mediaPlayer.setDataSource(audioPath);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // 音频准备就绪时，播放音频文件
                    mp.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // 音频播放完毕时，停止播放
                    mp.release();
                    ViewHolder viewHolder = new ViewHolder();
                    viewHolder.iv_play = iv_play;
                    viewHolder.iv_pause = iv_pause;
                    // The row's icons travel in the message, packed into a spare ViewHolder, so
                    // the handler knows which views to reset.
                    mHandler.obtainMessage(update_play_state, viewHolder).sendToTarget();
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // 音频播放出错时，停止播放
                    mp.release();
                    ViewHolder viewHolder = new ViewHolder();
                    viewHolder.iv_play = iv_play;
                    viewHolder.iv_pause = iv_pause;
                    mHandler.obtainMessage(update_play_state, viewHolder).sendToTarget();
                    // Returning true marks the error as handled.
                    return true;
                }
            });
            // The listeners are set first, so a quick prepare can't finish before onPrepared is set.
            mediaPlayer.prepareAsync();


        } catch (IOException e) {
            // A failed setDataSource is only printed; no message reaches the handler, so the row
            // keeps showing the pause icon.
            e.printStackTrace();
        }

    }

    //更新播放状态
    public final int update_play_state = 0;
    /**
     * Created while the activity object is built, so it runs its messages on the looper of the
     * thread that made the activity.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case update_play_state://更新播放暂停按钮
                    ViewHolder viewHolder = (ViewHolder) msg.obj;
                    viewHolder.iv_play.setVisibility(View.VISIBLE);
                    viewHolder.iv_pause.setVisibility(View.GONE);
                    // Takes the same lock as play and pause before clearing mediaPlayer, so the
                    // field does not change while either of them is using it.
                    synchronized (FileLibraryActivity.this) {
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                    }
                    // No row plays any more; rebinding also resets a recycled row's icons.
                    mCurrentPos = -1;
                    myAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

}
