/*
 * Model for the Service resource, with a deprecated lookup of the packages whose serviceId equals
 * this service's id.
 */
package cn.sellelia.baas.sdk.model.service;

import cn.sellelia.baas.sdk.KWModel;
import cn.sellelia.rest.sdk.KWQuery;
import cn.sellelia.rest.sdk.http.HttpException;

import java.io.IOException;
import java.util.List;

/**
 * 服务API
 * 
 */
public class Service extends KWModel<Service> {

    public Service() {
        super("Service", "Service");
    }

    /**
     * 获取服务的包
     */
    @Deprecated
    public List<Package> findPackageList(KWQuery kwQuery) throws IOException, HttpException {
        if (kwQuery == null) {
            kwQuery = new KWQuery();
        }
        // The filter value comes from this model's getId(), and the condition is added to the
        // query object the caller passed in.
        kwQuery.whereEqualTo("serviceId", this.getId());
        // Package here is this package's service Package, not the module one or java.lang.Package.
        return new Package().find(kwQuery);
    }

    @Override
    public Service newInstance() {
        return new Service();
    }
}
