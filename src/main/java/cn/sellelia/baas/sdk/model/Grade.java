/*
 * Model for the Grade collection of the Base service, at .../Base/Grades.
 */
package cn.sellelia.baas.sdk.model;

import cn.sellelia.baas.sdk.KWModel;

/**
 * Grade Entity
 *
 */
public class Grade extends KWModel<Grade> {

	public Grade() {
		super("Base", "Grade");
	}

	@Override
	public Grade newInstance() {
		return new Grade();
	}

}
