/*
 * Tests the exported-notes list, the note viewer and the drafts list. Helpers make folders under
 * the app's external files directory, register cloud files directly on the shared server, read
 * files as UTF-8, and open a row's option sheet to click one action. Opening the exported-notes
 * screen downloads the user's cloud files into MeetingNotes next to local ones and caches the
 * server's list; renames and deletes then act on both the local file and the server record. Drafts
 * are JSON TempSaveInfo files in TempSave, checked for ordering, opening, renaming, deleting and
 * exporting into an order.
 */
package com.jalsaria.meetingnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalsaria.meetingnotes.activity.LookTempActivity;
import com.jalsaria.meetingnotes.activity.NotOutFileActivity;
import com.jalsaria.meetingnotes.activity.OrderPayActivity;
import com.jalsaria.meetingnotes.activity.OutFileActivity;
import com.jalsaria.meetingnotes.entity.OrderResponse;
import com.jalsaria.meetingnotes.entity.TempSaveInfo;
import com.jalsaria.meetingnotes.util.WorldUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.StubServer;

public class NoteFilesTest extends AppTestBase {

    private static File folder(String name) {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(name);
        // The directory is created so tests can write files before the app has touched it.
        dir.mkdirs();
        return dir;
    }

    private static StubServer.StoredFile cloudFile(StubServer.User user, String name, String text) {
        // Synchronized so that taking the id from the list size and adding the file happen
        // together. Both url and fullurl are derived from that id.
        synchronized (server) {
            StubServer.StoredFile file = new StubServer.StoredFile();
            file.id = server.files.size() + 1;
            file.userId = user.id;
            file.filename = name;
            file.url = "/uploads/" + file.id;
            file.fullurl = "http://notes.example" + file.url;
            file.bytes = text.getBytes(StandardCharsets.UTF_8);
            server.files.add(file);
            return file;
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String clipboard() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static ListView list(Activity a) {
        // Idles first so pending adapter updates are applied before rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        return a.findViewById(R.id.lv_files);
    }

    private static void option(Activity a, int row, int action) {
        // Opens the option sheet of the given row, then clicks the chosen action in that sheet.
        list(a).getChildAt(row).findViewById(R.id.iv_option).performClick();
        dialog().findViewById(action).performClick();
    }

    private static String name(Activity a, int row) {
        return ((TextView) list(a).getChildAt(row).findViewById(R.id.tv_fileName)).getText().toString();
    }

    @Test
    public void listsLocalAndCloudNotesRenamesCopiesDeletes() throws Exception {
        StubServer.User user = loggedInUser();
        Files.write(new File(folder("MeetingNotes"), "本地.doc").toPath(), "本地笔记".getBytes(StandardCharsets.UTF_8));
        StubServer.StoredFile cloud = cloudFile(user, "云端.txt", "云端笔记");
        // This cloud name reaches outside the folder. The list must hold only the local note and
        // the other cloud note, and no file may be written beside MeetingNotes.
        cloudFile(user, "../outside.txt", "不该下载");

        OutFileActivity out = start(OutFileActivity.class);
        waitFor(() -> list(out).getAdapter().getCount() == 2);
        assertEquals("云端笔记", read(new File(folder("MeetingNotes"), "云端.txt")));
        assertFalse(new File(folder("MeetingNotes").getParentFile(), "outside.txt").exists());
        assertTrue(WorldUtil.readDownloadJson(out).contains("云端.txt"));

        // The two rows have no fixed order, so the cloud note's row is found by name.
        int row = name(out, 0).equals("云端.txt") ? 0 : 1;
        option(out, row, R.id.ll_copy);
        waitFor(() -> "复制成功".equals(toast()));
        assertEquals("云端笔记", clipboard());
        option(out, row, R.id.ll_share);
        waitFor(() -> "没有可以分享的应用".equals(ShadowToast.getTextOfLatestToast()));

        option(out, row, R.id.ll_rename);
        ((EditText) dialog().findViewById(R.id.et_new_name)).setText("  ");
        // A blank new name leaves the file under its old name.
        dialog().findViewById(R.id.bt_ok).performClick();
        assertTrue(new File(folder("MeetingNotes"), "云端.txt").exists());
        option(out, row, R.id.ll_rename);
        // The rename box is prefilled with the name minus its extension, and the extension is
        // kept, so "周报" becomes 周报.txt.
        assertEquals("云端", ((EditText) dialog().findViewById(R.id.et_new_name)).getText().toString());
        ((EditText) dialog().findViewById(R.id.et_new_name)).setText("周报");
        dialog().findViewById(R.id.bt_ok).performClick();
        assertEquals("云端笔记", read(new File(folder("MeetingNotes"), "周报.txt")));
        // The server record is renamed asynchronously, after the local file.
        waitFor(() -> "周报.txt".equals(cloud.filename));

        // opened again, the screen caches the server's list with the new name
        OutFileActivity again = start(OutFileActivity.class);
        waitFor(() -> WorldUtil.readDownloadJson(again).contains("周报.txt") && !dialog().isShowing());
        row = name(again, 0).equals("周报.txt") ? 0 : 1;
        option(again, row, R.id.ll_delete);
        dialog().findViewById(R.id.bt_delete).performClick();
        assertFalse(new File(folder("MeetingNotes"), "周报.txt").exists());
        // Deleting removes the local file, sets the server record's status to 2 and leaves one row
        // in the list.
        waitFor(() -> cloud.status == 2);
        assertEquals(1, list(again).getAdapter().getCount());
    }

    @Test
    public void opensEditsAndSavesANoteOverItsCloudCopy() throws Exception {
        StubServer.User user = loggedInUser();
        StubServer.StoredFile cloud = cloudFile(user, "周会.doc", "第一版");
        OutFileActivity out = start(OutFileActivity.class);
        waitFor(() -> list(out).getAdapter().getCount() == 1);
        list(out).performItemClick(list(out).getChildAt(0), 0, 0);
        // The row click starts the viewer for a result. The test starts it with that same intent
        // and later answers the request.
        Intent open = shadowOf(out).getNextStartedActivityForResult().intent;
        LookTempActivity look = start(LookTempActivity.class, open);
        waitFor(() -> !dialog().isShowing());
        assertEquals("周会", ((TextView) look.findViewById(R.id.tv_title)).getText().toString());
        EditText content = look.findViewById(R.id.et_content);
        assertEquals("第一版", content.getText().toString());

        // Copy and send are both refused for a non-VIP user. Only the server user's level is
        // changed before the next copy succeeds.
        look.findViewById(R.id.bt_copy).performClick();
        waitForToast("您还未开通VIP，请先开通！");
        look.findViewById(R.id.bt_send).performClick();
        waitFor(() -> !dialog().isShowing());
        assertEquals("您还未开通VIP，请先开通！", toast());
        user.viplevel = 1;
        look.findViewById(R.id.bt_copy).performClick();
        waitForToast("复制成功");
        assertEquals("第一版", clipboard());

        look.findViewById(R.id.bt_edit).performClick();
        content.setText("第二版");
        // Saving writes the local file, returns RESULT_OK and overwrites the cloud copy in place,
        // so the user still has exactly one server file.
        look.findViewById(R.id.bt_save).performClick();
        assertTrue(look.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(look).getResultCode());
        assertEquals("第二版", read(new File(folder("MeetingNotes"), "周会.doc")));
        waitFor(() -> "第二版".equals(new String(cloud.bytes, StandardCharsets.UTF_8)));
        assertTrue(cloud.fullurl.startsWith("https://notes.example/"));
        assertEquals(1, server.files.stream().filter(f -> f.userId == user.id).count());

        Object shown = list(out).getAdapter();
        // An OK result makes the list download again, which installs a new adapter instance.
        shadowOf(out).receiveResult(open, Activity.RESULT_OK, null);
        waitFor(() -> list(out).getAdapter() != shown); // downloaded again
        assertEquals(1, list(out).getAdapter().getCount());

        option(out, 0, R.id.ll_rename);
        ((EditText) dialog().findViewById(R.id.et_new_name)).setText("例会");
        dialog().findViewById(R.id.bt_ok).performClick();
        assertTrue(new File(folder("MeetingNotes"), "例会.doc").exists());
        waitFor(() -> "例会.doc".equals(cloud.filename));

        // An empty .docx checks that renaming keeps that extension: no 周报.doc may appear.
        Files.write(new File(folder("MeetingNotes"), "纪要.docx").toPath(), new byte[0]);
        OutFileActivity docx = start(OutFileActivity.class);
        waitFor(() -> list(docx).getAdapter().getCount() == 2 && !dialog().isShowing());
        option(docx, name(docx, 0).equals("纪要.docx") ? 0 : 1, R.id.ll_rename);
        ((EditText) dialog().findViewById(R.id.et_new_name)).setText("周报");
        dialog().findViewById(R.id.bt_ok).performClick();
        assertFalse(new File(folder("MeetingNotes"), "周报.doc").exists());
    }

    @Test
    public void draftsListOpenRenameDeleteAndExport() throws Exception {
        StubServer.User user = loggedInUser();
        File drafts = folder("TempSave");
        // Each entry is file name, content and last-modified time in ms. The newer draft
        // (2000000000000) is expected in row 0, so the list runs newest first.
        for (String[] d : new String[][]{{"草稿一.txt", "第一份草稿", "1000000000000"}, {"草稿二.txt", "第二份草稿", "2000000000000"}}) {
            TempSaveInfo info = new TempSaveInfo();
            info.content = d[1];
            info.type = "3";
            info.timecount = "0天0小时2分0秒";
            File file = new File(drafts, d[0]);
            Files.write(file.toPath(), new Gson().toJson(info).getBytes(StandardCharsets.UTF_8));
            file.setLastModified(Long.parseLong(d[2]));
        }
        NotOutFileActivity notOut = start(NotOutFileActivity.class);
        assertEquals("已保存文件", ((TextView) notOut.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("草稿二.txt", name(notOut, 0));
        assertEquals("草稿一.txt", name(notOut, 1));

        list(notOut).performItemClick(list(notOut).getChildAt(1), 1, 0);
        LookTempActivity look = (LookTempActivity) next(notOut);
        assertEquals("第一份草稿", ((EditText) look.findViewById(R.id.et_content)).getText().toString());

        // Row 1 is the older draft, renamed here to 项目会.txt; the newer draft in row 0 is then
        // deleted.
        option(notOut, 1, R.id.ll_rename);
        ((EditText) dialog().findViewById(R.id.et_new_name)).setText("项目会");
        dialog().findViewById(R.id.bt_ok).performClick();
        assertTrue(new File(drafts, "项目会.txt").exists());
        option(notOut, 0, R.id.ll_delete);
        dialog().findViewById(R.id.bt_delete).performClick();
        assertFalse(new File(drafts, "草稿二.txt").exists());
        assertEquals(1, list(notOut).getAdapter().getCount());

        // Exporting the remaining draft finishes the screen and creates an order carrying the
        // draft's content and time count. It also writes the order number back into the draft's
        // JSON.
        option(notOut, 0, R.id.ll_out);
        waitFor(notOut::isFinishing);
        Intent pay = shadowOf(notOut).getNextStartedActivity();
        assertEquals(OrderPayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("第一份草稿", pay.getStringExtra("content"));
        String orderSn = ((OrderResponse) pay.getSerializableExtra("OrderResponse")).order_sn;
        StubServer.Order order = server.orders.stream().filter(o -> o.order_sn.equals(orderSn)).findFirst().get();
        assertEquals(user.id, order.user_id);
        assertEquals("0天0小时2分0秒", order.timecount);
        assertEquals(orderSn, new Gson().fromJson(read(new File(drafts, "项目会.txt")), TempSaveInfo.class).order_sn);
    }
}
