// Stand-in for the kd.bos platform: JSON conversion through one shared Jackson mapper.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import kd.bos.exception.KDException;

/**
 * JSON helpers. Unknown properties are ignored when reading, and whole numbers read into untyped
 * targets (Object, List, Map) come back as {@link Long}, since ids are longs.
 */
public final class SerializationUtils {

    private static final ObjectMapper MAPPER = JsonMapper.builder()
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .enable(DeserializationFeature.USE_LONG_FOR_INTS)
        .build();

    private SerializationUtils() {
    }

    /**
     * Writes an object as JSON text.
     *
     * @throws KDException when the object cannot be written
     */
    public static String toJsonString(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw wrap("Cannot write JSON", e);
        }
    }

    /**
     * Reads a JSON array into a list of the given element type.
     *
     * @throws KDException when the text is not a matching JSON array
     */
    public static <T> List<T> fromJsonStringToList(String json, Class<T> cls) {
        JavaType type = MAPPER.getTypeFactory().constructCollectionType(List.class, cls);
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw wrap("Cannot read JSON list of " + cls.getName(), e);
        }
    }

    /**
     * Reads JSON text into a value of the given type.
     *
     * @throws KDException when the text does not match the type
     */
    public static <T> T fromJsonString(String json, Class<T> cls) {
        try {
            return MAPPER.readValue(json, cls);
        } catch (JsonProcessingException e) {
            throw wrap("Cannot read JSON as " + cls.getName(), e);
        }
    }

    private static KDException wrap(String message, JsonProcessingException e) {
        KDException ex = new KDException(message + ": " + e.getOriginalMessage());
        ex.initCause(e);
        return ex;
    }
}
