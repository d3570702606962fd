/*
 * Model for the module Package resource; newInstance gives the fresh empty copies that
 * JsonUtil.parseModel fills.
 */
package cn.sellelia.baas.sdk.model.module;

import cn.sellelia.baas.sdk.KWModel;

/**
 * 模块包服务API
 * 
 */
public class Package extends KWModel<Package> {

    public Package() {
        super("Package", "Package");
    }

    @Override
    public Package newInstance() {
        return new Package();
    }
}
