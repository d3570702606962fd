/*
 * Builds and runs list queries against one remote model. The where, order, select, include, skip
 * and limit methods mutate this object and return it for chaining. getFilter wraps that state as
 * {"filter": ...}, which find sends as a GET, turning each JSON object in the response array into
 * a KWModel with the same model name. count sends only the where map to the "count" path, the
 * static and/or combine several queries' where maps under a new query, and clear resets all state
 * for reuse.
 */
package cn.sellelia.rest.sdk;

import cn.sellelia.rest.sdk.async.AsyncCallBack;
import cn.sellelia.rest.sdk.http.HttpException;
import cn.sellelia.rest.sdk.http.HttpMethod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 系统模型的查询接口
 */
public class KWQuery extends BaseModel{
	
	private final static String LimitKey = "limit";
    private final static String SkipKey = "skip";
    private final static String WhereKey = "where";
    private final static String OrderKey = "order";
    private final static String FieldsKey = "fields";
    private final static String IncludeKey = "include";
    
    /* 查询起始点 */
    private int skip = 0;
    /*最大长度*/
    private int limit = 100;
    
	/**
	 * This map is reused by every find(). Keys written by getFilter stay until clear(), even
	 * after orderSet, fields or where become empty.
	 */
	private Map<String, Object> filter = new HashMap<String, Object>();
	/**
	 * Insertion-ordered, so order entries are sent in the order they were added; each entry is a
	 * trimmed key plus " ASC" or " DESC".
	 */
	private Set<String> orderSet = new LinkedHashSet<String>();
	private Map<String, Object> where = new HashMap<String, Object>();
	/**
	 * Maps a field name to true for an include request or false for an exclude request.
	 */
	private Map<String, Boolean> fields = new HashMap<String, Boolean>();
	/**
	 * Field names that selectKeys always adds to include lists and strips from exclude lists.
	 */
	private static final List<String> fixedFields = Arrays.asList("id");

	public KWQuery(String KWModelName) {
		super(KWModelName);
		this.init();
	}

	public KWQuery() {
		this("");
	}
	
	public static KWQuery getQuery(String KWModelName){
		return new KWQuery(KWModelName);
	}

	private void init() {
		this.skip = 0;
		this.limit = 100;
	}
	
	/**
	 * Needed before reusing a query, since getFilter and include leave keys in filter; limit and
	 * skip go back to 100 and 0.
	 */
	public KWQuery clear(){
		filter.clear();
		orderSet.clear();
		where.clear();
		fields.clear();
		init();
		return this;
	}
	
	public Map<String, Object> getFilter() {
        filter.put(LimitKey, String.valueOf(limit));
        filter.put(SkipKey, String.valueOf(skip));
        
        if(orderSet.size() > 0){
        	// One entry goes out as a plain string such as "age DESC"; two or more go out as the
        	// Set itself, in insertion order.
        	filter.put(OrderKey, (orderSet.size() == 1) ? orderSet.toArray()[0] : orderSet);
        }
        if(!fields.isEmpty()){
        	// fields and where are put by reference, so changes after this call also change the
        	// maps already held in filter.
        	filter.put(FieldsKey, fields);
        }
        if(!where.isEmpty()){
        	filter.put(WhereKey, where);
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("filter", filter);
        return params;
    }
	
	/**
	 * 异步获取数量
	 * @return
	 */
	public Promise<Integer, Throwable, Integer> asyncCount() {
        return asyncWarp(new AsyncCallBack<Integer, Throwable, Integer, KWQuery>() {
            @Override
            public void call(Deferred<Integer, Throwable, Integer> deferred, KWQuery self) {
                try {
                	// Resolves with the count; an IOException from count is printed and rejects
                	// the promise.
                	int count = self.count();
                    deferred.resolve(count);
                } catch (IOException e) {
                	e.printStackTrace();
                    deferred.reject(e);
                }
            }
        });
    }
	
	/**
	 * 异步获取
	 * @return
	 */
	public Promise<List<KWModel>, Throwable, Double> asyncFind() {
        return asyncWarp(new AsyncCallBack<List<KWModel>, Throwable, Double, KWQuery>() {
            @Override
            public void call(Deferred<List<KWModel>, Throwable, Double> deferred, KWQuery self) {
                try {
                    deferred.resolve(self.find());
                } catch (IOException e) {
                	e.printStackTrace();
                    deferred.reject(e);
                }
            }
        });
    }
	
	/**
     * 获取数量
	 * @throws HttpException 
     */
	public int count() throws HttpException{
		Map<String, Object> params = new HashMap<String, Object>();
        // Only the where conditions are sent; skip, limit, order, fields and include play no part
        // in the count.
        params.put(WhereKey, where);
		String result = this.sendRequest(HttpMethod.GET, "count", params);
		if(logger.isDebugEnabled()){
			logger.debug("query count result:{}", result);
		}
		// The response must be a JSON object with an integer "count".
		int count = new JSONObject(result).getInt("count");
		return count;
	}
	
	/**
     * 返回一个数据列表
	 * @throws HttpException 
     */
	public List<KWModel> find() throws HttpException {
		Map<String, Object> params = this.getFilter();
		String ret = this.sendRequest(HttpMethod.GET, params);
		
		if(logger.isDebugEnabled()){
			logger.debug("query find result:{}", ret);
		}
		List<KWModel> list = new ArrayList<KWModel>();
		// The response must be a JSON array; elements that are not objects are skipped, and each
		// object must carry a string "id" or getString throws.
		JSONArray arr = new JSONArray(ret);
		for (Object obj : arr) {
			if(obj instanceof JSONObject){
				JSONObject data = (JSONObject) obj;
				KWModel model = new KWModel(modelName, data.toMap(), data.getString("id"));
				list.add(model);
			}
		}
		return list;
	}
	
	/**
	 * 关联查询，结果中带上 key 对应的关联数据
	 */
	public KWQuery include(String key){
		// Written straight into filter, so it lasts until clear(), and a second call replaces the
		// first key rather than adding to it.
		filter.put(IncludeKey, key);
		return this;
	}

	public KWQuery selectIncludeKeys(List<String> keys){
		return this.selectKeys(keys, true);
	}
	
	public KWQuery selectExcludeKeys(List<String> keys){
		return this.selectKeys(keys, false);
	}

	/**
	 * Example: selectExcludeKeys(["id","pwd"]) stores id:false and pwd:false, then removes id,
	 * leaving {pwd:false}; selectIncludeKeys(["name"]) gives {name:true, id:true}. Include and
	 * exclude calls add to the same map.
	 */
	private KWQuery selectKeys(List<String> keys, boolean isInclude) {
		for (String key : keys) {
			fields.put(key, isInclude);
		}
		for(String key : fixedFields){
			if(!isInclude && fields.containsKey(key)){
				fields.remove(key);
			}else if(isInclude && !fields.containsKey(key)){
				fields.put(key, true);
			}
		}
        return this;
    }
	
	public KWQuery setLimit(int limit){
		// Values outside 1 to 999 are ignored and the previous limit stays, so setLimit(1000)
		// leaves the default 100.
		if(limit > 0 && limit < 1000){
			this.limit = limit;
		}
		return this;
	}
	
	public KWQuery setSkip(int skip){
		if(skip >= 0){
			this.skip = skip;
		}
		return this;
	}
	
    public KWQuery orderByAscending(String key){
    	return orderBy(key, true);
    }
    
    public KWQuery orderByDescending(String key){
    	return orderBy(key, false);
    }
	
	private KWQuery orderBy(String key, boolean isAsc) {
    	final String asc = isAsc ? " ASC" : " DESC";
    	final String desc = !isAsc ? " ASC" : " DESC";
    	
    	// Example: orderByAscending("age") then orderByDescending(" age ") removes "age ASC" and
    	// adds "age DESC" at the end, so each trimmed key holds one direction; repeating the same
    	// direction keeps the entry in place.
    	String old = new StringBuilder(key.trim()).append(desc).toString();
    	
    	if(orderSet.contains(old)){
    		orderSet.remove(old);
    	}
    	orderSet.add(new StringBuilder(key.trim()).append(asc).toString());
		return this;
	}
    
    private KWQuery _setWhere(String key, Object value, String operate) {
    	
    	// eq stores the bare value and other operators nest it as {operator: value}; a later
    	// condition on the same key replaces the earlier one, so
    	// whereGreaterThan("age",18).whereLessThan("age",30) leaves only {"age":{"lt":30}}.
    	if("eq".equalsIgnoreCase(operate)){
    		where.put(key, value);
    	}else{
    		Map<String, Object> param = new HashMap<String, Object>();
    		param.put(operate, value);
    		where.put(key, param);
    	}
        return this;
    }
    
    public KWQuery whereEqualTo(String key, Object value) {
        return _setWhere(key, value, "eq");
    }

    public KWQuery whereNotEqualTo(String key, Object value) {
        return _setWhere(key, value, "neq");
    }

    public KWQuery whereLessThan(String key, Object val) {
        return _setWhere(key, val, "lt");
    }

    public KWQuery whereLessThanOrEqualTo(String key, Object val) {
    	return _setWhere(key, val, "lte");
    }

    /**
     * 大于key value的查询
     * @param key
     * @param val
     * @return
     */
    public KWQuery whereGreaterThan(String key, Object val) {
    	return _setWhere(key, val, "gt");
    }

    public KWQuery whereGreaterThanOrEqualTo(String key, Object val) {
    	return _setWhere(key, val, "gte");
    }
    
    public KWQuery whereRegexp(String key, String value) {
    	return _setWhere(key, value, "regexp");
    }
    
    public KWQuery whereLike(String key, String value) {
    	return _setWhere(key, value, "like");
    }
    
    public KWQuery whereNotLike(String key, String value) {
    	return _setWhere(key, value, "nlike");
    }
    
    public KWQuery whereBetween(String key, Object less, Object greater) {
    	// The bounds go in a map keyed "0" and "1", so whereBetween("age",18,30) stores
    	// {"age":{"between":{"0":18,"1":30}}}.
    	Map<String, Object> between = new HashMap<String, Object>(); 
    	between.put("0", less);
    	between.put("1", greater);
    	return _setWhere(key, between, "between");
    }

    public KWQuery whereContainedIn(String key, List<Object> array) {
        return _setWhere(key, array, "inq");
    }

    public KWQuery whereNotContainedIn(String key, List<Object> array) {
        return _setWhere(key, array, "nin");
    }
    
    public static KWQuery and(String KWModelName, List<KWQuery> subList) {
        return _setCompositeWhere(KWModelName, subList, "and");
    }

    public static KWQuery or(String KWModelName, List<KWQuery> subList) {
        return _setCompositeWhere(KWModelName, subList, "or");
    }

    /**
     * Returns a fresh query with default skip and limit and no order or fields; with an empty list
     * it has no where conditions at all.
     */
    private static KWQuery _setCompositeWhere(String KWModelName, List<KWQuery> subList, String operate) {
        KWQuery main = getQuery(KWModelName);
        if (subList.size() < 1) {
            return main;
        }
        List<Map<String, Object>> whereList = new ArrayList<Map<String, Object>>();
        for (KWQuery subQuery : subList) {
        	// Each sub-query's where map is added by reference, so later changes to a sub-query
        	// show in the combined query; their other settings are not carried over.
        	whereList.add(subQuery.where);
        }
        main.where.put(operate, whereList);
     
        return main;
    }

}
