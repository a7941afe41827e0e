/*
 * Records meeting speech and turns it into editable notes text. Tapping the wave view starts a
 * session: the title gets the current time, the content is cleared, setParam configures the
 * recognizer and listening begins. mRecognizerListener writes each result into et_content, and on
 * each end of speech it restarts listening, so dictation runs until pause or save. Pause and save
 * add the elapsed segment time to BaseApplication.totalTime, which outFile later sends with an
 * export order. Saving asks for a file name, writes the file through WorldUtil, uploads it and
 * finishes; the bottom-sheet listeners call back into tempSave and outFile.
 */
package com.jalsaria.meetingnotes.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import com.blankj.utilcode.util.ToastUtils;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.jalsaria.meetingnotes.R;
import com.jalsaria.meetingnotes.base.BaseActivity;
import com.jalsaria.meetingnotes.base.BaseApplication;
import com.jalsaria.meetingnotes.entity.OrderResponse;
import com.jalsaria.meetingnotes.entity.OutFile;
import com.jalsaria.meetingnotes.entity.OutWardParams;
import com.jalsaria.meetingnotes.http.HttpFactory;
import com.jalsaria.meetingnotes.http.HttpObserver;
import com.jalsaria.meetingnotes.http.ReqCallBack;
import com.jalsaria.meetingnotes.http.RxUtils;
import com.jalsaria.meetingnotes.interfaces.CallBack;
import com.jalsaria.meetingnotes.util.DateUtil;
import com.jalsaria.meetingnotes.util.JsonParser;
import com.jalsaria.meetingnotes.util.NoCopyUtil;
import com.jalsaria.meetingnotes.util.WorldUtil;
import com.jalsaria.meetingnotes.view.ProgressDialogManager;
import com.jalsaria.meetingnotes.view.RecordView;
import com.jalsaria.meetingnotes.voice.FileUtil;
import com.sjm.sjmsdk.ad.SjmAdError;
import com.sjm.sjmsdk.ad.SjmInterstitialAd;
import com.sjm.sjmsdk.ad.SjmInterstitialAdListener;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 语音转换
 */

public class MeetingActivity extends BaseActivity implements View.OnClickListener, SjmInterstitialAdListener {
	
	/**
	 * Progress dialog for an upload; uploadToCloud sets it and mHandler dismisses it.
	 */
	private ProgressDialog dialog;
	
	private RecordView waveView;
	
	private ImageView iv_speech_play;
	private ImageView iv_speech_pause;
	
	private EditText et_title;
	EditText et_content;
	private Button bt_edit;
	
	private Button bt_save;
	
	/**
	 * Holds results of the "plain" result type; it is emptied before every startListening call.
	 */
	private StringBuffer buffer = new StringBuffer();
	
	/**
	 * Set when a segment starts or resumes; speechEndTime is set on pause or save, and the
	 * difference is added to the shared total.
	 */
	private long speechStartTime;
	private long speechEndTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meeting);
		initView();
		// The permission prompt is not awaited; the recognizer is created right after, and
		// mInitListener reports a failed init.
		requestPermissions();
		//创建语音听写对象。
		mIat = SpeechRecognizer.createRecognizer(this, mInitListener);
	}
	
	
	@Override
	protected void initView() {
		//返回键
		findViewById(R.id.iv_back).setOnClickListener(this);
		//标题栏
		et_title = findViewById(R.id.et_title);
		//会议内容
		et_content = findViewById(R.id.et_content);
		// The cursor stays hidden until the user taps the field.
		et_content.setCursorVisible(false);// 设置输入框中的光标不可见
		et_content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				et_content.setCursorVisible(true);// 显示输入框中的光标
			}
		});
		//编辑按钮
		bt_edit = findViewById(R.id.bt_edit);
		bt_edit.setOnClickListener(this);
		//录音播放
		iv_speech_play = findViewById(R.id.iv_speech_play);
		iv_speech_play.setOnClickListener(this);
		//录音暂停
		iv_speech_pause = findViewById(R.id.iv_speech_pause);
		iv_speech_pause.setOnClickListener(this);
		//保存按钮
		bt_save = findViewById(R.id.bt_save);
		bt_save.setOnClickListener(this);
		//录音动画
		waveView = findViewById(R.id.wave_view);
		// The animation runs until the first tap on the wave view starts recording.
		waveView.startWaveAnimation();
		waveView.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume; for a non-VIP user, copy and paste are turned off on the content
		// field.
		checkVip(new CallBack() {
			@Override
			public void isVip(boolean b) {
				if (!b) {
					NoCopyUtil.disableCopyAndPaste(et_content);
				}
			}
		});
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.iv_back:
				finish();
				break;
			case R.id.bt_save://保存
				// Saving while still recording closes the session first, so the current segment is
				// counted in totalTime before the file is written.
				if (mIat != null && mIat.isListening()) {//如果点击保存的时候依然在录音
					//结束时间
					speechEndTime = System.currentTimeMillis();
					//叠加总录音时长
					BaseApplication.totalTime = BaseApplication.totalTime + (speechEndTime - speechStartTime);
					mIat.cancel();
					mIat.stopListening();
				}
				save();
				break;
			case R.id.wave_view://开始录音
				// New session: the wave view is swapped for the edit, pause and save controls, and
				// title and content are reset.
				speechStartTime = System.currentTimeMillis();
				waveView.stopWaveAnimation();
				waveView.setVisibility(View.GONE);
				bt_edit.setVisibility(View.VISIBLE);
				iv_speech_pause.setVisibility(View.VISIBLE);
				bt_save.setVisibility(View.VISIBLE);
				
				buffer.setLength(0);
				et_title.setVisibility(View.VISIBLE);
				et_title.setText(DateUtil.getTime());
				et_content.setText(null);
				
				mIatResults.clear();
				//设置参数
				setParam();
				// A non-zero return means listening did not start; the code is shown in a toast.
				ret = mIat.startListening(mRecognizerListener);
				if (ret != 0) {
					ToastUtils.showShort("听写失败,错误码：" + ret + ",请点击网址https://www.xfyun.cn/document/error-code查询解决方案");
				}
				break;
			case R.id.iv_speech_play:
				//继续录音，重新计时
				speechStartTime = System.currentTimeMillis();
				iv_speech_pause.setVisibility(View.VISIBLE);
				iv_speech_play.setVisibility(View.GONE);
				
				buffer.setLength(0);
				et_content.setText(et_content.getText().toString());
				// The cursor is moved to the end so new results are appended after the existing
				// text.
				et_content.setSelection(et_content.length());
				mIatResults.clear();
				//设置参数
				setParam();
				ret = mIat.startListening(mRecognizerListener);
				if (ret != 0) {
					ToastUtils.showShort("听写失败,错误码：" + ret + ",请点击网址https://www.xfyun.cn/document/error-code查询解决方案");
				}
				
				break;
			case R.id.bt_edit:
				// A new sheet is built on each tap; every option listener gets the sheet so it can
				// dismiss it before acting.
				BottomSheetDialog bottomSheet = new BottomSheetDialog(this);
				bottomSheet.setContentView(R.layout.activity_dialog);
				bottomSheet.findViewById(R.id.ll_save).setOnClickListener(new SaveClickListener(this, bottomSheet));
				bottomSheet.findViewById(R.id.ll_world).setOnClickListener(new OutWorldClickListener(this, bottomSheet));
				bottomSheet.findViewById(R.id.ll_txt).setOnClickListener(new OutTxtClickListener(this, bottomSheet));
				bottomSheet.findViewById(R.id.ll_copy).setOnClickListener(new OutCopyClickListener(this, bottomSheet));
				bottomSheet.findViewById(R.id.bt_close).setOnClickListener(new DismissClickListener(this, bottomSheet));
				bottomSheet.show();
				break;
			case R.id.iv_speech_pause:
				// Pause closes the segment's time, stops the recognizer and swaps the pause icon
				// for the play icon.
				speechEndTime = System.currentTimeMillis();
				BaseApplication.totalTime = BaseApplication.totalTime + (speechEndTime - speechStartTime);
				mIat.cancel();
				mIat.stopListening();
				iv_speech_pause.setVisibility(View.GONE);
				iv_speech_play.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}
	
	private SpeechRecognizer mIat;// 语音听写对象
	
	/**
	 * Keyed by the result's sn field, in insertion order; printResult clears it after each result,
	 * so it holds only the current segment.
	 */
	private HashMap<String, String> mIatResults = new LinkedHashMap<>();
	
	/**
	 * engine type and language are read by setParam; "mandarin" accent is set only for zh_cn.
	 */
	private String mEngineType = "cloud";
	private String language = "zh_cn"; // 短信和日常用语: zh_cn
	
	/**
	 * 初始化监听器。
	 */
	private InitListener mInitListener = code -> {
		// A non-zero code means the recognizer failed to initialise.
		if (code != 0) {
			ToastUtils.showShort("初始化失败，错误码：" + code + ",请点击网址https://www.xfyun.cn/document/error-code查询解决方案");
		}
	};
	
	/**
	 * Return value of the last startListening call.
	 */
	int ret = 0; // 函数调用返回值
	// 听写结果回调接口；
	// 识别结束后自动重新开始听写
	private RecognizerListener mRecognizerListener = new RecognizerListener() {
		
		@Override
		public void onBeginOfSpeech() {
		}
		
		@Override
		public void onError(SpeechError error) {
			ToastUtils.showShort(error.getPlainDescription(true));
		}
		
		@Override
		public void onEndOfSpeech() {
			// 此回调表示：检测到了语音的尾端点，已经进入识别过程，不再接受语音输入
			et_content.setText(et_content.getText().toString() + "\n" + "  .");
			et_content.setSelection(et_content.getText().toString().length());
			et_content.setCursorVisible(true);
			
			buffer.setLength(0);
			mIatResults.clear();
			//设置参数
			setParam();
			ret = mIat.startListening(mRecognizerListener);
			if (ret != 0) {
				ToastUtils.showShort("听写失败,错误码：" + ret + ",请点击网址https://www.xfyun.cn/document/error-code查询解决方案");
			}
		}
		
		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			// JSON results go through printResult; plain results replace the content with the
			// whole buffer.
			if (resultType.equals("json")) {//json类型
				printResult(results);
			} else if (resultType.equals("plain")) {
				buffer.append(results.getResultString());
				et_content.setText(buffer.toString());
				et_content.setSelection(et_content.length());
			}
		}
		
		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}
		
		@Override
		public void onVolumeChanged(int volume, byte[] data) {
		}
	};
	
	private String resultType = "json";
	
	private void printResult(RecognizerResult results) {
		// The text comes from the parser; sn is read from the same raw JSON, and on a parse error
		// it stays null and is used as the map key.
		String text = JsonParser.parseIatResult(results.getResultString());
		
		String sn = null;
		// 读取json结果中的sn字段
		try {
			JSONObject resultJson = new JSONObject(results.getResultString());
			sn = resultJson.optString("sn");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mIatResults.put(sn, text);
		
		StringBuffer resultBuffer = new StringBuffer();
		for (String key : mIatResults.keySet()) {
			resultBuffer.append(mIatResults.get(key));
		}
		
		// Existing content is trimmed before the result is appended, so trailing spaces and new
		// lines are dropped and the new text follows the last visible character.
		et_content.setText(et_content.getText().toString().trim() + resultBuffer.toString());
		et_content.setSelection(et_content.length());
		
		// Cleared so the next result does not append this segment a second time.
		mIatResults.clear();
	}
	
	/**
	 * 参数设置
	 */
	public void setParam() {
		// Clears earlier parameters, then sets the engine, JSON results, language and accent,
		// silence timeouts (10 s before speech starts, and 6 s after it stops, whose expiry ends
		// the segment and triggers onEndOfSpeech), punctuation on, and a wav save path.
		mIat.setParameter("params", null);
		//设置听写引擎
		mIat.setParameter("engine_type", mEngineType);
		//设置返回结果格式
		mIat.setParameter("result_type", "json");
		
		mIat.setParameter("language", language);
		if (language.equals("zh_cn")) {
			//设置语言区域
			mIat.setParameter("accent", "mandarin");
		}
		
		// 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
		mIat.setParameter("vad_bos", "10000");
		
		// 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
		mIat.setParameter("vad_eos", "6000");
		
		// 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
		mIat.setParameter("asr_ptt", "1");
		
		// 设置音频保存格式和路径
		mIat.setParameter("audio_format", "wav");
		// Audio is saved under the app's external files directory, in one folder per day.
		String path = getExternalFilesDir("baiduASR").getAbsolutePath();
		String tempPath = path + File.separator + DateUtil.getCurrentDay();
		boolean creatSuccess = FileUtil.makeDir(tempPath);
		// If the folder cannot be made, a RuntimeException leaves setParam and is thrown into the
		// click or listener callback that called it.
		if (!creatSuccess) {
			throw new RuntimeException("创建临时目录失败 :" + tempPath);
		}
		// Each segment gets its own wav file, named from the current timestamp.
		String audioPlayPath = tempPath + File.separator + "录音_" + DateUtil.toShortDateString() + ".wav";
		mIat.setParameter("asr_audio_path", audioPlayPath);
	}
	
	
	private void save() {
		// Empty or whitespace-only content shows a toast and opens no dialog.
		String string = et_content.getText().toString().trim();
		if (TextUtils.isEmpty(string)) {
			ToastUtils.showShort("没有需要保存的会议记录");
			return;
		}
		tempSave();
	}
	
	/**
	 * Package-private so the bottom-sheet SaveClickListener can start the same rename-and-export
	 * flow.
	 */
	final void tempSave() {
		showRenameDialog();
	}
	
	/**
	 * Message codes that the upload callback sends to mHandler.
	 */
	private final int UPLOAD_SUCCESS = 1;
	private final int UPLOAD_FAIL = 2;
	
	/**
	 * Created as a field, so it uses the main thread's looper; the upload callbacks post here so
	 * that the dialog and toasts are handled on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			switch (msg.what) {
				case UPLOAD_SUCCESS:
					ToastUtils.showShort("文件已上传到云端");
					break;
				case UPLOAD_FAIL:
					ToastUtils.showShort("文件上传失败");
					break;
				default:
					break;
			}
		}
	};
	
	private void uploadToCloud(OutFile data) {
		// Kept in the field so mHandler can dismiss it when the upload ends.
		dialog = ProgressDialogManager.getProgressDialog(this, "正在上传文件...");
		String url = "https://upload.notes-cloud.example/api/common/upload";
		// The upload counts as successful only when the response text contains the success
		// message; any other response, or a failed request, reports failure.
		BaseApplication.upLoadFile(url, null, data.fileName, data.filePath, new ReqCallBack() {
			@Override
			public void onReqSuccess(String result) {
				if (result.contains("上传成功")) {
					mHandler.sendEmptyMessage(UPLOAD_SUCCESS);
				} else {
					mHandler.sendEmptyMessage(UPLOAD_FAIL);
				}
			}
			
			@Override
			public void onReqFailed(String errorMsg) {
				mHandler.sendEmptyMessage(UPLOAD_FAIL);
			}
		});
	}
	
	private void showRenameDialog() {
		// This local dialog hides the progress-dialog field of the same name.
		Dialog dialog = new Dialog(this);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_meeting_rename, null);
		EditText et_rename = view.findViewById(R.id.et_rename);
		dialog.setContentView(view);
		view.findViewById(R.id.bt_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				// A blank name falls back to "会议记录_" plus a timestamp.
				String name = TextUtils.isEmpty(et_rename.getText().toString().trim()) ?
						"会议记录_" + DateUtil.toShortDateString() : et_rename.getText().toString().trim();
				
				// The file body is the title line, a new line, then the trimmed content.
				String content = et_title.getText().toString() + "\n" + et_content.getText().toString().trim();
				// A null result means the export failed, and nothing is uploaded.
				OutFile data = WorldUtil.outData(MeetingActivity.this,content,name);
				if(data!=null){
					ToastUtils.showShort("文件导出成功");
					uploadToCloud(data);
				}else{
					ToastUtils.showShort("文件导出失败");
				}
				// The activity finishes whether the export worked or not; a started upload still
				// reports through mHandler.
				finish();
			}
		});
		view.findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.setCancelable(true);// 用户可以点击后退键关闭Dialog
		// Transparent background, and a width of 80% of the screen, e.g. 1080 px wide gives 864.
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		DisplayMetrics dis = getResources().getDisplayMetrics();
		int width = dis.widthPixels;
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.width = (int) (width * 0.8);
		dialog.getWindow().setAttributes(params);
		dialog.show();
	}
	
	//导出文件
	final void outFile(final String outType) {
		// Order request for an export: type "3", method "app", and the total recorded time as
		// days/hours/minutes/seconds.
		OutWardParams outWardParams = new OutWardParams();
		outWardParams.type = "3";
		// totalTime is the sum of all recorded segments, added up across pauses and saves.
		outWardParams.timecount = DateUtil.millisecondsConvertToDHMS(BaseApplication.totalTime);
		outWardParams.method = "app";
		//发送网络请求
		HttpFactory.getSingleAppHttpService().outWard(outWardParams)
				.compose(RxUtils.applySchedulers())
				.subscribe(new HttpObserver<OrderResponse>(this, "正在生成订单...") {
					@Override
					public void onSuccess(OrderResponse orderResponse) {
						// A non-null order opens the payment screen with the export type, the
						// title joined directly to the trimmed content, and the order.
						if (orderResponse != null) {
							//跳转到Activity
							Intent intent = new Intent(MeetingActivity.this, OrderPayActivity.class);
							intent.putExtra("outType", outType);
							intent.putExtra("content", et_title.getText().toString() + et_content.getText().toString().trim());
							intent.putExtra("OrderResponse", orderResponse);
							startActivity(intent);
						} else {
							ToastUtils.showShort("订单生成失败");
						}
					}
					
					@Override
					public void onFailure(String error_code, String msg) {
						super.onFailure(error_code, msg);
					}
				});
	}
	
	@Override
	public void requestPermissions() {
		try {
			// The runtime permission request is made only on API 23 and up; earlier versions grant
			// the permissions at install time.
			if (android.os.Build.VERSION.SDK_INT >= 23) {
				// 申请录音权限
				ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.RECORD_AUDIO,
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.CAMERA
				}, 0x10);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the recognizer and stops any session still running.
		if (mIat != null) {
			mIat.cancel();
			mIat.destroy();
		}
	}
	
	@Override
	public void onSjmAdShow() {
	}
	
	@Override
	public void onSjmAdError(SjmAdError sjmAdError) {
	}
	
	@Override
	public void onSjmAdLoaded() {
		// The ad is shown as soon as it has loaded.
		interstitialAd.showAd();
	}
	
	@Override
	public void onSjmAdClosed() {
		// Closing and clicking the ad are both reported with "3".
		addAdvert("3");
	}
	
	@Override
	public void onSjmAdClicked() {
		addAdvert("3");
	}
	
	/**
	 * Interstitial ad whose callbacks are handled above.
	 */
	SjmInterstitialAd interstitialAd;
}
