/*
 * Carries one client call to an HTTP interface: the device type inherited from Device, new and old
 * payload objects, a token, an input flag and three ids naming the processor, job dispatch and
 * action. The payload and id setters return this so a request can be built in one chain starting
 * from n().
 */
package com.selvanor.framework.dto;

import com.selsatec.epc.common.util.ESerializable;

/**
 * 接口调用传递的数据
 * 
 */
public class DataFromClient extends Device implements ESerializable{

	private static final long serialVersionUID = 336408924788567851L;
	protected Object newData;
	protected Object oldData;
	protected boolean doInput        = true;
	/**
	 * The ids default to a negative value, which constructHttpInterfaceNum treats as absent.
	 */
	protected int processorId        = -9999999;
	protected int jobDispatchId      = -9999999;
	protected int actionId           = -9999999;
	protected String token = null;
	
	public static DataFromClient n() {
		return new DataFromClient();
	}

	public Object getNewData() {
		return newData;
	}

	public DataFromClient setNewData(Object newData) {
		this.newData = newData;
		return this;
	}

	public Object getOldData() {
		return oldData;
	}

	public DataFromClient setOldData(Object oldData) {
		this.oldData = oldData;
		return this;
	}

	public int getProcessorId() {
		return processorId;
	}

	public DataFromClient setProcessorId(int processorId) {
		this.processorId = processorId;
		return this;
	}

	public int getJobDispatchId() {
		return jobDispatchId;
	}

	public DataFromClient setJobDispatchId(int jobDispatchId) {
		this.jobDispatchId = jobDispatchId;
		return this;
	}

	public int getActionId() {
		return actionId;
	}

	public DataFromClient setActionId(int actionId) {
		this.actionId = actionId;
		return this;
	}

	public boolean isDoInput() {
		return doInput;
	}

	public void setDoInput(boolean doInput) {
		this.doInput = doInput;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	

	/**
	 * Joins the positive ids with hyphens and drops the rest: (1008, 1, 7) gives "1008-1-7",
	 * (1008, 0, 7) gives "1008-7", and (0, 1, 7) gives "-1-7", because only the later parts get a
	 * hyphen.
	 */
	public static String constructHttpInterfaceNum(int processorId, int jobDispatchId, int actionId) {
		String httpInterfaceNum = "";
		if (processorId > 0) {
			httpInterfaceNum += String.valueOf(processorId);
		}
		if (jobDispatchId > 0) {
			httpInterfaceNum += ("-" + String.valueOf(jobDispatchId));
		}
		if (actionId > 0) {
			httpInterfaceNum += ("-" + String.valueOf(actionId));
		}
		return httpInterfaceNum;
	}
}
