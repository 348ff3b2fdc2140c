/*
 * Wraps one shared, preconfigured Gson instance that turns objects into JSON and back, including
 * lists read from JSON arrays.
 */
package com.telvavo.lib.communicate.core.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.List;

/**
 * 序列化与反序列化用的工具
 */
public class GsonUtil {
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";
    /**
     * Dates are written and read as text in the pattern above. HTML escaping is off, so characters
     * such as < and & appear literally instead of as unicode escapes.
     */
    private static final Gson gson = new GsonBuilder()
            .setDateFormat(PATTERN).disableHtmlEscaping().create();

    // 将给定的目标对象转换成指定的json字符串
    public static String toJson(Object src) {
        return gson.toJson(src);
    }

    // 将给定的json字符串转换成指定的类型对象
    public static <T> T parseJson(String jsonData, Class<T> entityType) {
        return gson.fromJson(jsonData, entityType);
    }

    // 将给定的json字符串数组转换成指定类型List
    public static <T> List<T> parseJsonArray(String jsonArrayData, TypeToken<List<T>> typeToken) {
        // The TypeToken keeps the element type that erasure would drop, so the elements come back
        // as T rather than as generic maps.
        return gson.fromJson(jsonArrayData, typeToken.getType());
    }

    // 将给定的json字符串数组转换成指定类型
    public static  <T> List<T> parseJsonArray(String json, Class<T[]> type) {
        T[] list = gson.fromJson(json, type);
        // Arrays.asList wraps the parsed array in a fixed-size list, so calling add or remove on
        // the result throws UnsupportedOperationException.
        return Arrays.asList(list);
    }
}
