/*
 * Checks the recordings list screen with one file in it. The file is listed by name, and play
 * swaps to pause and back once the 2-second clip ends. The share option reports that no app can
 * take the file, a blank rename is refused, and a real rename moves the file. Deleting removes the
 * file and empties the list.
 */
package com.jalsaria.meetingnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaria.meetingnotes.activity.FileLibraryActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

public class FileLibraryTest extends AppTestBase {

    @Test
    public void listsPlaysRenamesDeletesAndShares() throws Exception {
        loggedInUser();
        // This first instance only supplies getExternalFilesDir, so the file can be placed before
        // the screen that lists it is started.
        FileLibraryActivity probe = start(FileLibraryActivity.class);
        File day = new File(probe.getExternalFilesDir("baiduASR"), "2022-11-17");
        day.mkdirs();
        File wav = new File(day, "录音_20221117093005.wav");
        // 44 zero bytes, the size of a canonical WAV header, give a file for the list to show.
        Files.write(wav.toPath(), new byte[44]);
        // the host has no audio decoder: tell its media player how long this recording is
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));

        FileLibraryActivity library = start(FileLibraryActivity.class);
        ListView list = library.findViewById(R.id.lv_files);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals(wav.getName(), ((TextView) row.findViewById(R.id.tv_fileName)).getText().toString());

        row.findViewById(R.id.iv_play).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_pause).getVisibility());
        // Each pass advances the clock 500 ms until playback ends and the play icon comes back.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return row.findViewById(R.id.iv_play).getVisibility() == View.VISIBLE;
        });
        assertEquals(View.GONE, row.findViewById(R.id.iv_pause).getVisibility());
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.iv_play).getVisibility());

        row.findViewById(R.id.iv_option).performClick();
        dialog().findViewById(R.id.ll_share).performClick();
        // No installed app takes the share intent in the test environment, so the screen shows its
        // fallback toast.
        assertEquals("没有可以分享的应用", ShadowToast.getTextOfLatestToast());

        row.findViewById(R.id.iv_option).performClick();
        dialog().findViewById(R.id.ll_rename).performClick();
        Dialog rename = dialog();
        // The rename box is prefilled with the file name minus its extension.
        assertEquals("录音_20221117093005", ((EditText) rename.findViewById(R.id.et_new_name)).getText().toString());
        ((EditText) rename.findViewById(R.id.et_new_name)).setText(" ");
        rename.findViewById(R.id.bt_ok).performClick();
        // A blank name leaves the file where it was.
        assertTrue(wav.exists());

        row.findViewById(R.id.iv_option).performClick();
        dialog().findViewById(R.id.ll_rename).performClick();
        ((EditText) dialog().findViewById(R.id.et_new_name)).setText("周会");
        dialog().findViewById(R.id.bt_ok).performClick();
        // The renamed file ends in .pcm rather than keeping its original .wav extension.
        File renamed = new File(day, "周会.pcm");
        assertTrue(renamed.exists());
        assertFalse(wav.exists());

        // Idling lets the list rebuild its rows before its new first row is used.
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).findViewById(R.id.iv_option).performClick();
        dialog().findViewById(R.id.ll_delete).performClick();
        dialog().findViewById(R.id.bt_delete).performClick();
        assertFalse(renamed.exists());
        // Deletion goes through a second confirm dialog, and the adapter is empty right after it.
        assertEquals(0, list.getAdapter().getCount());
    }
}
