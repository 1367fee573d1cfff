/*
 * Wraps one shared Gson instance so every TSF header is written and read with the same settings.
 * Callers URL-encode the result before it goes into a header.
 */
package org.springframework.tsf.core.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.springframework.tsf.core.entity.Metadata;
import org.springframework.tsf.core.entity.Tag;

/**
 * JSON form of tags and metadata as they travel in the TSF headers.
 */
public class TagUtils {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public static String serializeToJson(Object object) {
        return GSON.toJson(object);
    }

    public static List<Tag> deserializeTagList(String buffer) {
        // The TypeToken keeps the generic element type, so entries come back as Tag objects rather
        // than maps.
        return GSON.fromJson(buffer, new TypeToken<List<Tag>>() {
        }.getType());
    }

    public static Metadata deserializeMetadata(String buffer) {
        return GSON.fromJson(buffer, Metadata.class);
    }
}
