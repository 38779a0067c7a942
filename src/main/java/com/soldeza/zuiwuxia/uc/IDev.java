/*
 * Declares getters returning Dev_MountInfo.DevInfo for internal and external storage.
 */
package com.soldeza.zuiwuxia.uc;

interface IDev {
	public Dev_MountInfo.DevInfo getInternalInfo();
	public Dev_MountInfo.DevInfo getExternalInfo();
}
