/*
 * Tracks outgoing revoke commands by their fingerprint until each is acknowledged or lost, and
 * applies a revoke to the local database and to in-memory messages. revokeStart records a pending
 * entry. revokeCmdBeRecieved looks the entry up, runs fireRevokeSucess and then always drops it,
 * while revokeCmdBeLost only drops it. The local path (fireRevokeSucess) and the incoming path
 * (processRevokeMessage_incoming) both update the SQLite row, then rewrite the Message model, then
 * mark the messages that quote it, then broadcast through BroadcastToolKits. The pending map is a
 * ConcurrentHashMap, so entries can be added and removed from different threads without extra
 * locking.
 */
package com.selsatec.chat.logic.chat_root.impl;

import android.util.Log;

import com.selsatec.chat.IMClientManager;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.MessagesProvider;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.sqlite.ChatGroupHistoryTable;
import com.selsatec.chat.sqlite.ChatSingleHistoryTable;
import com.selsatec.chat.utils.BroadcastToolKits;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.RevokedMeta;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import net.x52im.mobileimsdk.android.utils.MBThreadPoolExecutor;

/**
 * 消息撤回管理器：记录发出中的“撤回指令”，在指令被应答或丢失时完成相应处理，
 * 并负责收到他人撤回通知时的数据库、内存模型及“引用”类消息的状态更新。
 */
public class MessageRevokingManager {

    private static String TAG = MessageRevokingManager.class.getSimpleName();

    /** 撤回中的消息，key为“撤回指令”的fp */
    private final ConcurrentHashMap<String/*fp*/, MessageBeRevoke> beRevokingMessages = new ConcurrentHashMap<>();

    /**
     * 用户主动撤回消息时调用，记录此次撤回。
     * @param fpForRevokeCmd 撤回此条消息引起的“撤回指令”的fp。
     * @param messageBeRevoke
     */
    public void revokeStart(String fpForRevokeCmd, MessageBeRevoke messageBeRevoke) {
        Log.i(TAG, "【消息撤回】[revokeStart]fpForRevokeCmd="+fpForRevokeCmd+", messageBeRevoke="+messageBeRevoke);
        // ConcurrentHashMap throws on null keys or values, so this guard is what keeps a null from
        // create() or a missing fp out of the map.
        if(fpForRevokeCmd == null || messageBeRevoke == null) {
            Log.w(TAG, "【消息撤回】无效的参数，revokeStart无法继续，fpForRevokeCmd="+fpForRevokeCmd+"、messageBeRevoke="+messageBeRevoke);
            return;
        }

        // A second revokeStart with the same fp replaces the earlier entry, so only the last
        // message recorded for that command is revoked on acknowledgement.
        beRevokingMessages.put(fpForRevokeCmd, messageBeRevoke);// 记录“导致”此逻辑的“撤回指令”fp，以便收到应答时找到对应的消息
    }

    /**
     * “撤回指令”已被对方收到时调用。
     *
     * @param fpForRevokeCmd “撤回指令”的fp。
     * @return true表示此fp在撤回中，已继续执行撤回的余下逻辑，否则返回false
     */
    public boolean revokeCmdBeRecieved(String fpForRevokeCmd) {
        MessageBeRevoke beRevoking = beRevokingMessages.get(fpForRevokeCmd);
        if (beRevoking != null) {
            Log.i(TAG, "【消息撤回】[revokeCmdBeRecieved]收到fpForRevokeCmd="+fpForRevokeCmd+"的应答，且查【有】此fp，将继续往下执行消息撤回功能的余下逻辑.....");

            // 下面就是真正的“消息撤回”操作了
            try {
                // fireRevokeSucess only schedules background work, so this catch sees only
                // exceptions thrown before scheduling; failures inside the background task are
                // logged there and not here.
                fireRevokeSucess(fpForRevokeCmd, beRevoking);
            }  catch (Exception e) {
                Log.w(TAG, e);
            } finally {
                // The entry is removed whether or not the revoke steps threw, so a repeated
                // acknowledgement for the same fp returns false and never runs the revoke twice.
                beRevokingMessages.remove(fpForRevokeCmd);
            }
            // The result is true even if fireRevokeSucess threw, because it reports that the fp
            // was pending, not that the revoke succeeded.
            return true;
        }
        else {
            Log.i(TAG, "【消息撤回】[revokeCmdBeRecieved]收到fpForRevokeCmd="+fpForRevokeCmd+"的应答，且查【无】此fp，此条应答将被忽额。");
        }
        return false;
    }

    /**
     * “撤回指令”无法送达时调用，从本管理器中移除对应的撤回中消息。
     *
     * @param fpForRevokeCmd 丢失的“撤回指令”的fp
     * @return true表示此fp在撤回中且已被移除，否则返回false
     */
    public boolean revokeCmdBeLost(String fpForRevokeCmd) {
        MessageBeRevoke beRevoking = beRevokingMessages.get(fpForRevokeCmd);
        if(beRevoking != null) {
            Log.i(TAG, "【消息撤回】【消息撤回】[revokeCmdBeLost]fpForRevokeCmd="+fpForRevokeCmd+"无法送达，且查【有】此fp，将从本管理器中删除此条\"撤回中\"消息的对象应用哦。");
            // 【撤回失败】
            beRevokingMessages.remove(fpForRevokeCmd);
            return true;
        }
        Log.i(TAG, "【消息撤回】[revokeCmdBeLost]fpForRevokeCmd="+fpForRevokeCmd+"无法送达，且查【无】此fp，什么也不用做。");
        return false;
    }

    /**
     * 执行撤回成功后的数据库、内存模型更新及广播通知。
     *
     * @param fpForRevokeCmd “撤回指令”的fp
     * @param messageBeRevoke {@link MessageBeRevoke 需要撤回的那条消息具体的实例对象及相关数据}
     */
    private void fireRevokeSucess(String fpForRevokeCmd, MessageBeRevoke messageBeRevoke) throws Exception{
        Log.i(TAG, "【消息撤回】消息撤回成功，马上开始执行真正的撤回逻辑 ==> messageBeRevoke = "+messageBeRevoke);

        if(messageBeRevoke != null) {
            // The SQLite update runs on a background thread, and the model update and broadcast
            // are posted to the main thread only after it returns. Receivers of the broadcast
            // therefore see the database already updated.
            MBThreadPoolExecutor.runInBackground(() -> {
                int chatType = messageBeRevoke.getChatType();
                Message fromMessage = messageBeRevoke.getMessage();

                // 单聊、群聊时使用的fp是不一样的
                String fpForMessage;
                // The fp chosen here is the key used for the table update, for finding quoting
                // messages, and for quote_fp in Quote4InputWrapper.getQuoteMeta. All of them must
                // use the same choice, or quotes of this message are not found.
                if(chatType == 2) {
                    fpForMessage = fromMessage.getFingerPrintOfParent();
                }
                else {
                    fpForMessage = fromMessage.getFingerPrintOfProtocal();
                }

                String beUid = null;
                String beNickName = null;
                // The revoked sender's uid and nickname are filled in only when revoking someone
                // else's message in chatType 2. For one's own message, or for chatType 0 or 1,
                // both stay null in the RevokedMeta.
                if(chatType == 2 && !fromMessage.isOutgoing()) {
                    beUid = fromMessage.getSenderId();
                    beNickName = fromMessage.getSenderDisplayName();
                }

                // 构造用户主动撤回消息时的内容实例
                RevokedMeta content = constructRevokedMetaForOperator(fpForMessage, beUid, beNickName);

                // Update database.
                updateSQLiteForMessage(chatType, fpForMessage, content);

                // 刷新UI界面（需放在主线程中）

                // When constructRevokedMetaForOperator returned null because there is no local
                // user, the SQLite update above returned -1 and updateModelForMessage below
                // returns false. The quoting messages are still marked and the broadcast is still
                // sent.
                MBThreadPoolExecutor.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // This mutates the same Message instance that was stored by revokeStart,
                        // which is why it runs on the main thread together with the rest of the UI
                        // refresh.
                        if(updateModelForMessage(content, fromMessage, fpForRevokeCmd, fpForMessage)) {
                            Log.i(TAG, "【消息撤回】主动撤回消息时，updateModelForMessage成功了。" +
                                    "(content="+content+"，message="+fromMessage+"，fpForRevokeCmd="+fpForRevokeCmd+")");
                        } else {
                            Log.w(TAG, "【消息撤回】主动撤回消息时，updateModelForMessage失败了！" +
                                    "(content="+content+"，message="+fromMessage+"，fpForRevokeCmd="+fpForRevokeCmd+")");
                        }

                        // 更新相关“引用”此消息的“引用消息”状态
                        updateModelForQuoteMessages(chatType,
                                messageBeRevoke.getToId(),
                                fpForMessage);

                        // 广播通知撤回已完成
                        BroadcastToolKits.revokeCMDRecieved_SEND(MyApplication.getInstance2(), fpForRevokeCmd, fpForMessage);
                    }
                });
            });
        }

        else {
            Log.w(TAG, "【消息撤回】messageBeRevoke == null！");
        }

    }

    /**
     * After clear, late acknowledgements make revokeCmdBeRecieved return false and lost notices do
     * nothing, so those revokes are never applied locally.
     */
    public void clear() {
        beRevokingMessages.clear();
    }

    /**
     * 在本地数据库中将指定消息更新为已撤回。
     *
     * @return {@link ChatSingleHistoryTable}或{@link ChatGroupHistoryTable}的updateForRevoke()结果，失败返回-1
     */
    public static long updateSQLiteForMessage(int chatType, String fingerPrint, RevokedMeta textObj) {
        // The local user's uid scopes the row update. Without a logged-in user the method returns
        // -1 before any table is opened.
        UserEntity localRee = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
        if(localRee == null) {
            Log.w(TAG, "【消息撤回】localRee == null，updateSQLiteForMessage不能继续！");
            return -1;
        }

        if(textObj == null) {
            Log.w(TAG, "【消息撤回】textObj == null，updateSQLiteForMessage不能继续！");
            return -1;
        }

        // chatType 0 or 1 uses the single-chat table, 2 uses the group table, and any other value
        // falls through to -1. Each call opens the table and closes it in finally, even on the
        // early return. Close errors are swallowed so they cannot hide the result.
        if (chatType == 0 || chatType == 1)
        {
            ChatSingleHistoryTable chatMessageTable = null;
            try {
                chatMessageTable = ChatSingleHistoryTable.getInstance(MyApplication.getInstance2());
                chatMessageTable.open();
                // An exception from open or updateForRevoke is logged and control falls through to
                // the final return of -1.
                return chatMessageTable.updateForRevoke(localRee.getUser_uid(), fingerPrint, textObj);
            }
            catch(Exception e)
            {
                Log.w(TAG, e);
            }
            finally {
                if(chatMessageTable != null) {
                    try {
                        chatMessageTable.close();
                    } catch (Exception e) {
                        // ingore
                    }
                }
            }
        }
        else if (chatType == 2) {
            ChatGroupHistoryTable chatMessageTable = null;
            try {
                chatMessageTable = ChatGroupHistoryTable.getInstance(MyApplication.getInstance2());
                chatMessageTable.open();
                return chatMessageTable.updateForRevoke(localRee.getUser_uid(), fingerPrint, textObj);
            } catch (Exception e) {
                Log.w(TAG, e);
            } finally {
                if(chatMessageTable != null) {
                    try {
                        chatMessageTable.close();
                    } catch (Exception e) {
                        // ingore
                    }
                }
            }

        }
        else {
            Log.w(TAG, "【消息撤回】未知的chatType="+chatType+"，updateSQLiteForMessage无法继续！");
        }
        return -1;
    }

    /**
     * Turns the in-memory message into a revoked one by replacing its text with the JSON of
     * content and setting msgType 91. It returns false, with the message unchanged, only when
     * content is null.
     */
    public static boolean updateModelForMessage(RevokedMeta content, Message message, String fpForRevokeCmd, String fpForMessage){
        if(content != null) {
            // 如果是文本消息的话，保留原始文本内容
            if(message.getMsgType() == 0) {
                content.setOriginalContent(message.getText());
            }

            message.setText(RevokedMeta.toJSON(content));
            message.setMsgType(91);
            return true;
        }
        return false;
    }

    /**
     * 将内存中所有引用了被撤回消息的消息的引用状态更新为“原消息已删除”。
     *
     * @param chatType 聊天类型
     * @param fromId 会话id，对于群聊为gid
     * @param fpForOriginalMessage 被撤回消息的fp
     */
    public static boolean updateModelForQuoteMessages(int chatType, String fromId, String fpForOriginalMessage){
        // Picks the provider by chatType and sets quote_status 1 on every message in conversation
        // fromId whose quote fingerprint matches. It returns true even when no message quotes it,
        // and false only for an unknown chatType or an exception. The local path passes
        // MessageBeRevoke.toId as fromId.
        try {
            IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
            MessagesProvider messagesProvider = null;
            if (chatType == 0 || chatType == 1) {
                messagesProvider = imc.getMessagesProvider();
            } else if (chatType == 2) {
                messagesProvider = imc.getGroupsMessagesProvider();
            }
            if(messagesProvider == null)
            {
                Log.w(TAG, "【消息撤回-更新引用消息状态】未知的chatType="+chatType+"，它对应的messagesProvider==null, updateModelForQuoteMessages 无法继续！");
                return false;
            }

            ArrayList<Message> allQuoteMessages = messagesProvider.findMessagesByQuoteFingerPrint(fromId, fpForOriginalMessage);
            if (allQuoteMessages.size() > 0) {
                for (Message m : allQuoteMessages) {
                    // Null entries in the result are skipped but still counted in the logged size.
                    if (m != null) m.setQuote_status(1);
                }
                Log.i(TAG, "【消息撤回-更新引用消息状态】被撤回消息时，updateModelForQuoteMessage成功了（影响消息条数="+allQuoteMessages.size()+"）。");
            }
            else {
                Log.w(TAG, "【消息撤回-更新引用消息状态】被撤回消息时，updateModelForQuoteMessage完成了，但引用消息数为空，没有找到引用它的消息哦。");
            }

            return true;
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return false;
    }

    public static RevokedMeta constructRevokedMetaForOperator(String fpForMessage, String beUid, String beNickName) {
        // The local user becomes the operator recorded in the RevokedMeta. With no local user the
        // result is null, which both update methods then treat as invalid.
        UserEntity localRee = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
        if(localRee == null) {
            return null;
        }
        RevokedMeta rm = new RevokedMeta(localRee.getUser_uid(), localRee.getNickname(), fpForMessage);
        rm.setBeUid(beUid);
        rm.setBeNickName(beNickName);
        return rm;
    }

    /**
     * Handles a revoke notice from the peer. The JSON payload is parsed, and nothing happens when
     * it fails to parse or lacks fpForMessage. The database row is updated first and its row count
     * is only logged. Then the in-memory message is found, rewritten, and its quoting messages are
     * marked before the broadcast.
     */
    public static void processRevokeMessage_incoming(int chatType, String fpForRevokeCMD, String fromId, String messageContent) {
        IMClientManager imc = MyApplication.getInstance2().getIMClientManager();

        RevokedMeta messageContentObj = RevokedMeta.fromJSON(messageContent);
        if(messageContentObj != null && messageContentObj.getFpForMessage() != null) {

            // Update db.
            long row = updateSQLiteForMessage(chatType,
                    messageContentObj.getFpForMessage(),
                    messageContentObj);
            Log.i(TAG, "【消息撤回】被撤回消息时，updateSQLiteForMessage完成，影响row="+row+"。" +
                    "(messageContentObj="+messageContentObj+"，fpForRevokeCmd="+fpForRevokeCMD+")");

            Message originalMessage = null;
            // The lookup key follows the same rule as fireRevokeSucess: protocol fp for chatType 0
            // or 1, parent fp through the group provider for 2.
            if (chatType == 0 || chatType == 1) {
                originalMessage = imc.getMessagesProvider().findMessageByFingerPrint(
                        fromId,
                        messageContentObj.getFpForMessage());
            } else if (chatType == 2) {
                originalMessage = imc.getGroupsMessagesProvider().findMessageByParentFingerPrint(
                        fromId,
                        messageContentObj.getFpForMessage());
            } else {
                // The database update above already ran, and returned -1 for this chatType.
                // Returning here skips the quote update and the broadcast.
                Log.w(TAG, "【消息撤回】未知的chatType="+chatType+", processRevokeMessage_incoming无法继续！");
                return;
            }

            // Update model.
            if(originalMessage != null) {
                boolean sucess = updateModelForMessage(messageContentObj, originalMessage, fpForRevokeCMD, messageContentObj.getFpForMessage());
                if(sucess) {
                    Log.i(TAG, "【消息撤回】被撤回消息时，updateModelForMessage成功了。" +
                            "(messageContentObj="+messageContentObj+"，fpForRevokeCmd="+fpForRevokeCMD+")");
                } else {
                    Log.w(TAG, "【消息撤回】被撤回消息时，updateModelForMessage失败了！" +
                            "(messageContentObj="+messageContentObj+"，originalMessage="+originalMessage+"，fpForRevokeCmd="+fpForRevokeCMD+")");
                }
            }
            else {
                // When the message is not found in memory, the quote update and broadcast below
                // still run, so UI listeners are told even though no model changed.
                Log.w(TAG, "【消息撤回】被撤回消息时，正准备updateModelForMessage，但数据为空，originalMessage=null");
            }

            // 更新相关“引用”此消息的“引用消息”状态
            updateModelForQuoteMessages(chatType, fromId,
                    messageContentObj.getFpForMessage());

            // 广播通知撤回已完成
            BroadcastToolKits.revokeCMDRecieved_SEND(MyApplication.getInstance2(), fpForRevokeCMD, messageContentObj.getFpForMessage());
        }
        else {
            Log.w(TAG, "【消息撤回】被撤回消息时，正准备updateSQLiteForMessage等，但数据为空，messageContentObj="+messageContentObj);
        }
    }

    /**
     * 被撤回的消息及其所属会话信息。
     */
    public static class MessageBeRevoke {
        /**
         * The -1 default is never kept, because create accepts only chatType values of 0 or more.
         */
        private int chatType = -1;
        /** 会话对象id（单聊为对方uid，群聊为gid） */
        private String toId;
        private Message message;

        /**
         * Private so that instances come only from create, which rejects invalid arguments.
         */
        private MessageBeRevoke(int chatType, String toId, Message message) {
            this.chatType = chatType;
            this.toId = toId;
            this.message = message;
        }

        public int getChatType() {
            return chatType;
        }

        public Message getMessage() {
            return message;
        }

        public String getToId() {
            return toId;
        }

        public void setToId(String toId) {
            this.toId = toId;
        }

        @Override
        public String toString() {
            // message is never null here, because create refuses a null message.
            return "[chatType = "+ chatType +", toID  = "+ toId +", message="+message.toString()+"]";
        }

        /**
         * 创建一个撤回的消息来做管理.
         *
         * @param chatType 聊天类型，不能小于0
         * @param toId 会话ID，不能为空
         * @param message 被撤回的{@link Message}对象，不能为空
         * @return 参数无效时返回null
         */
        public static MessageBeRevoke create(int chatType, String toId, Message message) {
            MessageBeRevoke effect = null;
            // Any invalid argument yields null, for example chatType -1 or a null toId.
            // revokeStart then logs and ignores that null.
            if(chatType >= 0 && toId != null && message != null) {
                effect = new MessageBeRevoke(chatType, toId, message);
            }
            return effect;
        }
    }
}
