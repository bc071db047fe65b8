/*
 * The server's answer to a gift operation (Gson keys = field names): 1012-21-8 send a gift (costs
 * its price in points) and 1012-21-9 exchange every gift in one's package for points. code says
 * how it went (CODE_*; 2 means no such gift or receiver), score is the user's points afterwards,
 * amount the points it moved (price paid for a send, points gained by an exchange).
 */
package com.selvanor.chat.http.logic.dto;

public class GiftProcessResult {

	/** Done. */
	public static final int CODE_OK = 0;
	/** Send refused: the sender's score is below the gift's price. */
	public static final int CODE_SCORE_NOT_ENOUGH = 1;
	/** Exchange refused: the package is empty. */
	public static final int CODE_NOTHING_TO_EXCHANGE = 3;

	private int code;
	private int score;
	private int amount;

	public int getCode() {
		return code;
	}

	public int getScore() {
		return score;
	}

	public int getAmount() {
		return amount;
	}
}
