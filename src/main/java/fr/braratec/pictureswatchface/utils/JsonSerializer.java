package fr.braratec.pictureswatchface.utils;

import com.google.gson.Gson;

/**
 * Json Serializer implementation
 *
 */
public class JsonSerializer {

    /**
     * Serialize an object in Json format
     *
     * @param objectToSerialize object to be serialized
     * @return Json string instance for the given object
     */
    public static String serialize(final Object objectToSerialize) {
        // Builds a fresh Gson on every call with default settings.
        Gson gson = new Gson();
        return gson.toJson(objectToSerialize);
    }

    /**
     * Deserialize a json string into an object
     *
     * @return object instance from a Json formatted string
     */
    public static <T> T deserialize(final String jsonFormattedString, Class<T> classObject) {
        // The result has classObject's type. Gson returns null for null or empty input.
        Gson gson = new Gson();
        return gson.fromJson(jsonFormattedString, classObject);
    }
}
