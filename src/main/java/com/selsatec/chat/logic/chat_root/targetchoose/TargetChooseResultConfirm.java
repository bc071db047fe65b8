/*
 * Shows a confirmation dialog for a chosen target. The dialog shows the target's avatar, name and
 * ID, an emoji-rendered description, and a box for an optional extra message. The constructor does
 * all of it: it inflates the form, fills it, wires the send and cancel buttons to the abstract
 * hooks, and shows the dialog at once. Subclasses decide what confirming means. toSay sends the
 * typed text as a plain text message. createToSayObserver wraps that send so it runs when some
 * Observable notifies.
 */
package com.selsatec.chat.logic.chat_root.targetchoose;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.utils.MessageHelper;
import com.selsatec.chat.logic.chat_root.face.EmojiUtil;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.http.logic.dto.GroupEntity;

import java.util.Observer;

/**
 * @描述 @大家、@好友、（@群成员 & 转发）选择目标结果确认对话框
 */
public abstract class TargetChooseResultConfirm
{
	public TargetChooseResultConfirm(Activity parentActivity, String title, String toName, String toId, String targetResultDesc)
	{
		LayoutInflater inflater = parentActivity.getLayoutInflater();
		// If that lookup finds nothing, the root is null and the form is inflated detached, so it
		// can be handed to the dialog as its own view.
		View layout = inflater.inflate(R.layout.target_choose_confirm_form,(ViewGroup) parentActivity.findViewById(R.id.target_choose_confirm_form_LL));
		TextView titleView = (TextView) layout.findViewById(R.id.target_choose_confirm_form_titleView);
		ImageView toImageView = (ImageView) layout.findViewById(R.id.target_choose_confirm_form_toImageView);
		TextView toNameView = (TextView) layout.findViewById(R.id.target_choose_confirm_form_toNameView);
		TextView toIdView = (TextView) layout.findViewById(R.id.target_choose_confirm_form_toIdView);
		TextView contentDescView = (TextView) layout.findViewById(R.id.target_choose_confirm_form_contentDescView);
		final EditText toSay = (EditText) layout.findViewById(R.id.target_choose_confirm_form_toSayEdit);

		// A null title leaves whatever text the layout already gives the title view.
		if(title != null) titleView.setText(title);
		if (GroupEntity.isWorldChat(toId))
		{
			toImageView.setImageResource(R.drawable.main_alarms_bbschat_message_icon);
		}
		else
		{
			// 设置头像
			loadHeadIcon(toImageView);
		}

		toNameView.setText(toName);
		toIdView.setText("ID: " + (GroupEntity.isWorldChat(toId)?"世界频道无ID":toId));

		// Emoticon codes in the description become 50 by 50 images before display.
		SpannableString ss = EmojiUtil.replaceEmoticons(parentActivity, targetResultDesc, 50, 50, 0);

		contentDescView.setText(ss);

		// The text is read before either hook runs, so afterClickOK can clear or change the
		// EditText without affecting what doClickOK received.
		DialogInterface.OnClickListener okListener = (dialog, whichButton) ->
		{
			String toSayContent = toSay.getText().toString();

			doClickOK(toSayContent);
			afterClickOK(toSay);
		};

		DialogInterface.OnClickListener cancelListener = (dialog, which) ->
		{
			doClickCancel(toSay);
		};

		// The form carries its own title view, so the dialog title is null.
		// setCanceledOnTouchOutside is applied to the dialog returned by show(), so a tap outside
		// does not dismiss it.
		new AlertDialog.Builder(parentActivity)
				.setTitle(null)
				.setView(layout)
				.setPositiveButton("发送", okListener)
				.setNegativeButton(parentActivity.getResources().getString(R.string.general_cancel), cancelListener).show().setCanceledOnTouchOutside(false);
	}
	
	protected abstract void afterClickOK(EditText contentEditText);

	/**
	 * 创建观察者，收到通知后调用toSay发送消息
	 */
	protected Observer createToSayObserver(Activity parentActivity,  int chatType, String finalToId, String finalToName, String toSayContent)
	{
		// observable and data are ignored; every update call sends the same captured text again.
		return (observable, data) -> toSay(parentActivity, chatType, finalToId, finalToName , toSayContent);
	}
	
	protected void toSay(Activity parentActivity,  int chatType, String finalToId, String finalToName, String toSayContent)
	{
		// An empty extra message leaves the confirmed action alone and sends nothing more.
		if (!CommonUtils.isStringEmpty(toSayContent, true))
		{
			// --- 发送文本消息（仅群聊时传目标名称）
			if (chatType == 0)
			{
				MessageHelper.sendPlainTextMessageAsync(parentActivity, chatType, finalToId, null, toSayContent, null, null, null);
			}
			else if (chatType == 1)
			{
				MessageHelper.sendPlainTextMessageAsync(parentActivity, chatType, finalToId, finalToName, toSayContent, null, null, null);
			}
			else if (chatType == 2)
			{
				MessageHelper.sendPlainTextMessageAsync(parentActivity, chatType, finalToId, null, toSayContent, null, null, null);
			}
		}
	}

	protected abstract void doClickOK(String toSayContent);
	protected abstract void doClickCancel(EditText toSay);
	/**
	 * This is called from the constructor, before any subclass constructor body runs, so subclass
	 * fields are still at their defaults inside it.
	 */
	protected abstract void loadHeadIcon(ImageView imageView);
}
