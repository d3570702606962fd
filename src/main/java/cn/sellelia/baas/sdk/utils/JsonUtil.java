/*
 * Thin wrappers over fastjson that turn JSON text into objects, maps, lists and KWModel instances,
 * and turn objects back into JSON text.
 */
package cn.sellelia.baas.sdk.utils;

import cn.sellelia.baas.sdk.KWModel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * json转换工具
 * 
 */
public class JsonUtil {

    /**
     * 将json转换为对象
     */
    public static <T> T parse(String json, Class<T> clazz) {
        return JSONObject.parseObject(json, clazz);
    }

    public static JSONObject parse(String json) {
        return JSONObject.parseObject(json);
    }

    public static Map<String, Object> parseMap(String json) {
        return JSONObject.parseObject(json);
    }

    /**
     * The second argument is a prototype model, not a Class. newInstance on it makes the empty
     * model, which set then fills from the parsed object.
     */
    public static <T extends KWModel<T>> T parseModel(String json, KWModel<T> clazz) {
        T model = clazz.newInstance();
        model.set(JSONObject.parseObject(json));
        return model;
    }

    public static <T extends KWModel<T>> List<T> parseModelList(String jsonList, T clazz) {
        List<T> list = new ArrayList<T>();
        // Only elements that parse to JSON objects become models, since fastjson's JSONObject is a
        // Map. Numbers, strings and nested arrays are skipped, so [{"a":1},2] gives one model.
        for (Object obj : JSONArray.parseArray(jsonList)) {
            if (obj instanceof Map) {
                T model = clazz.newInstance();
                model.set((Map) obj);
                list.add(model);
            }
        }
        return list;
    }

    public static List<Object> parseList(String jsonList) {
        return JSONArray.parseArray(jsonList);
    }

    public static String toJsonString(Object data) {
        return JSONObject.toJSONString(data);
    }



}
