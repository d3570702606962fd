/*
 * Represents a region of the "Base"/"Region" model. getParents and getChildren call sub-paths of
 * the region id and parse the JSON list into Regions, with this instance as the model passed to
 * the parser. The deprecated finders build Region queries that skip null or empty arguments, so a
 * call with only blank arguments runs a query with no condition.
 */
package cn.sellelia.baas.sdk.model;

import cn.sellelia.baas.sdk.KWModel;
import cn.sellelia.rest.sdk.KWQuery;
import cn.sellelia.rest.sdk.http.HttpMethod;
import cn.sellelia.baas.sdk.utils.JsonUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;

/**
 * Region Entity
 *
 */
public class Region extends KWModel<Region> {

	public Region() {
		this(null);
	}

	public Region(Map<String, Object> data) {
		super("Base", "Region", data);
	}


	@Deprecated
	public Region findCode() throws HttpException, IOException {
		Map<String, Object> map = this.getData(); 
		Object code = map.get("code");
		KWQuery query = new KWQuery("Region");
		// With a null or empty code no condition is added, and findOne runs on the bare Region
		// query.
		if (code != null && !code.equals("")) query.whereEqualTo("code",code);
		return findOne(query);
	}

	public List<Region> getParents() throws HttpException, IOException {
		String regionId = this.getId();
		if (regionId == null || regionId.equals(""))
			throw new NullPointerException("地区ID不能为空");
		String result = sendRequest(HttpMethod.GET, regionId+"/getParentsInfo", null);
		if (logger.isDebugEnabled()) {
			logger.debug("获取所有的父级地区{}", result);
		}
		// this is passed to the parser as the model the list of Regions is built from.
		return JsonUtil.parseModelList(result, this);
	}

	@Deprecated
	public List<Region> findName(String name) throws HttpException, IOException {
		KWQuery query = new KWQuery("Region");

		if (name != null && !name.equals(""))
			query.whereEqualTo("name", name);
		// A GET with no path and the query filter as parameters; the reply is parsed here rather
		// than through find.
		String result = sendRequest(HttpMethod.GET, null, query.getFilter());
		if (logger.isDebugEnabled()) {
			logger.debug("根据name获取地区信息{}", result.toString());
		}
		return JsonUtil.parseModelList(result,this);
	}

	public List<Region> getChildren() throws HttpException, IOException {
		String regionId = this.getId();
		if (regionId == null || regionId.equals("")){
			throw new NullPointerException("地区ID不能为空");
		}
		String result = sendRequest(HttpMethod.GET, regionId + "/children", null);
		return JsonUtil.parseModelList(result, this);
	}

	@Deprecated
	public List<Region> findNameAndLevel(String name, String level) throws HttpException, IOException {
		KWQuery query = new KWQuery("Region");
		if (name != null && !name.equals("")) query.whereEqualTo("name", name);
        // The level argument is matched against the "levelId" field, not "level".
        if (level != null && !level.equals("")) query.whereEqualTo("levelId", level);
        return super.find(query);
    }

	@Override
	public Region newInstance() {
		return new Region();
	}

}
