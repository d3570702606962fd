/*
 * Model for the Module resource, whose one extra method fetches packages through a fresh module
 * Package model and passes the caller's query on as given.
 */
package cn.sellelia.baas.sdk.model.module;

import cn.sellelia.baas.sdk.KWModel;
import cn.sellelia.rest.sdk.KWQuery;
import cn.sellelia.rest.sdk.http.HttpException;

import java.io.IOException;
import java.util.List;

/**
 * 模块服务API
 * 
 */
public class Module extends KWModel<Module> {

    public Module() {
        super("Module", "Module");
    }

    /**
     * 获取模块的包
     */
    public List<Package> findPackageList(KWQuery kwQuery) throws IOException, HttpException {
        // A null query is replaced by an empty KWQuery.
        if (kwQuery == null) {
            kwQuery = new KWQuery();
        }
        // Package resolves to this package's own class, which takes precedence over
        // java.lang.Package.
        return new Package().find(kwQuery);
    }

    @Override
    public Module newInstance() {
        return new Module();
    }
}
