/*
 * Confirmation screen shown after registration. It displays the uid, email and phone from the
 * UserRegisterDTO passed in its intent. Its button returns RESULT_OK with a login intent built
 * from the uid and password, which RegisterActivity forwards to its own caller.
 */
package com.selsatec.chat.logic.register;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.x.XToolKits;
import com.selsatec.chat.R;
import com.selsatec.chat.utils.IntentFactory;
import com.selvanor.chat.http.logic.dto.UserRegisterDTO;

public class RegisterSuccessActivity extends ActivityRoot {
	
	private TextView uidTextView;
	private TextView mailTextView;
	private TextView phoneTextView;
	
	private Button goButton;
	
	private UserRegisterDTO u;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    XToolKits.setStatusBarTranslucent(this, true);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initDataFromIntent() {
		u = IntentFactory.parseRegisterSuccessIntent(this.getIntent());
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		setContentView(R.layout.register_success);
		
		uidTextView = (TextView)this.findViewById(R.id.register_sucess_uid_text);
		mailTextView = (TextView)this.findViewById(R.id.register_sucess_email_text);
		phoneTextView = (TextView)this.findViewById(R.id.register_sucess_phone_text);
		
		// With no DTO, the three text views keep their layout text.
		if(u != null) {
			uidTextView.setText(u.getUser_uid());
			mailTextView.setText(u.getUser_mail());
			phoneTextView.setText(u.getPhoneNum());
		}
		
		goButton = (Button)this.findViewById(R.id.register_success_go_btn);
	}
	
	@Override
	protected void initListeners() {
		goButton.setOnClickListener( (v)-> {
			// The result carries the new uid and the entered password so the receiver can log in
			// with them. RegisterActivity matches it under request code 3.
			RegisterSuccessActivity.this.setResult(ActivityRoot.RESULT_OK
					, IntentFactory.createLoginIntent(RegisterSuccessActivity.this
					, u.getUser_uid(), u.getUser_psw()));
			RegisterSuccessActivity.this.finish();
		});
	}
}
