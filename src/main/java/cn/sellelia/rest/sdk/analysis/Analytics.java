/*
 * Ties a BaseModel to the fixed model name "Reporter", adding no members.
 */
package cn.sellelia.rest.sdk.analysis;

import cn.sellelia.rest.sdk.BaseModel;

public class Analytics extends BaseModel {
	
	public Analytics() {
		super("Reporter");
	}

}
