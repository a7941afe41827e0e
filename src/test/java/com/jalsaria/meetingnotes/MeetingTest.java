/*
 * Drives the meeting screen under Robolectric. Each test first points a system property at a fresh
 * temporary file, and say appends dictated lines to it. dictate then opens MeetingActivity, clicks
 * the wave view and idles the main looper so those lines appear in the content field. The tests
 * check the timestamped title and recording file, pause and resume timing, the VIP gate on
 * long-click copying, saving a note that is then uploaded, and exporting content into a payment
 * order.
 */
package com.jalsaria.meetingnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.jalsaria.meetingnotes.activity.MeetingActivity;
import com.jalsaria.meetingnotes.activity.OrderPayActivity;
import com.jalsaria.meetingnotes.base.BaseApplication;
import com.jalsaria.meetingnotes.entity.OrderResponse;
import com.jalsaria.meetingnotes.util.DateUtil;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

import stubserver.StubServer;

public class MeetingTest extends AppTestBase {

    private File speech;
    private StubServer.User user;

    @Before
    public void speak() throws Exception {
        // A new file per test keeps lines dictated in one test out of the next.
        speech = File.createTempFile("speech", ".txt");
        System.setProperty("iflytek.speech.file", speech.getPath());
        user = loggedInUser();
    }

    private void say(String... lines) throws Exception {
        // Appends rather than overwrites, so lines said after a pause follow the earlier ones.
        // Each line gets a trailing newline, so say("a", "b") appends "a\nb\n". With no arguments
        // it appends nothing.
        Files.write(speech.toPath(), lines.length == 0 ? new byte[0] : (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /**Opens the meeting screen and dictates the given lines.*/
    private MeetingActivity dictate(String... lines) throws Exception {
        say(lines);
        MeetingActivity meeting = start(MeetingActivity.class);
        // Waits for the dialog shown on opening to close, so the click reaches the wave view.
        waitFor(() -> !dialog().isShowing());
        meeting.findViewById(R.id.wave_view).performClick();
        // Five seconds of simulated looper time lets the dictated lines reach the content field
        // before the caller asserts on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return meeting;
    }

    @Test
    public void dictatesPausesAndResumes() throws Exception {
        MeetingActivity meeting = dictate("大家好", "开始 开会");
        assertTrue(text(meeting, R.id.et_title).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Each dictated line is followed by a newline, two spaces and a period, so two lines
        // produce this string.
        assertEquals("大家好\n  .开始 开会\n  .", text(meeting, R.id.et_content));
        File day = new File(meeting.getExternalFilesDir("baiduASR"), DateUtil.getCurrentDay());
        assertTrue(day.listFiles()[0].getName().matches("录音_\\d{14}\\.wav"));

        // The 50 ms sleep before pausing gives the accumulated totalTime a lower bound that the
        // next assertion can check.
        Thread.sleep(50);
        meeting.findViewById(R.id.iv_speech_pause).performClick();
        assertTrue(BaseApplication.totalTime >= 50);
        assertEquals(View.VISIBLE, meeting.findViewById(R.id.iv_speech_play).getVisibility());

        // This line is appended only while paused, so it appears only after playback resumes.
        say("第三句");
        meeting.findViewById(R.id.iv_speech_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("大家好\n  .开始 开会\n  .第三句\n  .", text(meeting, R.id.et_content));
        // non-VIP users can't copy or paste the text
        assertFalse(meeting.findViewById(R.id.et_content).isLongClickable());
    }

    @Test
    public void vipUserCanCopy() throws Exception {
        user.viplevel = 1;
        MeetingActivity meeting = start(MeetingActivity.class);
        waitFor(() -> !dialog().isShowing());
        assertTrue(meeting.findViewById(R.id.et_content).isLongClickable());
    }

    @Test
    public void saveWritesTheNoteAndUploadsIt() throws Exception {
        MeetingActivity empty = start(MeetingActivity.class);
        // Saving with nothing dictated is refused with a toast and writes no file.
        empty.findViewById(R.id.bt_save).performClick();
        assertEquals("没有需要保存的会议记录", toast());

        MeetingActivity meeting = dictate("会议 纪要");
        String title = text(meeting, R.id.et_title);
        meeting.findViewById(R.id.bt_save).performClick();
        Dialog rename = dialog();
        ((EditText) rename.findViewById(R.id.et_rename)).setText("  ");
        // A blank rename still saves, using the default timestamped name that the pattern below
        // expects.
        rename.findViewById(R.id.bt_ok).performClick();
        assertTrue(meeting.isFinishing());
        File[] notes = meeting.getExternalFilesDir("MeetingNotes").listFiles();
        assertEquals(1, notes.length);
        assertTrue(notes[0].getName().matches("会议记录_\\d{14}\\.doc"));
        // The saved note starts with the title on its own line, followed by the dictated content.
        assertEquals(title + "\n会议 纪要\n  .", new String(Files.readAllBytes(notes[0].toPath()), StandardCharsets.UTF_8));

        waitForToast("文件已上传到云端");
        // The server's newest stored file is the upload from this save.
        StubServer.StoredFile stored = server.files.get(server.files.size() - 1);
        assertEquals(notes[0].getName(), stored.filename);
        assertTrue(stored.fullurl.startsWith("https://upload.notes-cloud.example/uploads/"));
    }

    @Test
    public void exportSheetCreatesAnOrder() throws Exception {
        // With no lines dictated, export from the edit sheet closes the sheet and shows the
        // nothing-to-save toast instead of creating an order.
        MeetingActivity meeting = dictate();
        meeting.findViewById(R.id.bt_edit).performClick();
        dialog().findViewById(R.id.ll_world).performClick();
        assertFalse(dialog().isShowing());
        assertEquals("没有需要保存的会议记录", toast());

        MeetingActivity speaking = dictate("导出 这段");
        // Sleeping over a second before the pause makes the recorded time at least one second,
        // which the seconds pattern below requires.
        Thread.sleep(1100);
        speaking.findViewById(R.id.iv_speech_pause).performClick();
        speaking.findViewById(R.id.bt_edit).performClick();
        dialog().findViewById(R.id.ll_txt).performClick();
        waitFor(() -> {
            // onCreate's permission request is started too; the order opens an explicit screen
            Intent next = shadowOf(speaking).peekNextStartedActivity();
            return next != null && next.getComponent() != null;
        });
        Intent pay = shadowOf(speaking).getNextStartedActivity();
        assertEquals(OrderPayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("Txt", pay.getStringExtra("outType"));
        OrderResponse order = (OrderResponse) pay.getSerializableExtra("OrderResponse");
        // Looks up the server's copy of the order by the order number carried in the intent, to
        // check what the app sent.
        StubServer.Order stored = server.orders.stream().filter(o -> o.order_sn.equals(order.order_sn)).findFirst().get();
        assertEquals("3", stored.type);
        // at least the second slept between dictation and pause; a slow machine may count more
        assertTrue(stored.timecount, stored.timecount.matches("0天0小时0分[1-9]\\d?秒"));
        // The exported content is the title joined directly to the text, with no newline between
        // them, unlike the saved note file.
        assertEquals(text(speaking, R.id.et_title) + "导出 这段\n  .", pay.getStringExtra("content"));
    }
}
