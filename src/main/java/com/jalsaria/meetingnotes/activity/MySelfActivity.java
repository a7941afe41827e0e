/*
 * Profile screen that shows one of three fragments in fl_content, picked by a radio group: the
 * invitation code (shown first), money and withdrawal records. The money and withdrawal tabs are
 * hidden when the user's admin_level is 0.
 */
package com.jalsaria.meetingnotes.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jalsaria.meetingnotes.R;
import com.jalsaria.meetingnotes.base.BaseActivity;
import com.jalsaria.meetingnotes.base.BaseApplication;
import com.jalsaria.meetingnotes.fragment.InvitationCodeFragment;
import com.jalsaria.meetingnotes.fragment.MoneyFragment;
import com.jalsaria.meetingnotes.fragment.WithdrawRecordFragment;

public class MySelfActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	
	public String money;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myself);
		// Stored in a public field; it is null if the starting intent has no "money" extra.
		money = getIntent().getStringExtra("money");
		initView();
		initFragment();
	}
	
	private void initFragment() {
		InvitationCodeFragment fragment = new InvitationCodeFragment();
		replaceFragment(fragment);
	}
	
	@Override
	protected void initView() {
		//返回键
		findViewById(R.id.iv_back).setOnClickListener(this);
		RadioGroup rg_group = findViewById(R.id.rg_group);
		rg_group.setOnCheckedChangeListener(this);
		
		//admin_level为0时隐藏收益和提现
		findViewById(R.id.rb_money).setVisibility(BaseApplication.userinfo.admin_level == 0 ? View.GONE : View.VISIBLE);
		findViewById(R.id.rb_withdraw).setVisibility(BaseApplication.userinfo.admin_level == 0 ? View.GONE : View.VISIBLE);
		
	}
	
	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int id) {
		// Each check builds a new fragment, so switching back to a tab starts it fresh.
		switch (id) {
			case R.id.rb_code:
				InvitationCodeFragment invitationCodeFragment = new InvitationCodeFragment();
				replaceFragment(invitationCodeFragment);
				break;
			case R.id.rb_money:
				MoneyFragment moneyFragment = new MoneyFragment();
				replaceFragment(moneyFragment);
				break;
			case R.id.rb_withdraw:
				WithdrawRecordFragment withdrawRecordFragment = new WithdrawRecordFragment();
				replaceFragment(withdrawRecordFragment);
				break;
			default:
				break;
		}
	}
	
	private void replaceFragment(Fragment fragment) {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// replace removes the fragment shown before; commit applies the change asynchronously.
		transaction.replace(R.id.fl_content, fragment);
		transaction.commit();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			default:
				break;
		}
	}
}
