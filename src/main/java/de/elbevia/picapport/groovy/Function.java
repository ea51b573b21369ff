/*
 * Describes one addon function read from a config map: its addon id, a context string, an optional
 * permission and its parameters. The context defaults to "selection", and it also decides whether
 * the function is added to thumbnails. toJSON builds its JSON once and caches it, so the language
 * and NLS map of the first call fix all later results. Parameter default values and parameter
 * permissions are passed on to the caller's maps.
 */
package de.elbevia.picapport.groovy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Function extends Identifier {
	private final String addonId;
	private final String context;
	private final String permission;
	private final boolean addToThumbs;
	private final List<Parameter> params = new ArrayList<>();
	private JSONObject json = null;

	public Function(String addonId, String identifierId, Map oneConfig) {
		super(identifierId, null, oneConfig);
		this.addonId = addonId;
		// A missing context becomes "selection".
		this.context = null!=oneConfig.get("context") ? 
				oneConfig.get("context").toString() : "selection";
				
		// This is a substring test: "selection" and "multiselection" give true, while "single"
		// gives false.
		addToThumbs=this.context.indexOf("selection")>=0;
		final Object obj = oneConfig.get("permission");
		this.permission = null!=obj ? obj.toString() : null;
		// An absent "parameter" entry leaves the function with no parameters.
		final Map parMap = (Map) oneConfig.get("parameter");
		if (null != parMap) {
			readParams(parMap);
		}
	}

	private void readParams(Map oneConfig) {
		// Parameter order follows the config map's key iteration order.
		for (Object id : oneConfig.keySet()) {
			final String parId = id.toString();
			Map pars = (Map) oneConfig.get(id); 
			this.params.add(new Parameter(this.addonId, getId(), parId, pars));
		}
	}
	
	public String getContext() {
		return context;
	}
	
	public boolean isPermissionRequired() {
		return null != permission;
	}

	public String getPermission() {
		return permission;
	}
	
	public boolean hasParameter() {
		return !params.isEmpty();
	}
	
	public boolean addToThumbs() {
		return addToThumbs;
	}
	
	public JSONObject toJSON(String language, Map nls) {
		// After the first call the cached object is returned, and the language and nls arguments
		// of later calls are ignored.
		if (null == json) {
			final JSONObject result = new JSONObject();
			super.addToJSON(result, language, nls)
				.put("addonId", addonId)
				.put("context", context)
				.put("hasParameter", hasParameter())
				.put("addToThumbs", addToThumbs());
			
			if (hasParameter()) {
				JSONArray parameter = new JSONArray();
				for (Parameter par : this.params) {
					parameter.put(par.toJSON(language, nls));
				}
				result.put("parameter", parameter);
			}
			this.json = result;
		}
		return json;
	}
	
	/**
	 * Parameters whose default is null are skipped; an entry already in target with the same id is
	 * overwritten.
	 */
	public void putDefaultValues(Map target) {
		for (Parameter par : this.params) {
			Object obj = par.getDefaultValue(); 
			if (null != obj) {
				target.put(par.getId(),  obj);
			}
		}
	}
	
	/**
	 * Adds the parameters that require a permission to the given map.
	 * 
	 * @param permissionMap map of parameter to required permission
	 */
	public void addParameterWithPermissionToMap(Map<String, String> permissionMap) {
		if (hasParameter()){
			for (Parameter par : this.params) {
				par.addParameterWithPermissionToMap(permissionMap);
			}
		}
	}
}
