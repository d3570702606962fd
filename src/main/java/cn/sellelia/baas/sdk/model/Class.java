/*
 * Model for the Class collection of the Base service.
 */
package cn.sellelia.baas.sdk.model;

import cn.sellelia.baas.sdk.KWModel;

/**
 * Class Entity
 *
 */
public class Class extends KWModel<Class> {

	public Class() {
		super("Base", "Class");
	}

	@Override
	public Class newInstance() {
		return new Class();
	}

}
