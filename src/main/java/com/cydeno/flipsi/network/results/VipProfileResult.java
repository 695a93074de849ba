/*
 * Wraps one VipProfile on top of BaseResult, with a plain getter and setter that store and return
 * the same reference.
 */
package com.cydeno.flipsi.network.results;

import com.cydeno.flipsi.objects.VipProfile;

public class VipProfileResult extends BaseResult {
	private VipProfile vipProfile;

	public VipProfile getVipProfile() {
		return vipProfile;
	}

	public void setVipProfile(VipProfile vipProfile) {
		this.vipProfile = vipProfile;
	}

}
