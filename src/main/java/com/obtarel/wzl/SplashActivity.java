/*
 * Decides on each launch whether to ask for consent, based on a boolean saved in private
 * preferences. onCreate exits the process on a rooted device. Otherwise checkUserProtocal either
 * goes straight to MainActivity or shows a protocol dialog that cannot be cancelled. The dialog's
 * OK handler requires all three checkboxes, saves the flag and calls gotoMainActivity, while its
 * cancel handler exits the process. Clickable spans in the dialog text and the public agreement
 * handlers each open WebContentActivity, passing a page address under the WebContentActivity.url
 * key. The lifecycle overrides wrap their super calls with ActivityInfo or AppStaticUtils trace
 * calls.
 */
package com.obtarel.wzl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.obtarel.wzl.utils.SecurityUtil;
import com.ixreza.agent.android.harvest.ActivityInfo;
import com.ixreza.agent.android.harvest.appstartinfo.AppStaticUtils;
import com.ixreza.agent.android.instrumentation.Instrumented;

@Instrumented
public class SplashActivity extends AppCompatActivity {
    /**
     * Name of the private preferences file; the read in checkUserProtocal and the write in the OK
     * handler must use this same name and the key below, or consent would be asked again on every
     * launch.
     */
    final static String UserLocalFileName = "user_local";
    final static String UserProtocolFlag = "user_protocol_checked";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The trace starts before super.onCreate and ends after checkUserProtocal, so the traced
        // span covers the preference check and the dialog setup.
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        // When SecurityUtil reports root, System.exit ends the process here, so neither the
        // consent check nor endTraceActivity runs.
        if (SecurityUtil.getInstance().isRoot()) {
            System.exit(0);
        }
        checkUserProtocal();
        ActivityInfo.endTraceActivity(getClass().getName());

    }

    /**
     * 检测用户是否同意过协议
     */
    private void checkUserProtocal() {
        // A missing file or missing key reads as false, so a first launch shows the dialog.
        SharedPreferences sp2 = this.getSharedPreferences(UserLocalFileName, Context.MODE_PRIVATE);
        if (sp2.getBoolean(UserProtocolFlag, false)) {
            gotoMainActivity();
        } else {
            showUserProtocol();
        }
    }

    /**
     * 进入主页
     */
    private void gotoMainActivity() {
        // finish() after startActivity removes this screen from the back stack, so pressing back
        // in MainActivity does not return here.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        //跳转后关闭
        finish();
    }

    private void showUserProtocol() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Back presses and outside taps do not dismiss the dialog, leaving the ok and cancel
        // buttons as the only ways out.
        builder.setCancelable(false);
        View contentView = TextView.inflate(this, R.layout.protocol, null);
        builder.setView(contentView);
        contentView.findViewById(R.id.ok).setOnClickListener(v -> {
            CheckBox agreement1 = contentView.findViewById(R.id.checkBox1);
            CheckBox agreement2 = contentView.findViewById(R.id.checkBox2);
            CheckBox agreement3 = contentView.findViewById(R.id.checkBox3);

            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
            builder2.setTitle("提示");
            // Boxes are tested in order and the handler returns after the first unchecked one, so
            // only one prompt shows at a time; for example, with box 1 checked and box 2 not, only
            // the third-party SDK list prompt appears and nothing is saved.
            if (!agreement1.isChecked()) {
                builder2.setPositiveButton("确定", null);
                builder2.setMessage("请阅读并勾选《云帆注册服务协议》及《个人信息保护政策》");
                builder2.create().show();
                return;
            }

            if (!agreement2.isChecked()) {
                builder2.setPositiveButton("确定", null);
                builder2.setMessage("请阅读并勾选《第三方清单及SDK目录》");
                builder2.create().show();
                return;
            }

            if (!agreement3.isChecked()) {
                builder2.setPositiveButton("确定", null);
                builder2.setMessage("请阅读并勾选《收集个人信息清单》");
                builder2.create().show();
                return;
            }


            //将标志保存在内部文件中
            SharedPreferences sp = this.getSharedPreferences(UserLocalFileName, Context.MODE_PRIVATE);
            // commit() writes synchronously, so the flag is stored before MainActivity starts and
            // this activity finishes.
            sp.edit().putBoolean(UserProtocolFlag, true).commit();
            gotoMainActivity();
        });

        contentView.findViewById(R.id.cancel).setOnClickListener(v -> {
            // Declining ends the whole process, not just this screen.
            finish();
            // 退出程序
            System.exit(0);
        });


        //设置隐私政策文本超链接
        TextView content = contentView.findViewById(R.id.content);
        String text = content.getText().toString();
        SpannableString spannableString = new SpannableString(text);
        String linkText = getString(R.string.protocol_detail_flag);
        // The link text must occur in the TextView's text; if indexOf returns -1, begin is -1 and
        // setSpan throws IndexOutOfBoundsException.
        int begin = text.indexOf(linkText);
        int end = begin + linkText.length();
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // 隐私政策点击事件
                Intent intent = new Intent(SplashActivity.this, WebContentActivity.class);
                intent.putExtra(WebContentActivity.url, "https://portal.example/mobile/static/protocol/app/AppInformationPolicy.html");
                startActivity(intent);
            }
        }, begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Over the same range, this span paints the link in the detail_protocol color and turns
        // the underline off.
        spannableString.setSpan(new UnderlineSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.detail_protocol));
                ds.setUnderlineText(false);//去掉下剃线
            }
        }, begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.setText(spannableString);
        // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpan.
        content.setMovementMethod(LinkMovementMethod.getInstance());

        //设置同意协议文本超链接
        TextView agreement1 = contentView.findViewById(R.id.agreement1);
        text = agreement1.getText().toString();
        SpannableString spannableString2 = new SpannableString(text);
        String linkText2 = getString(R.string.protocol_agreement1_1);
        String linkText3 = getString(R.string.protocol_agreement1_2);
        // This text carries two links, each found by its own string resource and given its own
        // click span and style span; begin and end are reused for both.
        begin = text.indexOf(linkText2);
        end = begin + linkText2.length();
        spannableString2.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // 注册服务协议点击事件
                Intent intent = new Intent(SplashActivity.this, WebContentActivity.class);
                intent.putExtra(WebContentActivity.url, "https://portal.example/mobile/static/protocol/registerProtocol.html");
                startActivity(intent);
            }
        }, begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString2.setSpan(new UnderlineSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.detail_protocol));
                ds.setUnderlineText(false);//去掉下剃线
            }
        }, begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // indexOf searches from the start of the text, so this finds the first occurrence of
        // linkText3 wherever it lies.
        begin = text.indexOf(linkText3);
        end = begin + linkText3.length();
        spannableString2.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // 隐私政策点击事件
                Intent intent = new Intent(SplashActivity.this, WebContentActivity.class);
                intent.putExtra(WebContentActivity.url, "https://portal.example/mobile/static/protocol/app/AppInformationPolicy.html");
                startActivity(intent);
            }
        }, begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString2.setSpan(new UnderlineSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.detail_protocol));
                ds.setUnderlineText(false);//去掉下剃线
            }
        }, begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreement1.setText(spannableString2);
        agreement1.setMovementMethod(LinkMovementMethod.getInstance());


        AlertDialog dialog = builder.create();
        // getWindow() is available once create() has run, so the custom background replaces the
        // default dialog frame before it is shown.
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.shape_bg_protocol);
        dialog.show();
        // 调节弹窗的宽度占屏幕的78%
        int mDialogWidth = getResources().getDisplayMetrics().widthPixels * 78 / 100;
        dialog.getWindow().setLayout(mDialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);

    }


    /**
     * Each of these public handlers takes a View, prints a marker to standard output and opens
     * WebContentActivity with a fixed page address under the url extra key.
     */
    public void agreement1OnClick(View view) {
        System.out.println("协议1");
        Intent intent = new Intent(this, WebContentActivity.class);
        intent.putExtra(WebContentActivity.url, "https://portal.example/mobile/static/protocol/appLoginProtocol.html");
        startActivity(intent);
    }

    public void agreement2OnClick(View view) {
        System.out.println("协议2");
        Intent intent = new Intent(this, WebContentActivity.class);
        intent.putExtra(WebContentActivity.url, "https://portal.example/mobile/static/protocol/appLoginProtocol.html");
        startActivity(intent);
    }

    public void agreement3OnClick(View view) {
        System.out.println("协议3");
        // 第三方清单及SDK目录
        Intent intent = new Intent(this, WebContentActivity.class);
        intent.putExtra(WebContentActivity.url, "https://portal.example/mobile/static/protocol/app/AppThirdPartySDK.html");
        startActivity(intent);
    }

    public void agreement4OnClick(View view) {
        System.out.println("协议4");
        // 收集个人信息清单
        Intent intent = new Intent(this, WebContentActivity.class);
        intent.putExtra(WebContentActivity.url, "https://portal.example/mobile/static/protocol/app/AppPersonalInformationList.html");
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        // The finish report comes after super.onDestroy, while the pause report below comes before
        // super.onPause.
        super.onDestroy();
        ActivityInfo.finishActivity(getClass().getName());
    }



    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppStaticUtils.onAppRestart(getClass().getName());
    }


    @Override
    public void onResume() {
        // The resume trace starts before super.onResume; the end trace and the load-ended report
        // come after it.
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
        AppStaticUtils.onAppLoadEnded(getClass().getName());
    }

    @Override
    public void onStart() {
        // The start traces pass getSimpleName, while the other callbacks pass getName.
        ActivityInfo.onStartTrace(getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(getClass().getSimpleName());
    }

    @Override
    public void onStop(){
        super.onStop();
        // The stop report carries no class name, unlike the other trace calls.
        ActivityInfo.stopActivity();
    }

}
