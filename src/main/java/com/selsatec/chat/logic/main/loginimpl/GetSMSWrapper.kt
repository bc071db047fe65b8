/*
 * Drives a "get verification code" button. A click runs doGetSMS, which checks the phone number
 * and business type supplied by the subclass, disables the button and requests an SMS code on a
 * background task. The server's JSON "code" field decides what happens next: "1" starts a
 * 60-second CountDownTimer that relabels the button every second and re-enables it at zero, while
 * any other code, an empty reply or a failed request restores the button right away and may show
 * a prompt or a confirmation dialog. The smsWaiting flag is set by refreshForGetStart and cleared
 * by refreshForGetEnd, and doGetSMS refuses new requests while it is true.
 */
package com.selsatec.chat.logic.main.loginimpl

import android.app.Activity
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.core.app.ActivityCompat
import com.alibaba.fastjson.JSONObject
import com.selsatec.android.ToolKits
import com.selsatec.android.widget.Action
import com.selsatec.android.widget.DataLoadingAsyncTask3
import com.selsatec.android.widget.WidgetUtils
import com.selsatec.chat.R
import com.selsatec.chat.network.http.HttpRestHelper
import com.selsatec.chat.utils.IntentFactory
import com.selsatec.epc.common.util.CommonUtils
import com.selvanor.framework.dto.DataFromServer

/**
 * 获取手机验证码功能的封装.
 *
 */
abstract class GetSMSWrapper(parentActivityArg: Activity, smsButtonArg: Button) {
    private val TAG = GetSMSWrapper::class.java.simpleName
    /**
     * 短信轰炸最小间隔时长控制以及获取倒计时显示.
     */
    val TIME_TO_WAITE = 60 // in second

    var parentActivity: Activity

    var smsButton: Button

    /**
     * True from refreshForGetStart until refreshForGetEnd; while set, doGetSMS only shows a
     * "getting" dialog and sends nothing.
     */
    var smsWaiting = false
    /**
     * Non-null only after a successful "1" response has started a countdown. Cleared by
     * updateCountdown at zero, by cancelTimmer, or when starting the countdown throws.
     */
    var countdownTimer: CountDownTimer? = null

    /**
     * Resolves a string resource through parentActivity, so the text follows the activity's
     * current locale configuration.
     */
    private fun ss(stringResId: Int): String {
        return parentActivity.resources.getString(stringResId)
    }

    /**
     * 获取要接收短信验证码的手机号.
     *
     * @return
     */
    abstract fun getPhoneNum(): String?

    /**
     * 获取短信验证码用途类型.
     *
     * 取值说明：<br>
     * `null` : 请设置该方法返回值为非`null`的有效值<br>
     * 0 : 登录确认验证码<br>
     * 1 : 注册验证码<br>
     */
    abstract fun getSmsBizType(): String?

    /**
     * 验证码发送成功后，引导用户直接输入验证码.
     */
    abstract fun focusToInput()


    /**
     * 检查短信类型是否是登录.
     *
     * @return `true`表示短信类型是登录
     * @see .getSmsBizType
     */
    protected fun isBizType4Login(): Boolean {
        // The literal comes first, so a null business type compares as false instead of throwing.
        return "0" == getSmsBizType()
    }

    /**
     * 检查短信类型是否是注册.
     *
     * @return `true`表示短信类型是注册
     * @see .getSmsBizType
     */
    protected fun isBizType4Register(): Boolean {
        return "1" == getSmsBizType()
    }

    /**
     * 获取验证码开始界面刷新
     */
    protected fun refreshForGetStart() {
        try {
            // The flag is raised before the button is disabled, so a second click in the same
            // frame is still rejected by the smsWaiting check.
            smsWaiting = true
            smsButton.text = ss(R.string.get_sms_sending)
            smsButton.isEnabled = false
        } catch (e: Throwable) {
            Log.w(TAG, "refreshForGetStart()时出错了，", e)
        }
    }

    /**
     * 获取验证码进行中界面刷新
     */
    protected fun refreshForGetTiming(remainSecond: Int) {
        try {
            // Replaces the button label with the formatted remaining seconds on every tick.
            smsButton.text = ToolKits.i18n(parentActivity, R.string.get_sms_remaind_second, remainSecond)
        } catch (e: Throwable) {
            Log.w(TAG, "refreshForGetTiming()时出错了，", e)
        }
    }

    /**
     * 获取验证码结束界面刷新
     */
    protected fun refreshForGetEnd() {
        try {
            smsWaiting = false
            smsButton.text = ss(R.string.login_form_btn_getsms)
            smsButton.isEnabled = true
        } catch (e: Throwable) {
            Log.w(TAG, "refreshForGetEnd()时出错了，", e)
        }
    }

    /**
     * 倒计时的是否更新界面的方法.
     *
     * @param millisUntilFinished
     */
    protected fun updateCountdown(millisUntilFinished: Long) {
        // Integer division truncates, e.g. 59,400 ms becomes 59 seconds.
        var secondUntilFinished = (millisUntilFinished / 1000).toInt()
        // 限定在0到等候时长之间
        if (secondUntilFinished < 0) {
            secondUntilFinished = 0
        }
        // Clamps the value to the 60-second window, so the label never shows more than
        // TIME_TO_WAITE.
        if (secondUntilFinished > TIME_TO_WAITE) {
            secondUntilFinished = TIME_TO_WAITE
        }
        refreshForGetTiming(secondUntilFinished)
        // At zero the label is first set to the 0-second text and then replaced by the normal
        // label. The timer reference is dropped so a later success creates a fresh one.
        if (secondUntilFinished <= 0) {
            countdownTimer = null
            refreshForGetEnd()
        }
    }

    /**
     * 验证码获取倒计时对象的创建.
     *
     * @return 倒计时对象
     */
    protected fun createCountDownTimer(): CountDownTimer {
        // Total length is 60 × 1000 = 60,000 ms, with a tick every 1000 ms, which gives about 60
        // label updates.
        return object : CountDownTimer((TIME_TO_WAITE * 1000).toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                updateCountdown(millisUntilFinished)
            }

            override fun onFinish() {
                // The last onTick may arrive with time still left, so onFinish passes 0 to make
                // sure the end-of-countdown branch in updateCountdown runs.
                updateCountdown(0) //强行设置为0
            }
        }
    }

    /**
     * 计时器的取消.
     */
    private fun cancelTimmer() {
        // --------------------------------------------- 取消和停掉计时
        try {
            if (countdownTimer != null) {
                countdownTimer!!.cancel()
            }
        } catch (e: Throwable) {
            Log.w(TAG, "cancelTimmer()时出错了，", e)
        }
        // Cleared outside the try block, so the reference is dropped even if cancel() threw.
        countdownTimer = null
    }

    /**
     * Public entry point for stopping the countdown; it only cancels the timer.
     */
    fun tryCancel() {
        cancelTimmer()
    }

    /**
     * 为了方便调用.
     *
     * @see ToolKits.i18n
     */
    fun i18n(messageFormatPatternResId: Int, vararg arguments: Any?): String {
        // The spread operator passes the vararg array on as separate format arguments.
        return ToolKits.i18n(parentActivity,
            messageFormatPatternResId, *arguments)
    }

    /**
     * 获取短信验证码获取、含网络请求.
     */
    protected fun doGetSMS() {
        // 隐藏掉键盘，以便于操作体验
        ToolKits.hideInputMethod(parentActivity)

        // 显示dialog的标题
        val generalPromptTitle = parentActivity
            .getString(R.string.general_prompt)

        // 验证码获取中，不重复获取
        if (smsWaiting) {
            // Shown while a request or countdown is already in progress; no network call is made.
            WidgetUtils.showWithDialog(parentActivity, generalPromptTitle, ss(R.string.get_sms_getting))
            return
        }
        val phoneNum = getPhoneNum()
        val smsBizType = getSmsBizType()
        // 检查参数
        if (CommonUtils.isStringEmpty(smsBizType, true)) {
            WidgetUtils.showWithDialog(parentActivity, generalPromptTitle,
                ss(R.string.get_sms_invalid_params_errorbiztype))
            return
        }
        if (CommonUtils.isStringEmpty(phoneNum, true)) {
            WidgetUtils.showWithDialog(parentActivity, generalPromptTitle, ss(R.string.get_sms_input_phone))
            return
        }
        if (!ToolKits.verifyChineseMainlandPhone(phoneNum)) {
            WidgetUtils.showWithDialog(parentActivity, generalPromptTitle, ss(R.string.get_sms_invalid_phone))
            return
        }
        // The button is disabled only after every check has passed, so a rejected click leaves it
        // usable.
        refreshForGetStart()
        object : DataLoadingAsyncTask3<Any?, Int?, DataFromServer?>(parentActivity) {
            @Deprecated("Deprecated in Java")
            override fun doInBackground(vararg params: Any?): DataFromServer {
                // Runs off the UI thread and uses the phoneNum and smsBizType read before the task
                // started.
                return HttpRestHelper.submitGetSMS(phoneNum, smsBizType)
            }

            override fun onPostExecuteImpl(rd: Any?) {
                // 检查服务端返回的短信验证码是否生效
                val jsonOfResult: String? = if (rd == null) null else rd as String

                //--------------------------------------------------- 服务端验证码成功返回JSON字串的处理
                if (jsonOfResult == null || CommonUtils.isStringEmpty(jsonOfResult)) {
                    // An empty response only logs a warning and restores the button; no dialog is shown.
                    Log.w(TAG, "jsonOfResult是空的，不是合法的返回数据！")
                    refreshForGetEnd()
                    return
                }

                // 解析json字串并判断服务端返回是否成功
                val nwObj = JSONObject.parseObject(jsonOfResult)
                // Only the "code" and "desc" fields are read; "code" selects the branch below.
                val code = nwObj.getString("code")
                val desc = nwObj.getString("desc")
                Log.d(TAG, "服务端返回>>code=$code, desc=$desc")
                var promptText = ""
                when (code) {
                    "0" -> {
                        // 发送失败：恢复按钮
                        refreshForGetEnd()
                        if ("isv.BUSINESS_LIMIT_CONTROL" == desc) {
                            // Code "0" with this desc means the send-frequency limit was hit; any
                            // other desc is shown inside the generic send-failure text.
                            promptText = ss(R.string.get_sms_return_sms_max_limited)
                        } else {
                            promptText = i18n(
                                R.string.get_sms_return_send_fail,
                                desc
                            )
                        }
                    }
                    "1"
                    -> {
                        // 短信已发送
                        WidgetUtils.showToast(parentActivity, ss(R.string.get_sms_send_ok), WidgetUtils.ToastType.OK)

                        // 启动获取验证码倒计时提示！
                        try {
                            // Each successful send builds a new timer. Its first tick replaces the
                            // "sending" label with the remaining seconds.
                            countdownTimer = createCountDownTimer()
                            countdownTimer?.start()
                            // 用户直接在收到验证码后就可以在不用点击的情况下输入验证码了（因为键盘有可能是隐藏了的）
                            // 引导用户可以直接输入验证码
                            focusToInput()
                        } catch (e: Exception) {
                            Log.w(TAG, "createCountDownTimer()时出错了，", e)
                            // If creating or starting the timer, or focusToInput, throws, the
                            // reference is cleared.
                            countdownTimer = null
                        }
                    }
                    "-1"
                    -> {
                        // 手机号已被注册
                        refreshForGetEnd()
                        // Only the registration type gets an "already registered" prompt; for
                        // other types this code only restores the button.
                        if (isBizType4Register()) {
                            promptText = i18n(R.string.get_sms_return_phone_has_registered, phoneNum)
                        }
                    }
                    "-2"
                    -> {
                        refreshForGetEnd()
                        if (isBizType4Login()) {
                            // For login, an unregistered number opens a yes/no dialog. Choosing
                            // yes starts the register screen, prefilled with phoneNum, using
                            // request code 3; the cancel action does nothing.
                            WidgetUtils.areYouSure(parentActivity,
                                i18n(R.string.get_sms_return_noregister_phone, phoneNum),
                                parentActivity.getString(R.string.general_are_u_sure),
                                object : Action() {
                                    override fun actionPerformed(obj: Any?) {
                                        // 跳转到注册界面（请求码为3）
                                        ActivityCompat.startActivityForResult(
                                            parentActivity,
                                            IntentFactory.createRegisterIntent(
                                                parentActivity, true, phoneNum, null
                                            ), 3, null
                                        )
                                    }
                                },
                                object : Action() {})
                        }
                    }
                    "-3"
                    -> {
                        // 手机号不合法提示
                        refreshForGetEnd()
                        // The server rejected the number even though it passed the local format
                        // check.
                        promptText = ss(R.string.get_sms_return_invalid_phone)
                    }
                    else -> {
                        // 未处理的异常消息
                        refreshForGetEnd()
                        promptText = i18n(
                            R.string.get_sms_return_unkonw_error,
                            code
                        )
                    }
                }

                // One prompt dialog shared by all branches. It is skipped when promptText stays
                // blank, as in the "1" and "-2" branches.
                if (!CommonUtils.isStringEmpty(promptText, true)) {
                    WidgetUtils.showWithDialog(
                        parentActivity, parentActivity.getString(R.string.general_prompt),
                        promptText
                    )
                }
            }

            @Deprecated("Deprecated in Java")
            override fun onPostExecute(result: DataFromServer?) {
                super.onPostExecute(result)
                // 请求失败时恢复按钮，以便用户重新获取
                if (result == null || !result.isSuccess) {
                    refreshForGetEnd()
                }
            }
        }.execute()
    }

    /**
     * 构造方法.
     * 注意：此构造方法只负责getSMSWrapper内包含的处理逻辑，不负责短信验证成功后事件的处理。
     *
     * @param parentActivityArg
     * @param smsButtonArg
     */
    init {
        // The activity and button are stored before the click listener is attached, because
        // doGetSMS and the refresh methods use both.
        this.parentActivity = parentActivityArg
        this.smsButton = smsButtonArg
        // “获取验证码”按钮的点击事件处理：启动验证码获取
        smsButton.setOnClickListener(View.OnClickListener { doGetSMS() })
    }
}
