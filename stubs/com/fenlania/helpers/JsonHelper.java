// Stand-in for the survey-and-rewards SDK's JSON helper: converts between an object's own fields
// and a JSON object with the same names.
package com.fenlania.helpers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

	public JSONObject toJson(Object object) {
		JSONObject json = new JSONObject();
		try {
			for (Field field : fields(object.getClass())) {
				json.put(field.getName(), field.get(object));
			}
		} catch (JSONException | IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		}
		return json;
	}

	public static JSONArray toJSON(List<?> objects) throws JSONException {
		JSONArray array = new JSONArray();
		for (Object object : objects) {
			array.put(new JsonHelper().toJson(object));
		}
		return array;
	}

	public <T> T fromJson(JSONObject json, Class<T> type) throws JSONException {
		try {
			Constructor<T> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			T object = constructor.newInstance();
			for (Field field : fields(type)) {
				String name = field.getName();
				if (json.has(name)) {
					field.set(object, field.getType() == String.class ? json.getString(name) : json.get(name));
				}
			}
			return object;
		} catch (ReflectiveOperationException e) {
			throw new JSONException(e.toString());
		}
	}

	private static List<Field> fields(Class<?> type) {
		List<Field> fields = new ArrayList<>();
		for (Field field : type.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}
}
