/*
 * Callback that receives the raw result string of an update check.
 */
package com.lorremex.update;

/**
 * 升级检测回调，收到服务器返回的版本信息
 */
public interface UpdateCallBack {
	public void updateSuccess(String result);
}
