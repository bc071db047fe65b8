/*
 * Wraps one Wi-Fi lock whose type and tag come from the constructor: lock() creates it through
 * WifiManager on first use and acquires it, unlock() releases it, and isLocked() reports whether
 * it is held.
 */
package com.vc.sdk.util;

import android.content.Context;
import android.net.wifi.WifiManager;

public class VideoWifiLock {
	private Context context = null; 
	private int lockType = 0; 
	private String lockTag = null; 
	private WifiManager.WifiLock _wifiLock = null; 
	
	public VideoWifiLock(Context context, int type, String tag ) {
		super();
		this.context = context; 
		this.lockType = type; 
		this.lockTag = tag; 
	}
	
	//此函数多次调用没有关系，已被锁定的话，就直接返销
	public boolean lock() {
		boolean ret = false; 
		
		if( _wifiLock == null ) {
	        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	        _wifiLock = wifiManager.createWifiLock(lockType, lockTag); 
		}
        
        if ( _wifiLock != null ) {
        	// Acquiring only when not held keeps repeated lock() calls from stacking, so one
        	// unlock() releases it.
        	if ( !_wifiLock.isHeld() ) {
                _wifiLock.acquire();
        	}
        
        	ret = true;
        }
        
        return ret; 
	}
	
	//资源用完后，要重当释放掉
	public void unlock() {
		// Checking first makes unlock() do nothing before any lock() or after an earlier unlock().
		if ( isLocked() ) {
			_wifiLock.release();
		}
	}
	
	// 是否被锁定的
	public boolean isLocked() {
		return ( _wifiLock != null && _wifiLock.isHeld() );
	}
}
