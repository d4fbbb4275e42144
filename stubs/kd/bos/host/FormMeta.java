// Part of the stand-in host: a form's metadata, read from forms/<id>.json on the class path.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Plug-in classes (plugins, listPlugins, writeBackPlugins), header fields, entries (tree, parent
 * entry) with their fields, each field's kind (text, integer, long, decimal, boolean, date, or the
 * entity a reference points to), the summary entry, fields that follow another on a change
 * (follows), and other controls by kind (toolbar, tab, button, billlist). A form without metadata
 * has none of these.
 */
final class FormMeta {
    final String id;
    final JSONObject json;
    final Map<String, String> kinds = new HashMap<>();
    final Map<String, String> entryOf = new HashMap<>();
    final Map<String, String> parentOf = new HashMap<>();

    private FormMeta(String id, JSONObject json) {
        this.id = id;
        this.json = json;
        JSONObject header = json.getJSONObject("fields");
        if (header != null) {
            header.forEach((field, kind) -> kinds.put(field, (String) kind));
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            entries.forEach((entry, value) -> {
                JSONObject spec = (JSONObject) value;
                parentOf.put(entry, spec.getString("parent"));
                spec.getJSONObject("fields").forEach((field, kind) -> {
                    kinds.put(field, (String) kind);
                    entryOf.put(field, entry);
                });
            });
        }
    }

    static FormMeta get(String id) {
        try (InputStream in = FormMeta.class.getResourceAsStream("/forms/" + id + ".json")) {
            return new FormMeta(id, in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    List<String> plugins(String kind) {
        return json.containsKey(kind) ? json.getJSONArray(kind).toJavaList(String.class) : List.of();
    }

    boolean isEntry(String key) {
        return parentOf.containsKey(key);
    }

    boolean isTree(String entry) {
        return json.getJSONObject("entries").getJSONObject(entry).getBooleanValue("tree");
    }

    String kind(String field) {
        String kind = kinds.get(field);
        if (kind == null) {
            throw new IllegalArgumentException("No field " + field + " on " + id);
        }
        return kind;
    }

    static boolean isReference(String kind) {
        return !List.of("text", "integer", "long", "decimal", "boolean", "date").contains(kind);
    }
}
