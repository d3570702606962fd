/*
 * Base of the service models: each instance keeps its fields in one map and works on the REST
 * collection at {rootUrl}/{service}/{model}s. save, fetch, find and findOne all call sendRequest,
 * which builds the URL from the shared Configure and hands it to HttpUtils. JsonUtil then parses
 * the JSON answer: it is either merged back into this model's map or turned into new instances
 * through newInstance. Binding T to the subclass lets the chained setters return the subclass
 * type.
 */
package cn.sellelia.baas.sdk;

import cn.sellelia.baas.sdk.utils.HttpUtils;
import cn.sellelia.baas.sdk.utils.JsonUtil;
import cn.sellelia.rest.sdk.Configure;
import cn.sellelia.rest.sdk.KWQuery;
import cn.sellelia.rest.sdk.http.HttpException;
import cn.sellelia.rest.sdk.http.HttpMethod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务模型，T 为子类自身
 */
public abstract class KWModel<T extends KWModel<T>> {
    /**
     * getClass() names the logger after the concrete subclass, not after KWModel.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * One Configure instance serves every model, so a host, port or root change made through it
     * alters the URL of each later request.
     */
    protected static Configure configure = Configure.getInstance();

    /** 服务名 */
    private String service;

    /** 模型名 */
    private String model;

    /** model Instance data, the id is kept under "id" */
    private Map<String, Object> data = new HashMap<String, Object>();

    public KWModel(String service, String model) {
        this(service, model, null);
    }

    /**
     * A non-null map is used as is, not copied, so the caller and this model share its entries;
     * null keeps the empty HashMap.
     */
    public KWModel(String service, String model, Map<String, Object> data) {
        this.service = service;
        this.model = model;
        if (data != null) {
            this.data = data;
        }
    }

    /**
     * 创建同类的新实例，JsonUtil 用它解析返回的数据
     */
    public abstract T newInstance();

    @SuppressWarnings("unchecked")
    public T set(String key, Object value) {
        data.put(key, value);
        // The cast holds because each subclass binds T to itself, for example Grade extends
        // KWModel<Grade>.
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T set(Map<String, Object> data) {
        this.data.putAll(data);
        return (T) this;
    }

    public Object get(String key) {
        return data.get(key);
    }

    public Map<String, Object> getData() {
        return data;
    }

    public String getId() {
        return (String) data.get("id");
    }

    public void setId(String id) {
        data.put("id", id);
    }

    /**
     * 保存，返回的数据（包括 id）写回本模型
     */
    public void save() throws HttpException {
        // Posts the whole map to the collection URL with no suffix; the answer is merged over the
        // local fields, which is how a new id arrives.
        String ret = sendRequest(HttpMethod.POST, "", data);
        if (logger.isDebugEnabled()) {
            logger.debug("model save result:{}", ret);
        }
        set(JsonUtil.parseMap(ret));
    }

    /**
     * 按 id 拉取数据，query 可以为 null
     */
    @SuppressWarnings("unchecked")
    public T fetch(KWQuery query) throws HttpException {
        // With no id set, the blank suffix adds no segment and the GET goes to the collection URL
        // itself; a null query sends null params.
        String ret = sendRequest(HttpMethod.GET, getId(), query == null ? null : query.getFilter());
        set(JsonUtil.parseMap(ret));
        return (T) this;
    }

    public List<T> find(KWQuery query) throws HttpException {
        // Unlike fetch, query must not be null here, because getFilter is called on it.
        String ret = sendRequest(HttpMethod.GET, "", query.getFilter());
        return JsonUtil.parseModelList(ret, newInstance());
    }

    public T findOne(KWQuery query) throws HttpException {
        String ret = sendRequest(HttpMethod.GET, "findOne", query.getFilter());
        // Hands this model itself to JsonUtil, where find passes a fresh instance.
        return JsonUtil.parseModel(ret, this);
    }

    protected String sendRequest(HttpMethod method, String suffix, Map<String, Object> params)
            throws HttpException {
        StringBuilder url = new StringBuilder(configure.getRootUrl());
        url.append("/").append(service).append("/").append(model).append("s");
        // A null, empty or all-space suffix adds nothing; "findOne" gives .../Base/Grades/findOne.
        if (StringUtils.isNotBlank(suffix)) {
            url.append("/").append(suffix);
        }
        return HttpUtils.sendRequest(method, url.toString(), params, null);
    }
}
