/*
 * Declares Dev_MountInfo, holding only an empty inner class DevInfo.
 */
package com.soldeza.zuiwuxia.uc;

public class Dev_MountInfo {
	public class DevInfo {
	}
}
