/*
 * Shows the signed-in user's profile page and sends its menu rows to other screens. initViews
 * inflates the layout, keeps the views that later receive profile data, registers this fragment as
 * the click listener for each row, and shows a tooltip over the avatar. Each onResume calls
 * initUserData, which fetches the VIP center data and fills in the name, VIP state and a circular
 * avatar. It also stores the balance that the code row forwards. The account-cancel row asks for
 * confirmation first, then calls cancelAccount, which blanks the stored login values and returns
 * to the login screen.
 */
package com.jalsaria.meetingnotes.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.jalsaria.meetingnotes.R;
import com.jalsaria.meetingnotes.activity.AboutActivity;
import com.jalsaria.meetingnotes.activity.FeedbackActivity;
import com.jalsaria.meetingnotes.activity.HelpActivity;
import com.jalsaria.meetingnotes.activity.LoginActivity;
import com.jalsaria.meetingnotes.activity.MySelfActivity;
import com.jalsaria.meetingnotes.activity.OpenVipActivity;
import com.jalsaria.meetingnotes.activity.TeamActivity;
import com.jalsaria.meetingnotes.activity.UserInfoActivity;
import com.jalsaria.meetingnotes.activity.UserSettingActivity;
import com.jalsaria.meetingnotes.entity.CodeInfo;
import com.jalsaria.meetingnotes.entity.UserData;
import com.jalsaria.meetingnotes.http.HttpFactory;
import com.jalsaria.meetingnotes.http.HttpObserver;
import com.jalsaria.meetingnotes.http.RxUtils;
import com.jalsaria.meetingnotes.util.DateUtil;
import com.jalsaria.meetingnotes.util.SpUtils;
import com.jalsaria.meetingnotes.view.ToolTip;
import com.jalsaria.meetingnotes.view.ToolTipView;

public class MyFragment extends BaseFragment implements View.OnClickListener{

    private ImageView iv_avatar;
    private TextView tv_name;
    private ImageView iv_vip_level;
    private TextView tv_vip_time;
    private TextView tv_bio;
    /**
     * Balance text from the last successful initUserData. It stays null until a response arrives,
     * and the iv_code click forwards it as the money extra either way.
     */
    private String money;

    @Override
    public View initViews() {

        View view = View.inflate(mActivity, R.layout.fragment_user, null);

        tv_bio = view.findViewById(R.id.tv_bio);
        iv_vip_level = view.findViewById(R.id.iv_vip_level);
        tv_vip_time = view.findViewById(R.id.tv_vip_time);

        // All rows share this fragment as their listener, and onClick tells them apart by view id,
        // so a new row needs both a listener here and a case there.
        view.findViewById(R.id.iv_code).setOnClickListener(this);
        view.findViewById(R.id.rl_team).setOnClickListener(this);
        view.findViewById(R.id.rl_help).setOnClickListener(this);
        view.findViewById(R.id.rl_kefu).setOnClickListener(this);
        view.findViewById(R.id.rl_setting).setOnClickListener(this);
        view.findViewById(R.id.ll_open_vip).setOnClickListener(this);
        view.findViewById(R.id.rl_about).setOnClickListener(this);
        view.findViewById(R.id.rl_logout).setOnClickListener(this);
        view.findViewById(R.id.rl_account_cancel).setOnClickListener(this);



        //click to set information
        iv_avatar = view.findViewById(R.id.iv_avatar);
        // The tooltip is built and shown every time initViews runs. It is anchored to the avatar
        // view looked up just above, so that lookup must come first.
        ToolTip toolTip = new ToolTip.Builder()
                .withText("点击此处可以修改个人信息")
                .withTextSize(30)
                .build();
        new ToolTipView.Builder(mActivity)
                .withAnchor(iv_avatar)
                .withToolTip(toolTip)
                .build()
                .show();

        iv_avatar.setOnClickListener(this);

        tv_name = view.findViewById(R.id.tv_name);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume refreshes the name, VIP state and avatar after the user comes
        // back from screens such as the profile editor.
        initUserData();
    }

    public void initUserData() {
        HttpFactory.getSingleAppHttpService()
                .getVipCenter()
                .compose(RxUtils.applySchedulers()) // 线程调度
                .subscribe(new HttpObserver<UserData>(mActivity, "正在获取信息...") {
                    @Override
                    public void onSuccess(UserData response) {

                        // Without userinfo nothing is updated, and the views keep whatever they
                        // showed before.
                        if (response.userinfo != null) {
                            money = response.userinfo.money;
                            // Only a non-zero level hides the bio and shows the VIP badge and
                            // expiry. A level of 0 leaves visibility unchanged rather than
                            // restoring the bio.
                            if (response.userinfo.viplevel != 0) {
                                tv_bio.setVisibility(View.GONE);
                                iv_vip_level.setVisibility(View.VISIBLE);
                                tv_vip_time.setVisibility(View.VISIBLE);
                                // vip_time is treated as seconds and scaled to milliseconds for
                                // DateUtil, e.g. 1500 becomes 1500000.
                                tv_vip_time.setText("VIP到期时间:" + DateUtil.getLastModified(response.userinfo.vip_time * 1000L));
                            }
                            tv_name.setText(response.userinfo.nickname);
                            // A null avatar skips loading, so the view keeps its layout image.
                            if (response.userinfo.avatar != null){
                                Glide.with(mActivity)
                                        .load("http://app.example" + response.userinfo.avatar)
                                        .asBitmap()
                                        .centerCrop()
                                        .placeholder(R.mipmap.icon_user)
                                        .into(new BitmapImageViewTarget(iv_avatar) {
                                            // Overriding setResource wraps the loaded bitmap in a
                                            // circular RoundedBitmapDrawable instead of showing it
                                            // square. centerCrop runs first, so the circle is cut
                                            // from the cropped image.
                                            @Override
                                            protected void setResource(Bitmap resource) {
                                                RoundedBitmapDrawable circularBitmapDrawable =
                                                        RoundedBitmapDrawableFactory.create(getResources(), resource);
                                                circularBitmapDrawable.setCircular(true);
                                                iv_avatar.setImageDrawable(circularBitmapDrawable);
                                            }
                                        });
                            }
                        }
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        // Failure handling is left entirely to HttpObserver, and the profile views
                        // keep what they already showed.
                        super.onFailure(code, msg);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. Ids that were not registered in initViews fall
        // through to default and do nothing.
        switch (v.getId()) {
            case R.id.rl_team:
                Intent intentTeam = new Intent(mActivity, TeamActivity.class);
                startActivity(intentTeam);
                break;
            case R.id.rl_about:
                Intent intentAbout = new Intent(mActivity, AboutActivity.class);
                startActivity(intentAbout);
                break;
            case R.id.rl_kefu:
                Intent intentFeedback = new Intent(mActivity, FeedbackActivity.class);
                startActivity(intentFeedback);
                break;
            case R.id.iv_avatar:
                Intent intentUpdateUserInfo = new Intent(mActivity, UserInfoActivity.class);
                startActivity(intentUpdateUserInfo);
                break;
            case R.id.ll_open_vip:
                Intent intentOpenVip = new Intent(mActivity, OpenVipActivity.class);
                startActivity(intentOpenVip);
                break;
            case R.id.iv_code:
                Intent intentSelf = new Intent(mActivity, MySelfActivity.class);
                // Passes the balance from the last profile load, which is null if that load has
                // not finished.
                intentSelf.putExtra("money", money);
                startActivity(intentSelf);
                break;
            case R.id.rl_setting:
                startActivity(new Intent(mActivity, UserSettingActivity.class));
                break;
            case R.id.rl_help:
                Intent intentHelp = new Intent(mActivity, HelpActivity.class);
                startActivity(intentHelp);
                break;
            case R.id.rl_logout:
                // Logging out only opens LoginActivity and finishes the host activity. Unlike
                // cancelAccount, it leaves the stored mobile, pwd, userInfo and token values as
                // they are.
                Intent intentLogin = new Intent(mActivity, LoginActivity.class);
                startActivity(intentLogin);
                mActivity.finish();
                break;
            case R.id.rl_account_cancel:
                // Account removal goes through a confirm dialog. Only the positive button calls
                // cancelAccount, and the negative button's listener adds nothing beyond the
                // dialog's own dismissal.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("提示");
                builder.setMessage("是否确认注销账号?");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelAccount();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
                break;
            default:
                break;
        }
    }

    private void cancelAccount() {

        // The request body is a fresh CodeInfo with no fields set here.
        CodeInfo codeInfo = new CodeInfo();
        HttpFactory.getSingleAppHttpService()
                .cancelAccountUrlUrl(codeInfo)
                .compose(RxUtils.applySchedulers()) // 线程调度
                .subscribe(new HttpObserver<String>(getActivity(), "正在注销账号...") {

                    @Override
                    public void onSuccess(String response) {

                        // The four stored login values are blanked before LoginActivity starts, so
                        // they are already empty when the login screen opens. The host activity is
                        // finished afterwards, so back does not return to this profile.
                        SpUtils.putString(getActivity(), "mobile", "");
                        SpUtils.putString(getActivity(), "pwd", "");
                        SpUtils.putString(getActivity(), "userInfo", "");
                        SpUtils.putString(getActivity(), "token", "");
                        Intent intent = new Intent(mActivity, LoginActivity.class);
                        startActivity(intent);
                        mActivity.finish();
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        super.onFailure(code, msg);
                    }
                });
    }
}
