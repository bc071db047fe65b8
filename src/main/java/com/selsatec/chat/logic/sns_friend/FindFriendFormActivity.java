/*
 * Lets the user find other users in one of two modes, chosen by a pair of radio buttons: a random
 * search filtered by online status and gender, or a strict search by numeric uid or email. The
 * form loads no data of its own: loading on create is turned off and queryData returns nothing.
 * Instead, the search button either opens a result-list screen with the chosen filters or starts a
 * QueryFriendInfo request. If the typed id belongs to the local user, that user's own profile page
 * opens instead.
 */
package com.selsatec.chat.logic.sns_friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.more.UserActivity;
import com.selsatec.chat.network.http.async.QueryFriendInfo;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.text.MessageFormat;

/**
 * 找朋友的入口界面。
 * 好友查找分为精确查找和模糊查找。
 */
public class FindFriendFormActivity extends DataLoadableActivity{
    private ViewGroup randomSearchLL = null;
    private ViewGroup strictSearchLL = null;
    private RadioButton randomSearchRadio = null;
    private RadioButton strictSearchRadio = null;

    private RadioButton randomStatusALLRadio = null;
    private RadioButton randomOnlineRadio = null;
    private RadioButton randomOfflineRadio = null;

    private RadioButton randomSexALLRadio = null;
    private RadioButton randomMaleRadio = null;
    private RadioButton randomFemaleRadio = null;

    private EditText uidEditText = null;

    private Button searchBtn = null;

    @Override
    protected DataFromServer queryData(String... queryParams) {
        return null;
    }

    @Override
    protected void refreshToView(Object dateToView) {

    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        this.customeTitleBarResId = R.id.sns_add_friend_form_random_titleBar;
        setContentView(R.layout.sns_find_friend_form_all_v9);

        this.randomSearchLL = (ViewGroup)this.findViewById(R.id.sns_add_friend_form_random_search_LL);
        this.strictSearchLL = (ViewGroup)this.findViewById(R.id.sns_add_friend_form_strict_search_LL);
        this.randomSearchRadio = (RadioButton)this.findViewById(R.id.sns_add_friend_form_random_search_radio);
        this.strictSearchRadio = (RadioButton)this.findViewById(R.id.sns_add_friend_form_strict_search_radio);

        this.randomStatusALLRadio = (RadioButton)this.findViewById(R.id.sns_add_friend_form_random_search_isonline_all_radio);
        this.randomOnlineRadio = (RadioButton)this.findViewById(R.id.sns_add_friend_form_random_search_online_radio);
        this.randomOfflineRadio = (RadioButton)this.findViewById(R.id.sns_add_friend_form_random_search_offline_radio);

        this.randomSexALLRadio = (RadioButton)this.findViewById(R.id.sns_add_friend_form_random_search_gender_all_radio);
        this.randomMaleRadio = (RadioButton)this.findViewById(R.id.sns_add_friend_form_random_search_male_radio);
        this.randomFemaleRadio = (RadioButton)this.findViewById(R.id.sns_add_friend_form_random_search_female_radio);

        this.uidEditText = (EditText)this.findViewById(R.id.sns_add_friend_form_strict_uidEdit);
        this.searchBtn = (Button)this.findViewById(R.id.sns_add_friend_form_search_btn);

        this.setTitle(R.string.sns_find_firend_form_title);
        this.setLoadDataOnCreate(false);

        // The hint text is formatted with the local user's maximum friend count, or "1" when no
        // local user info is available.
        UserEntity localUserInfo = MyApplication.getInstance(this)
                .getIMClientManager().getLocalUserInfo();
        ((TextView)this.findViewById(R.id.sns_add_friend_form_random_hintView)).setText(MessageFormat.format($$(R.string.sns_find_firend_form_random_search_hint)
                , localUserInfo == null ? "1":localUserInfo.getMaxFriend()));
    }

    @Override
    protected void initListeners() {
        // The two mode radios switch which panel is visible. Switching to random hides the soft
        // keyboard left open by the uid field, and switching to strict focuses that field. Only
        // the checked callback acts, so each mode change is handled once.
        this.randomSearchRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                randomSearchLL.setVisibility(View.VISIBLE);
                strictSearchLL.setVisibility(View.GONE);
                ToolKits.hideInputMethod(FindFriendFormActivity.this.self(), uidEditText);
            }
        });

        this.strictSearchRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                randomSearchLL.setVisibility(View.GONE);
                strictSearchLL.setVisibility(View.VISIBLE);
                uidEditText.requestFocus();
            }
        });

        this.searchBtn.setOnClickListener(v -> {
            if(randomSearchRadio.isChecked()) {
                // Filters are encoded as strings: the "all" option gives "-1", the first specific
                // option gives "1", and anything else gives "0". For example, the online radio
                // with gender "all" gives ("1", "-1").
                String onlineStatus = randomStatusALLRadio.isChecked() ? "-1" : randomOnlineRadio.isChecked() ? "1" : "0";
                String gender = randomSexALLRadio.isChecked() ? "-1" : randomMaleRadio.isChecked() ? "1" : "0";

                startActivity(IntentFactory.createFriendInfoListIntent(FindFriendFormActivity.this, onlineStatus, gender));
            }
            else if(strictSearchRadio.isChecked()) {
                // The input is trimmed, so spaces alone count as empty and show the empty-input
                // error.
                String uidOrEmail = String.valueOf(uidEditText.getText()).trim();
                // 出错：输入为空
                if(CommonUtils.isStringEmpty(uidOrEmail)) {
                    uidEditText.setError($$(R.string.sns_find_firend_form_check_text_empty));
                }
                // 出错：格式不正确
                else if(!(uidOrEmail.matches("^[0-9]+$")
                        || ToolKits.isEmail(uidOrEmail))) {
                    uidEditText.setError($$(R.string.sns_find_firend_form_check_mail_format));
                }
                //OK
                else {
                    boolean isEmail = ToolKits.isEmail(uidOrEmail);

                    //查找的用户恰好是“我自己”时，跳转到“我自己”的资料页
                    boolean gotoIfIsLocalUser = MyApplication.getInstance2().getIMClientManager().isLocalUser(uidOrEmail);
                    if(gotoIfIsLocalUser) {
                        Intent intent = new Intent(FindFriendFormActivity.this.self(), UserActivity.class);
                        FindFriendFormActivity.this.self().startActivityForResult(intent, 1);
                        return;
                    }


                    //发起用户查询请求
                    new QueryFriendInfo(FindFriendFormActivity.this).execute(isEmail
                            , isEmail ? uidOrEmail : ""
                            , !isEmail ? uidOrEmail : "");
                }
            }
        });
    }
}
