/*
 * Wraps one shared Jackson ObjectMapper that writes objects as JSON text or bytes and reads them
 * back by class or by generic type reference.
 */
package xin.alum.aim.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.SneakyThrows;

/**
 * JSON转换工具，忽略未知字段
 */
public final class JSONUtils {
    /**
     * Unknown fields are skipped, so {"key":"k","x":1} read as a Sent sets key and ignores x.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * SneakyThrows rethrows Jackson's checked exceptions unchanged without a throws clause, so
     * callers get parse and write failures as unchecked throws.
     */
    @SneakyThrows
    public static String toJSONString(Object value) {
        return MAPPER.writeValueAsString(value);
    }

    @SneakyThrows
    public static byte[] toJSONByte(Object value) {
        return MAPPER.writeValueAsBytes(value);
    }

    @SneakyThrows
    public static <T> T fromJson(String json, Class<T> type) {
        return MAPPER.readValue(json, type);
    }

    @SneakyThrows
    public static <T> T fromJson(byte[] json, Class<T> type) {
        return MAPPER.readValue(json, type);
    }

    /**
     * The type reference keeps generic arguments, as in Pusher<Reply>, which a Class cannot
     * express.
     */
    @SneakyThrows
    public static <T> T fromJson(byte[] json, TypeReference<T> type) {
        return MAPPER.readValue(json, type);
    }

    private JSONUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
