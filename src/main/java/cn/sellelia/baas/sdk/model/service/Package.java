/*
 * Deprecated model for the service Package resource, the type that Service.findPackageList queries
 * and returns.
 */
package cn.sellelia.baas.sdk.model.service;

import cn.sellelia.baas.sdk.KWModel;

/**
 * 服务包服务API
 * 
 */
@Deprecated
public class Package extends KWModel<Package> {

    public Package() {
        super("Package", "Package");
    }

    @Override
    public Package newInstance() {
        return new Package();
    }
}
