/*
 * Runs the picture-to-text screen end to end. picture() draws lines of text into a PNG.
 * cropAndReturn() answers the crop request PicToTextActivity starts: it drives CropImageActivity
 * through its picker, a small drag and the crop button, then hands the result back. The tests read
 * the recognised text from the content field, check the toasts for a blank or unreadable picture,
 * and save the text as a .doc note that reaches the StubServer.
 */
package com.jalsaria.meetingnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.jalsaria.meetingnotes.activity.PicToTextActivity;
import com.jalsaria.meetingnotes.crop.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/**
 * NATIVE graphics give bitmaps real pixels, so the decoded and cropped picture keeps the text
 * drawn into it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicToTextTest extends AppTestBase {

    /**A picture with the given lines of text, as a user's photo of a page would be.*/
    private static File picture(String... lines) throws Exception {
        // The picture is 900 wide and grows 110 pixels per line. Two lines give 340 rows with
        // baselines at 140 and 250, and no lines give a blank picture of 120 rows.
        BufferedImage image = new BufferedImage(900, 120 + 110 * lines.length, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(new Font("DejaVu Sans", Font.BOLD, 64));
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 60, 140 + 110 * i);
        }
        File file = File.createTempFile("page", ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    /**Answers the crop screen that PicToTextActivity opened: picks the picture, crops, returns.*/
    private static void cropAndReturn(PicToTextActivity pic, File picture) throws Exception {
        // The crop request must target CropImageActivity with request code 203. That screen asks
        // for a picture with ACTION_PICK straight away, and the answer is the file's Uri.
        ShadowActivity.IntentForResult crop = shadowOf(pic).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(203, crop.requestCode);
        CropImageActivity screen = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // drag the crop window's top left corner a little inwards
        View view = screen.findViewById(R.id.crop_image_view);
        BufferedImage image = ImageIO.read(picture);
        // The picture is fitted to the view's width and centred vertically, so top is the empty
        // band above it. For a 900 by 1600 view and the 900 by 340 picture, top = (1600 - 340) / 2
        // = 630. The touch starts one pixel inside the picture's top left corner.
        float top = (view.getHeight() - view.getWidth() * 1f * image.getHeight() / image.getWidth()) / 2;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, top + 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 8, top + 6, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 8, top + 6, 0));
        // Cropping finishes the crop screen, whose result code and intent are passed back under
        // the original request.
        screen.findViewById(R.id.bt_crop).performClick();
        assertTrue(screen.isFinishing());
        shadowOf(pic).receiveResult(crop.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * Two drawn lines come back as one word per line, each followed by a newline. The blank
     * picture leaves the content empty and shows a toast.
     */
    @Test
    public void recognisesTheCroppedPicture() throws Exception {
        loggedInUser();
        PicToTextActivity pic = start(PicToTextActivity.class);
        cropAndReturn(pic, picture("HELLO WORLD", "MEETING NOTES"));
        EditText content = pic.findViewById(R.id.et_content);
        waitFor(() -> content.length() > 0);
        assertEquals("HELLO\nWORLD\nMEETING\nNOTES\n", content.getText().toString());
        assertFalse(content.isLongClickable());

        pic.findViewById(R.id.bt_change_pic).performClick();
        cropAndReturn(pic, picture());
        waitForToast("没有可识别的文字");
        assertEquals("", content.getText().toString());

        // The take-photo button also opens the crop screen. Answering it directly with a non-image
        // file under the "CROP_IMAGE_EXTRA_RESULT" extra skips cropping and brings the error
        // toast.
        pic.findViewById(R.id.bt_take_pic).performClick();
        assertEquals(CropImageActivity.class.getName(), shadowOf(pic).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        File broken = File.createTempFile("broken", ".png");
        Files.write(broken.toPath(), "not a picture".getBytes(StandardCharsets.UTF_8));
        shadowOf(pic).receiveResult(shadowOf(pic).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("CROP_IMAGE_EXTRA_RESULT", Uri.fromFile(broken)));
        waitForToast("图片识别异常，请稍后再试");
    }

    /**
     * Saving with no text shows a toast. With text present, confirming the name dialog closes the
     * screen and writes a .doc named by a fixed prefix, an underscore and 14 digits. The server's
     * last file must have that name and hold the text as UTF-8 bytes.
     */
    @Test
    public void savesTheTextAndUploadsIt() throws Exception {
        StubServer.User user = loggedInUser();
        PicToTextActivity pic = start(PicToTextActivity.class);
        pic.findViewById(R.id.bt_save).performClick();
        assertEquals("没有需要保存的内容", toast());

        ((EditText) pic.findViewById(R.id.et_content)).setText("会议纪要\n第一项");
        pic.findViewById(R.id.bt_save).performClick();
        Dialog rename = dialog();
        rename.findViewById(R.id.bt_ok).performClick();
        assertTrue(pic.isFinishing());
        File[] notes = pic.getExternalFilesDir("MeetingNotes").listFiles();
        assertTrue(notes[0].getName().matches("图片转笔记_\\d{14}\\.doc"));
        waitForToast("文件已上传到云端");
        StubServer.StoredFile stored = server.files.get(server.files.size() - 1);
        assertEquals(notes[0].getName(), stored.filename);
        assertEquals("会议纪要\n第一项", new String(stored.bytes, StandardCharsets.UTF_8));
    }
}
