/*
 * Binds the inherited KWModel to the "Base"/"Menu" names; the no-arg constructor passes null data.
 */
package cn.sellelia.baas.sdk.model;

import cn.sellelia.baas.sdk.KWModel;

import java.util.Map;

/**
 * Menu Entity
 *
 */
public class Menu extends KWModel<Menu> {

	public Menu() {
		this(null);
	}

	public Menu(Map<String, Object> data) {
		super("Base", "Menu", data);
	}

	@Override
	public Menu newInstance() {
		return new Menu();
	}
	
}
