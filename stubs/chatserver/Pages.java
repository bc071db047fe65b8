/*
 * The short static pages the app shows in its web view (/pages/<name>.html): user agreement and
 * privacy policy (Chinese and English) and the home page of this self-hosted chat server.
 */
package chatserver;

final class Pages {
	private Pages() {
	}

	/** The page of this file name, or null. */
	static String page(String name) {
		switch (name) {
			case "agreement_cn.html":
				return html("zh", "用户协议",
						"本服务由运行本聊天服务器的人提供。请勿发送违法、骚扰或侵犯他人权利的内容。",
						"账号、好友、群组、消息和上传的文件保存在该服务器的数据目录中，服务器管理者可以查看和删除。");
			case "agreement_en.html":
				return html("en", "User agreement",
						"This service is provided by whoever runs this chat server. Do not send content that is unlawful, harassing or that infringes the rights of others.",
						"Accounts, friends, groups, messages and uploaded files are kept in the server's data folder, where its operator can read and delete them.");
			case "privacy_cn.html":
				return html("zh", "隐私政策",
						"服务器保存：注册信息（昵称、邮箱、手机号、密码的散列值）、好友与群组关系、发给离线用户的消息（对方取走后即删除）以及上传的文件。",
						"这些数据不会发送给任何第三方。短信和邮件不会真正发出：验证码只写入服务器日志。");
			case "privacy_en.html":
				return html("en", "Privacy policy",
						"The server keeps: what you register (nickname, e-mail, phone number, a hash of your password), your friends and groups, messages for users who are offline (deleted once fetched) and the files you upload.",
						"None of it is sent to any third party. No SMS or e-mail is really sent: verification codes are only written to the server log.");
			case "index.html":
				return html("en", "Chat server",
						"This is a self-hosted chat server for the Android chat app: one-to-one and group chat, friends, files, voice, pictures and short videos.",
						"Point the app at this host with the properties chat.server.host, chat.server.http.port and chat.server.im.port.");
			default:
				return null;
		}
	}

	private static String html(String lang, String title, String p1, String p2) {
		return "<!DOCTYPE html>\n<html lang=\"" + lang + "\"><head><meta charset=\"UTF-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + title + "</title></head>\n"
				+ "<body><h2>" + title + "</h2>\n<p>" + p1 + "</p>\n<p>" + p2 + "</p></body></html>\n";
	}
}
