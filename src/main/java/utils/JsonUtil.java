package utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON 解析: the server's replies into JSONObjects and beans.
 */
public class JsonUtil {

    private static final Gson gson = new Gson();

    /**
     * @return the object, or null when the text is not a JSON object
     */
    public static JSONObject getJSONObject(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    /**
     * @return the value under key as text (an array or object as its JSON), or null when absent
     */
    public static String getJSONValueByKey(JSONObject jsonObject, String key) {
        return jsonObject.isNull(key) ? null : jsonObject.opt(key).toString();
    }

    /**
     * @return the beans of a JSON array; empty when the text is null
     */
    public static <T> List<T> getObjectListFromJSONArray(String json, Class<T> clazz) {
        List<T> list = gson.fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
        return list == null ? new ArrayList<T>() : list;
    }

    public static <T> T JSONStrToObject(JSONObject jsonObject, Class<T> clazz) {
        return gson.fromJson(jsonObject.toString(), clazz);
    }
}
