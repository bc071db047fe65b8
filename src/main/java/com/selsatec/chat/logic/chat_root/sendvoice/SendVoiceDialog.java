/*
 * Shows the voice-recording popup as a transparent dialog anchored to the bottom, and ties its
 * lifetime to a SendVoiceWrapper. The wrapper is built in onCreate, started after show, and
 * stopped on hide or dismiss. The wrapper closes the dialog itself through closeUI.
 */
package com.selsatec.chat.logic.chat_root.sendvoice;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;

import com.selsatec.chat.R;

/**
 * 实现聊天界面发送语音消息的弹出窗口（对话框）。
 */
public class SendVoiceDialog extends AppCompatDialog
{
	private final static String TAG = SendVoiceDialog.class.getSimpleName();
	
	private Activity parentActivity = null;
	private String friendUid = null;
	private int usedFor = -1;
	
	protected SendVoiceWrapper sendVoiceWrapper = null;

	public SendVoiceDialog(Activity parentActivity, String friendUid, int usedFor)
	{
		super(parentActivity);
		this.parentActivity = parentActivity;
		this.friendUid = friendUid;
		this.usedFor = usedFor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{    
        super.onCreate(savedInstanceState);  
        getWindow().setBackgroundDrawable(new ColorDrawable(0)); //使用透明的背景
        getWindow().setGravity(Gravity.BOTTOM);
        init();
    }
	
	private void init()
	{
		initViews();
		initListeners();
	}
	
	protected void initViews()
	{
		// The wrapper created below finds its views through this dialog, so the layout must be set
		// before the wrapper uses findViewById.
		setContentView(R.layout.chatting_list_view_voice_recording_popup);
		
		setCanceledOnTouchOutside(false);// 设置点击dialog外部不消失
		
		// The anonymous subclass sends view lookups to the dialog's content, and turns closeUI
		// into dismiss, which also stops the wrapper.
		sendVoiceWrapper = new SendVoiceWrapper(parentActivity, friendUid, usedFor) {
			@Override
			protected View findViewById(final int id) {
				return SendVoiceDialog.this.findViewById(id);
			}

			@Override
			public void closeUI() {
				SendVoiceDialog.this.dismiss();
			}
		};
	}
	
	protected void initListeners()
	{}
	
	@Override
	public void show()
	{
		// On the first show, super.show runs onCreate, which creates the wrapper, so start must
		// come after it.
		super.show();
		
		sendVoiceWrapper.start();
	}
	
	@Override
	public void hide()
	{
		super.hide();
		
		sendVoiceWrapper.stop(false);
	}

	@Override
	public void dismiss()
	{
		// Stopping before the window goes away means that closeUI and outside dismissals both end
		// the recording.
		sendVoiceWrapper.stop(false);
		super.dismiss();
	}
}
