package com.selsatec.chat.logic.sns_friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.FriendsListProvider;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.ServerPeer;
import com.selsatec.chat.testing.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FriendRequestTest
{
	private static final String PSW = "secret1";

	@BeforeClass
	public static void server()
	{
		TestServer.ensureStarted();
	}


	private static FriendsListProvider roster()
	{
		return MyApplication.getInstance2().getIMClientManager().getFriendsListProvider();
	}

	/** Hands the result the started screen set back to the screen that started it for result. */
	private static void returnResult(Activity caller, Activity callee)
	{
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	private static RecyclerView contacts(Activity main)
	{
		main.findViewById(R.id.main_activity_tab_contacts).performClick();
		RecyclerView list = main.findViewById(R.id.usersRecyclerView);
		AppDriver.waitFor("header rows", 5000, () -> list.findViewHolderForAdapterPosition(0) != null);
		return list;
	}

	/** The app asks Paul (a peer) from his profile; Paul agrees; both rosters hold the other. */
	@Test
	public void sentRequestAcceptedByPeerUpdatesBothRosters() throws Exception
	{
		String me = ServerPeer.registerNew("Me", PSW), paul = ServerPeer.registerNew("Paul", PSW);
		try (ServerPeer p = ServerPeer.login(paul, PSW))
		{
			Activity main = AppDriver.loginThroughApp(me, PSW);
			RecyclerView list = contacts(main);
			list.findViewHolderForAdapterPosition(1).itemView.performClick();
			Activity form = AppDriver.followNext(main, 3000);
			form.findViewById(R.id.sns_add_friend_form_strict_search_radio).performClick();
			((EditText) form.findViewById(R.id.sns_add_friend_form_strict_uidEdit)).setText(paul);
			form.findViewById(R.id.sns_add_friend_form_search_btn).performClick();
			Activity info = AppDriver.followNext(form, 5000);
			info.findViewById(R.id.sns_friend_info_form_addFriendBtn).performClick();
			((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.sns_friend_request_send_form_editSaySomthing)).setText("hello Paul");
			ShadowDialog.getLatestDialog().findViewById(R.id.widget_alert_dialog_positiveBtn).performClick();
			AppDriver.idle(300);

			JsonObject req = new Gson().fromJson(p.await(7, 5000).get("dataContent").getAsString(), JsonObject.class);
			assertEquals(me, req.get("user_uid").getAsString());
			assertEquals("hello Paul", req.get("ex1").getAsString());
			p.send("0", 8, new Gson().toJson(Map.of("localUserUid", paul, "srcUserUid", me, "localUserNickName", "Paul")));
			p.await(10, 5000);
			AppDriver.waitFor("Paul in my roster", 5000, () -> roster().isUserInRoster2(paul));
			AppDriver.waitFor("Paul in my contact list", 15000, () -> list.getAdapter().getItemCount() == 5);
			assertTrue(ServerPeer.rest(1008, 2, 7, paul).contains("\"user_uid\":\"" + me + "\""));
		}
	}

	/** Rita and Sam (peers) ask the app's user: the request list shows both; Rita is accepted, Sam rejected. */
	@Test
	public void receivedRequestsAcceptedAndRejectedInRequestList() throws Exception
	{
		String me = ServerPeer.registerNew("Me", PSW), rita = ServerPeer.registerNew("Rita", PSW), sam = ServerPeer.registerNew("Sam", PSW);
		try (ServerPeer r = ServerPeer.login(rita, PSW); ServerPeer s = ServerPeer.login(sam, PSW))
		{
			Activity main = AppDriver.loginThroughApp(me, PSW);
			RecyclerView contacts = contacts(main);
			r.send("0", 5, new Gson().toJson(Map.of("localUserUid", rita, "friendUserUid", me, "desc", "it's Rita")));
			Thread.sleep(100);
			s.send("0", 5, new Gson().toJson(Map.of("localUserUid", sam, "friendUserUid", me, "desc", "")));
			AppDriver.waitFor("2 unread requests", 5000, () -> "2".equals(((TextView) main.findViewById(R.id.contact_item_header_friendreq_unreadView)).getText().toString()));

			contacts.findViewHolderForAdapterPosition(0).itemView.performClick();
			Activity reqs = AppDriver.followNext(main, 3000);
			RecyclerView list = reqs.findViewById(R.id.sns_friend_req_list_listView);
			AppDriver.waitFor("2 requests", 5000, () -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
			TextView note = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.sns_friend_req_list_item_noteView);
			assertEquals("it's Rita", note.getText().toString());

			list.findViewHolderForAdapterPosition(1).itemView.performClick();
			Activity process = AppDriver.followNext(reqs, 3000);
			assertEquals("Rita", ((TextView) process.findViewById(R.id.sns_friend_request_process_form_nicknameView)).getText().toString());
			process.findViewById(R.id.sns_friend_request_process_form_agreeBtn).performClick();
			AppDriver.waitFor("accept sent", 5000, process::isFinishing);
			r.await(10, 5000);
			AppDriver.waitFor("Rita in my roster", 5000, () -> roster().isUserInRoster2(rita));
			returnResult(reqs, process);
			AppDriver.waitFor("Rita's row gone", 3000, () -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);

			list.findViewHolderForAdapterPosition(0).itemView.performClick();
			Activity process2 = AppDriver.followNext(reqs, 3000);
			process2.findViewById(R.id.sns_friend_request_process_form_rejectBtn).performClick();
			AppDriver.waitFor("reject sent", 5000, process2::isFinishing);
			assertEquals(me, new Gson().fromJson(s.await(12, 5000).get("dataContent").getAsString(), JsonObject.class).get("user_uid").getAsString());
			returnResult(reqs, process2);
			assertEquals(0, list.getAdapter().getItemCount());
			assertTrue(!roster().isUserInRoster2(sam));
			assertTrue(ServerPeer.rest(1008, 4, 7, me).equals("[]"));
		}
	}
}
