/*
 * Represents one record of a named remote model as an id plus a map of field values. save posts
 * the map and keeps the id the server returns, fetch reads a record by id and replaces the map
 * with the response, and delete sends a delete for that id. fetch and delete refuse a blank id, so
 * the id must come from a constructor, setId or an earlier save. Each async method runs the
 * matching blocking call through asyncWarp and settles the promise with this model or with the
 * thrown exception.
 */
package cn.sellelia.rest.sdk;

import cn.sellelia.rest.sdk.async.AsyncCallBack;
import cn.sellelia.rest.sdk.http.HttpException;
import cn.sellelia.rest.sdk.http.HttpMethod;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.json.JSONObject;

/**
 * 系统模型
 */
public class KWModel extends BaseModel{
	
	/**模型对应的id*/
	private String id;
	
	/**model Instance jsonObject*/
	private Map<String, Object> data = new HashMap<String, Object>();
	
    public KWModel(String modelName) {
        this(modelName, null, null);
    }
    
    public KWModel(String modelName, Map<String, Object> data) {
        this(modelName, data, null);
    }
    
    public KWModel(String modelName, String id) {
        this(modelName, null, id);
    }
    
	/**
	 * A null data argument keeps the field's own empty HashMap; otherwise the caller's map is
	 * stored by reference, so later set calls write into the caller's map.
	 */
	public KWModel(String modelName, Map<String, Object> data, String id) {
		super(modelName);
		this.id = id;
		if (data != null) {
            this.data = data;
        }
	}

	/**
	 * Serializes the field map only, so the id appears just when setId, save, fetch or the caller
	 * put an "id" key.
	 */
	public String toJSON() {
		return new JSONObject(data).toString();
	}
	
	public KWModel set(String key, Object value) {
        data.put(key, value);
        return this;
    }
	
	public Object get(String key) {
        return  data.get(key);
    }
	
	public KWModel set(Map<String, Object> data) {
        this.data.putAll(data);
        return this;
    }

	public Map<String, Object> getData() {
		return data;
	}

	/**
     * 异步保存
     * @return
     */
    public Promise<KWModel, Throwable, Double> asyncSave() {
    	// Resolves with self after save returns, and rejects with any Exception it throws,
    	// including JSON parse errors from the response.
    	return asyncWarp(new AsyncCallBack<KWModel, Throwable, Double, KWModel>() {
            @Override
            public void call(Deferred<KWModel, Throwable, Double> deferred, KWModel self) {
                try {
                    self.save();
                    deferred.resolve(self);
                } catch (Exception e) {
                    deferred.reject(e);
                }
            }
        });
    }

    /**
     * 异步删除
     * @return
     */
    public Promise<KWModel, Throwable, Double> asyncDelete() {
        return asyncWarp(new AsyncCallBack<KWModel, Throwable, Double, KWModel>() {
            @Override
            public void call(Deferred<KWModel, Throwable, Double> deferred, KWModel self) {
                try {
                    self.delete();
                    deferred.resolve(self);
                } catch (Exception e) {
                    deferred.reject(e);
                }
            }
        });
    }

    /**
     * 异步获取
     * @return
     */
    public Promise<KWModel, Throwable, Double> asyncFetch() {
        return asyncWarp(new AsyncCallBack<KWModel, Throwable, Double, KWModel>() {
            @Override
            public void call(Deferred<KWModel, Throwable, Double> deferred, KWModel self) {
                try {
                    self.fetch();
                    deferred.resolve(self);
                } catch (Exception e) {
                    deferred.reject(e);
                }
            }
        });
    }
	
	 /**
     * 保存
     * @throws HttpException 
     */
	public void save() throws HttpException {
		// The response must be a JSON object with a string "id"; otherwise getString throws after
		// the request has already been sent.
		String ret = this.sendRequest(HttpMethod.POST, data);
		if(logger.isDebugEnabled()){
			logger.debug("model save result:{}", ret);
		}
		JSONObject object = new JSONObject(ret);
		this.setId(object.getString("id"));
	}
	
	/**
     * 删除
	 * @throws HttpException 
     */
	public void delete() throws HttpException {
		// isBlank rejects null, empty and whitespace-only ids before any request goes out.
		if (StringUtils.isBlank(this.id)) {
            throw new IllegalArgumentException("id is null");
        }
		this.sendRequest(HttpMethod.DELETE, this.id, data);
		if(logger.isDebugEnabled()){
			logger.debug("model delete");
		}
	}
	
	/**
     * 拉取数据
	 * @throws HttpException 
     */
	public void fetch() throws HttpException {
		if(StringUtils.isBlank(this.id)){
			throw new IllegalArgumentException("id is null");
		}
		String ret = this.sendRequest(HttpMethod.GET, this.id, data);
		if(logger.isDebugEnabled()){
			logger.debug("model fetch result:{}", ret);
		}
		JSONObject jsonObject = new JSONObject(ret);
		// Replaces the whole map, so local keys the response lacks are gone and a map given to the
		// constructor is no longer used.
		this.data = jsonObject.toMap();
		this.setId(jsonObject.getString("id"));
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
		// Keeps the "id" entry in data equal to the field so toJSON and save send it; a null id
		// stores a null value under "id".
		this.getData().put("id", id);
	}

}
