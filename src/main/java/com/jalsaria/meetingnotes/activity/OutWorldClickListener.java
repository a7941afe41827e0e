/*
 * Bottom-sheet document option: dismisses the sheet first, stops with a toast when the content is
 * blank or only whitespace, and otherwise asks the activity to place an export order with type
 * "World", which reaches OrderPayActivity as outType.
 */
package com.jalsaria.meetingnotes.activity;

import android.text.TextUtils;
import android.view.View;

import com.blankj.utilcode.util.ToastUtils;
import com.google.android.material.bottomsheet.BottomSheetDialog;

class OutWorldClickListener implements View.OnClickListener {
	final MeetingActivity activity;
	final BottomSheetDialog bottomSheet;
	
	OutWorldClickListener(MeetingActivity activity, BottomSheetDialog bottomSheet) {
		this.activity = activity;
		this.bottomSheet = bottomSheet;
	}
	
	@Override
	public void onClick(View v) {
		bottomSheet.dismiss();
		String string = activity.et_content.getText().toString().trim();
		if (TextUtils.isEmpty(string)) {
			ToastUtils.showShort("没有需要保存的会议记录");
			return;
		}
		activity.outFile("World");
	}
}
