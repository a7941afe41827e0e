/*
 * Shows the signed-in user's invitation code with a copy button and a QR code. initViews reads the
 * code from BaseApplication.userinfo. When the code is present, it fills the text, reveals the
 * copy button and encodes a registration URL carrying the code into a 300x300 bitmap. Tapping copy
 * hands the displayed text to CopyButtonUtil.
 */
package com.jalsaria.meetingnotes.fragment;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalsaria.meetingnotes.R;
import com.jalsaria.meetingnotes.base.BaseApplication;
import com.jalsaria.meetingnotes.util.CopyButtonUtil;

import java.util.Hashtable;

public class InvitationCodeFragment extends BaseFragment implements View.OnClickListener {
    private TextView tv_invite_code;
    private ImageView iv_invite_code;
    @Override
    public View initViews() {
        View view = View.inflate(mActivity, R.layout.fragment_invitation_code,null);
        tv_invite_code = view.findViewById(R.id.tv_invite_code);
        TextView tv_copy = view.findViewById(R.id.tv_copy);
        iv_invite_code = view.findViewById(R.id.iv_invite_code);
        tv_copy.setOnClickListener(this);
        // The user info and its code must both be non-null; otherwise the text, the copy button's
        // visibility and the image keep their layout defaults.
        if (BaseApplication.userinfo!=null&&BaseApplication.userinfo.invitation_code!=null){
            tv_invite_code.setText(BaseApplication.userinfo.invitation_code);
            tv_copy.setVisibility(View.VISIBLE);
            createQRcodeImage("http://register.example/index/user/register.html?invitation_code="+BaseApplication.userinfo.invitation_code);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_copy){
            // Copies whatever the text view shows, which is the layout default when no code was
            // set.
            CopyButtonUtil copyButtonUtil = new CopyButtonUtil(mActivity, tv_invite_code.getText().toString());
            copyButtonUtil.init();
        }
    }
    private int w;
    private int h;
    /**
     * 生成二维码
     * @param url
     */
    public void createQRcodeImage(String url){
        w = 300;
        h = 300;
        // A null or empty URL leaves the image untouched.
        if ((url != null && !"".equals(url)) && url.length() >= 1) {
            try {
                Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
                // Asks ZXing to encode the text as UTF-8.
                hst.put(EncodeHintType.CHARACTER_SET, "utf-8");

                QRCodeWriter writer = new QRCodeWriter();
                //生成一个二维码矩阵信息
                BitMatrix bm = writer.encode(url, BarcodeFormat.QR_CODE, this.w, this.h,hst);
                // Row-major pixel buffer where index i*w+j is row i, column j. With w=300, the
                // pixel at row 2, column 5 lands at index 605.
                int[] pixes = new int[w * h];
                //循环
                for (int i = 0; i < h; i++) {
                    for (int j = 0; j < w; j++) {
                        //判断条件为真，值为1，改点为黑色，二维码上信息占的点
                        if (bm.get(j, i)) {
                            // Set modules become opaque black in ARGB; all other pixels become
                            // opaque white.
                            pixes[i * w + j] = 0xff000000;
                        } else {
                            pixes[i * w + j] = 0xffffffff;
                        }
                    }
                }
                //生成图片，设置尺寸，配置
                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                // A stride of w matches the row-major layout of pixes.
                bitmap.setPixels(pixes, 0, w, 0, 0, w, h);
                iv_invite_code.setImageBitmap(bitmap);
            } catch (WriterException e) {
                e.printStackTrace();
            }

        }
    }
}
