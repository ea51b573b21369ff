/*
 * Builds the list of functions for one addon from its config map, along with a map from parameter
 * id to required permission. It also merges values coming from the GUI into an addon parameter
 * map. Each updateMap call replaces the functions, the permission map and the i18n lookup.
 * putAddonParameterWithPermissionCheck first writes every function's default values and then
 * overlays the GUI values, skipping any permission-bound parameter the user may not set.
 */
package de.elbevia.picapport.groovy;

import de.elbevia.picapport.userservices.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.brarara.util.GenLog;

import org.json.JSONObject;

/**
 * Holds all functions and their (optional) parameters of a groovy addon.
 *
 */
public class FunctionDescriptor {
	private final GroovyAddonContext groovyAddonContext;
	private Map nlsLookup = null;
	private List<Function> functionList = new ArrayList<>();
	
	/**
	 * Map for checking permissions for each parameter
	 */
	private Map<String, String> permissionMap = new HashMap<>();

	public FunctionDescriptor(GroovyAddonContext groovyAddonContext) {
		super();
		this.groovyAddonContext=groovyAddonContext;
		// Registers with the context, which passes this descriptor on to its instance handler.
		groovyAddonContext.setFunctionDescriptor(this);
	}
	
	/**
	 * A null config only clears the state. A non-null config must contain a "functions" map,
	 * otherwise keySet throws NullPointerException.
	 */
	public void updateMap(Map oneConfig) {
		this.functionList = new ArrayList<>();
		permissionMap = new HashMap<>();
		nlsLookup = null;
		if (null != oneConfig) {
			this.nlsLookup = (Map) oneConfig.get("i18n");
			final Map functions = (Map) oneConfig.get("functions");
			for (Object id : functions.keySet()) {
				final Map one = (Map) functions.get(id);
				Function f = new Function(this.groovyAddonContext.getAddonName(), id.toString(), one);
				this.functionList.add(f);
				f.addParameterWithPermissionToMap(permissionMap);
				if (GenLog.isTracelevel(4)) {
					// At trace level 4 this builds the JSON using the default locale's language,
					// which also fills the function's JSON cache with that language.
					final JSONObject json = f.toJSON(Locale.getDefault().getLanguage(), this.nlsLookup);
					GenLog.dumpDebugMessage("FunctionDescriptor.Function.JSON: \n"+json.toString(2));
				}
			}
		}
	}
	public List<Function> getFunctionList() {
		return functionList;
	}
	
	public Map getNlsLookup() {
		return nlsLookup;
	}
	
	/**
	 * Defaults are written first, so GUI values override them. With a null userSession every value
	 * is applied. Parameters without a permission entry are always applied. A value whose
	 * permission the user lacks is dropped, so the target keeps its default. For example, if
	 * parameter "quality" needs permission "p" and the user lacks it, the default for "quality"
	 * remains.
	 */
	public void putAddonParameterWithPermissionCheck(UserSession userSession, Map target, JSONObject values) {
		// set all default values to addonParameter
		for (Function func : this.functionList) {
			func.putDefaultValues(target);
		}

		// override all parameters with given values from GUI, 
		// but check permission for each parameter first
		for (Object key : values.keySet()) {
			Object val = values.get(key.toString());
			if (this.permissionMap.containsKey(key.toString())) {
				String permission = permissionMap.get(key.toString());
				if ( (null == userSession)
				   || userSession.hasPermission(permission)) {
					if (GenLog.isTracelevel(4)) {
						GenLog.dumpDebugMessage(
								"FunctionDescriptor.putAddonParameterWithPermissionCheck: "
								+ "Set parameter "+key
								+" to value <"+val+"> class:"
								+ val.getClass().getName());
					}
	 				target.put(key,  val);
				} else {
					if (GenLog.isTracelevel(4)) {
						GenLog.dumpDebugMessage(
								"FunctionDescriptor.putAddonParameterWithPermissionCheck: "
										+ "No Permission to set parameter: "
										+ key
										+ " default="+target.get(key.toString()));
					}					
					
				}
			} else {
				if (GenLog.isTracelevel(4)) {
					GenLog.dumpDebugMessage(
							"FunctionDescriptor.putAddonParameterWithPermissionCheck: "
							+ "Set parameter "+key
							+" to value <"+val+"> class:"
							+ val.getClass().getName());
				}
					target.put(key,  val);
			}
		}
	}
	
	/**
	 * True only for parameters that have an entry in the permission map.
	 */
	public boolean parHasPermission(String addonParameterName) {
		return this.permissionMap.containsKey(addonParameterName);
	}
	
	public String getPermission(String addonParameterName) {
		return this.permissionMap.get(addonParameterName);
	}
}
