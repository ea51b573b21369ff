/*
 * Describes one add-on setting whose attributes come from a map, and turns it into JSON for the
 * user interface with translated texts and a globalId. The id doubles as the name and the tab id
 * as the parent, so translation keys look like langCode.tabid.id.field.
 */
package de.elbevia.picapport.groovy;

import de.elbevia.picapport.userservices.UserSession;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class Parameter extends Identifier {
	private final String globalId;


	private final Map attrs;//String, String

	public Parameter(final String addonname, final String tabid, final String id,
			final Map attrs
	) {
		super(id, tabid, id, (String)attrs.get("desc"));
		this.attrs = attrs;

		// Example: add-on "geo", tab "main" and id "zoom" give "PaAddon-geo-main-zoom".
		globalId = "PaAddon-"
			+addonname
			+"-"
			+tabid
			+"-"
			+id;

		if (null == attrs.get("type"))   {
			throw new NullPointerException("parameter "+id+"  must have a type.");
		}
		if (null == attrs.get("value"))   {
			throw new NullPointerException("parameter "+id+"  must have a value.");
		}


		/*
		 * Replace value=true with checked=checked
		 */
		if (this.attrs.containsKey("type") && this.attrs.get("type").toString().toLowerCase().equals("checkbox")  // -- Parameter must be a checkbox
		&& this.attrs.containsKey("value") && this.attrs.get("value").toString().toLowerCase().equals("true"))  {  // -- and value must be true
			// The map passed in is stored, not copied, so this entry is also visible to the
			// caller; both checks ignore case, so "True" also counts.
			this.attrs.put("checked",  "checked") ;
		}
	}


	public JSONObject toJSON(String langCode, Map nlsData) {

		final JSONObject jsonObject = new JSONObject();

		super.addToJSON(jsonObject,langCode, nlsData);

		jsonObject.put("globalId", globalId);

		final JSONObject jattr = new JSONObject();
		Object key;

		Object value;
		for (Iterator iter = this.attrs.keySet().iterator(); iter.hasNext();) {
			key = iter.next();
			value = this.attrs.get(key.toString());

			// Permission values are replaced by the flag from UserSession; name and desc are
			// skipped because the top level already carries them; text and lists go through the
			// translation lookup with the attribute key as field, and all other values are copied
			// unchanged.
			if ("permission".equals(key.toString())) {
				jattr.put(key.toString(), UserSession.getGuiPermissionFlag(value.toString()));
			} else
			if ("name".equals(key.toString())
			||  "desc".equals(key.toString())) {
				// ignore
			} else {

				if (value instanceof java.lang.String) {
					jattr.put(key.toString(), getNlsValueForField(key.toString(), this.attrs.get(key.toString()).toString(), langCode, nlsData));
				} else
				if (value instanceof java.util.List) {
					jattr.put(key.toString(), getNlsArrayForField(key.toString(), (List)this.attrs.get(key.toString()), langCode, nlsData));
				} else {
					jattr.put(key.toString(), value);
				}
			}
		}

		jsonObject.put("attrs", jattr);

		return jsonObject;
	}  // -------------------------------------------------------------------------

	public Object getDefaultValue() {
		return attrs.get("value");
	}

	public void addParameterWithPermissionToMap(Map<String, String> map) {
		Object permission = attrs.get("permission");
		if (null != permission) {
			// Only parameters that declare a permission are added, keyed by their id.
			map.put(getId(), permission.toString());
		}
	}

}
