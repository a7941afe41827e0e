/*
 * Handles the close button of the meeting editor's bottom sheet. A click dismisses the sheet
 * passed to the constructor and changes nothing else in the activity.
 */
package com.jalsaria.meetingnotes.activity;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

class DismissClickListener implements View.OnClickListener {
	final MeetingActivity activity;
	final BottomSheetDialog bottomSheet;
	
	DismissClickListener(MeetingActivity activity, BottomSheetDialog bottomSheet) {
		this.activity = activity;
		this.bottomSheet = bottomSheet;
	}
	
	@Override
	public void onClick(View v) {
		bottomSheet.dismiss();
	}
}
