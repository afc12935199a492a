// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import com.alibaba.fastjson.JSON;

/** JSON through fastjson; Base64 through Java serialization. */
public class SerializationUtils {
    /** JSON text; map keys are written as texts, as JSON has them. */
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, com.alibaba.fastjson.serializer.SerializerFeature.WriteNonStringKeyAsString);
    }

    public static <T> java.util.List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        T value = JSON.parseObject(json, type);
        return value instanceof java.util.Collection ? type.cast(longs(value)) : value;
    }

    /** Whole numbers of a collection read from JSON, as the host reads them: long. */
    @SuppressWarnings("unchecked")
    private static Object longs(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof java.util.List) {
            java.util.List<Object> list = (java.util.List<Object>) value;
            list.replaceAll(SerializationUtils::longs);
        }
        return value;
    }

    public static String serializeToBase64(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
