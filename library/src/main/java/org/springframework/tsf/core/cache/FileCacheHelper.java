/*
 * Writes objects to files as pretty-printed JSON and reads them back with Jackson, logging each
 * failure as a warning instead of throwing.
 */
package org.springframework.tsf.core.cache;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件cache Helper
 */
public class FileCacheHelper {

    private static final Logger log = LoggerFactory.getLogger(FileCacheHelper.class);

    public static void saveCacheJson(String filename, Object obj) {
        File file = new File(filename);
        // Directories are created only when the file is new and the path has a parent; a bare
        // filename such as "cache.json" skips this block.
        if (!file.exists() && file.getParentFile() != null) {
            boolean mkdir = true;
            if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                mkdir = false;
            }
            // If the parent directories cannot be created, the method returns without writing
            // anything.
            if (!mkdir) {
                log.warn("save config cache file error, failed to create directory: {}, filename: {}", file.getParent(), filename);
                return;
            }
        }
        ObjectMapper mapper = new ObjectMapper();
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            // An existing file is overwritten with the new JSON content.
            mapper.writerWithDefaultPrettyPrinter().writeValue(file, obj);
        } catch (Exception ex) {
            log.warn("save config cache file error, filename: {}, obj: {}, exception: ", filename, obj, ex);
        }
    }

    public static <T> T loadCacheJson(String filename, Class<T> tClass) {
        File file = new File(filename);
        if (file == null || !file.exists()) {
            log.warn("load config cache file not exists, filename: {}", filename);
            return null;
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            // A missing file, or a read or mapping error, returns null, so callers must handle
            // null.
            return mapper.readValue(file, tClass);
        } catch (Exception ex) {
            log.warn("load config cache file error, filename: {}, tClass: {}, exception: ", filename, tClass, ex);
        }
        return null;
    }
}
