/*
 * Thin static facade that hands dual-SIM detection and per-slot IMSI reads straight to
 * SimCardReflector, adding no logic.
 */
package com.zentezo.utils;

import android.telephony.TelephonyManager;

/**
 * 供外部调用的 SIM卡操作逻辑类
 *
 */
public class SIMTool {
	
	//判断是否双卡双待
	public static boolean isDualSIM(TelephonyManager telMgr){
		return SimCardReflector.isDualSim(telMgr);
	}
	//获取对应卡槽的IMSI
	public static String getIMSI(boolean secondSIMCard, TelephonyManager telMgr){
		return SimCardReflector.readImsi(secondSIMCard,telMgr);
	}

}
