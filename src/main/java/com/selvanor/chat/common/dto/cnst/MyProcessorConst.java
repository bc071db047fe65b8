package com.selvanor.chat.common.dto.cnst;

import com.selvanor.framework.dto.SysProcessorConst;

/**
 * 为本项目提供的节点常量定义接口
 * */
public interface MyProcessorConst extends SysProcessorConst {
	//登录和4A更新
	int PROCESSOR_LOGIN$CHECKUPDATE_4A = 1009;
	//单独4A更新
	int PROCESSOR_CHECK_UPDATE_4A = 1010;
	//处理文件数据
	int PROCESSOR_UPLOAD_BINARY = 1011;
	//处理赠送礼物
	int PROCESSOR_GIFT = 1012;
	//处理登录相关
	@Deprecated
	int PROCESSOR_LOGIN_4ALL = 1013;
	//处理登录相关
	int PROCESSOR_LOGIN_4ALL_V2 = 1017;
	//接收群聊消息
	int PROCESSOR_GROUP_CHAT = 1016;
	//处理文件数据
	int PROCESSOR_FILE = 1015;
	//处理管理员相关
	int PROCESSOR_ADMIN = 1014;

	//逻辑接收和分发
	int PROCESSOR_LOGIC = 1008;
}
