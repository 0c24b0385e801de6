package br.com.telletec.taxion.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for an <b>address_components</b> array: maps each component's first non-political type
 * to an object with its long and short names.
 */
public class AddressComponentsParser {

	public static JSONObject parse(final JSONArray addressComponents) throws JSONException {

		JSONObject result = new JSONObject();

		for (int i = 0; i < addressComponents.length(); i++) {

			final JSONObject addressComponent = addressComponents.getJSONObject(i);

			String type = "";
			for (int j = 0; j < addressComponent.getJSONArray("types").length(); j++) {
				if (!addressComponent.getJSONArray("types").getString(j).toUpperCase().equals("POLITICAL")) {
					type = addressComponent.getJSONArray("types").getString(j);
					break;
				}
			}

			JSONObject name = new JSONObject();
			name.put("long", addressComponent.getString("long_name"));
			name.put("short", addressComponent.getString("short_name"));
			result.put(type, name);

		}

		return result;
	}

}
