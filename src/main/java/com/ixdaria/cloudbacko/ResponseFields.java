package com.ixdaria.cloudbacko;

import org.json.JSONObject;

/**
 * The fields of a JSON response
 */
public class ResponseFields
{
	private final JSONObject json;

	public ResponseFields(String json)
	{
		this.json = new JSONObject(json);
	}

	/**
	 * Gets a field's value as text, or null when it is absent
	 */
	public String getValue(String name)
	{
		Object value = json.opt(name);
		return value == null || JSONObject.NULL.equals(value) ? null : value.toString();
	}
}
