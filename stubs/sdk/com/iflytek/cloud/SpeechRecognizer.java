// Stand-in for the iFlytek speech SDK (not served by any registry): see README, "stubs/".
// The microphone and the cloud recogniser are replaced by a UTF-8 text file named by the system
// property "iflytek.speech.file", one utterance a line. Each listening session takes the next line,
// writes the session's audio as a WAV file at "asr_audio_path" (silence: nothing is recorded here)
// and reports the line on the main thread as dictation JSON, then onEndOfSpeech. With no line left,
// a session reports nothing.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeechRecognizer {

    /**Lines already taken, by file.*/
    private static final Map<String, Integer> taken = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<>();
    private RecognizerListener listener;
    private int sn;

    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener initListener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (initListener != null) {
            recognizer.main.post(() -> initListener.onInit(0));
        }
        return recognizer;
    }

    public boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            params.clear();
        } else {
            params.put(key, value);
        }
        return true;
    }

    public int startListening(RecognizerListener recognizerListener) {
        listener = recognizerListener;
        String line = takeLine();
        String audioPath = params.get("asr_audio_path");
        if (audioPath != null) {
            writeSilence(new File(audioPath));
        }
        if (line != null) {
            String json = resultJson(++sn, line);
            main.post(() -> {
                if (listener != recognizerListener) {
                    return;
                }
                recognizerListener.onBeginOfSpeech();
                recognizerListener.onResult(new RecognizerResult(json), true);
                if (listener == recognizerListener) {
                    listener = null;
                    recognizerListener.onEndOfSpeech();
                }
            });
        }
        return 0;
    }

    private static synchronized String takeLine() {
        String file = System.getProperty("iflytek.speech.file");
        if (file == null) {
            return null;
        }
        try {
            List<String> lines = Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8);
            int next = taken.getOrDefault(file, 0);
            if (next >= lines.size()) {
                return null;
            }
            taken.put(file, next + 1);
            return lines.get(next);
        } catch (IOException e) {
            return null;
        }
    }

    private static String resultJson(int sn, String text) {
        try {
            JSONArray ws = new JSONArray();
            for (String word : text.split("(?<= )")) {
                ws.put(new JSONObject().put("cw", new JSONArray().put(new JSONObject().put("w", word))));
            }
            return new JSONObject().put("sn", sn).put("ls", true).put("ws", ws).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**One second of 16 kHz, 16-bit mono silence.*/
    private static void writeSilence(File file) {
        int rate = 16000, dataLen = rate * 2;
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + dataLen));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(dataLen));
            out.write(new byte[dataLen]);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isListening() {
        return listener != null;
    }

    public void stopListening() {
        listener = null;
    }

    public void cancel() {
        listener = null;
    }

    public boolean destroy() {
        listener = null;
        return true;
    }
}
