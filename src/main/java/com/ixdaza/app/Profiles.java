/*
 * Keeps the saved profile document as org.json data: a schema-2 object with up to ten
 * subscriptions, each holding servers, plus a routing block, normalized settings and a "selected"
 * pair naming a subscription id and a server id. migrate turns a stored document, including the
 * older single-subscription form, into that shape. upsert, remove, select and updateSettings each
 * work on a deep copy made by round-tripping through JSON text and return that copy. applyPings
 * and markFailed write into the given document and return a boolean saying whether they applied.
 * migrate, upsert and remove end in withSelection, which repairs the selection.
 */
package com.ixdaza.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Profiles {
    /**
     * SCHEMA is written into every migrated document and is checked to tell the current layout
     * from the older one; DEFAULT_TIMEOUT is in milliseconds, like the PING_TIMEOUTS choices.
     */
    static final int SCHEMA = 2, MAX_SUBSCRIPTIONS = 10, DEFAULT_REFRESH_HOURS = 24, DEFAULT_TIMEOUT = 5000;
    static final String DEFAULT_THEME = "dark", DEFAULT_METHOD = "real";
    /**
     * PING_KEYS are the per-server measurement fields: clean strips them, keepMeasurements carries
     * them over, and applyPings and markFailed write them.
     */
    static final List<String> THEMES = Arrays.asList("dark", "light", "system"), PING_METHODS = Arrays.asList("real", "tcp"),
            PING_KEYS = Arrays.asList("pingMs", "pingError", "pingMethod", "pingAt", "pingNetwork");
    static final List<Integer> PING_TIMEOUTS = Arrays.asList(2000, 3000, 5000, 8000, 10000);

    private Profiles() {}

    /**
     * Derives the id from the URL alone, so the same URL gets the same id on every import. The id
     * is "sub-" plus the first 8 bytes of the SHA-256 digest as 16 lowercase hex digits, the exact
     * form that settings accepts for collapsed ids.
     */
    static String subscriptionId(String url) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder id = new StringBuilder("sub-");
            // Masking with 0xff turns each byte into an int from 0 to 255, so every byte yields
            // exactly two hex digits.
            for (int index = 0; index < 8; index++) id.append(String.format("%02x", hash[index] & 0xff));
            return id.toString();
        } catch (Exception exception) {
            throw new IllegalStateException("SHA-256 недоступен.");
        }
    }

    /**
     * In the current form, each subscription is cleaned and dropped if clean rejects it. Entries
     * whose recomputed id repeats an earlier one are skipped, and at most MAX_SUBSCRIPTIONS are
     * kept in order. The stored selection is taken as is. Otherwise the legacy "subscription"
     * object becomes the only entry, selected together with "selectedServerId". A null argument
     * yields a document with no subscriptions and default routing and settings.
     */
    static JSONObject migrate(JSONObject old) throws Exception {
        JSONObject source = old == null ? new JSONObject() : old;
        JSONArray subscriptions = new JSONArray();
        JSONObject selected = null;
        if (source.optInt("schema") == SCHEMA && source.optJSONArray("subscriptions") != null) {
            Map<String, JSONObject> unique = new LinkedHashMap<>();
            JSONArray array = source.getJSONArray("subscriptions");
            for (int index = 0; index < array.length(); index++) {
                JSONObject subscription = clean(array.optJSONObject(index));
                // Deduplication uses the id recomputed from the url, so two entries with the same
                // url collapse to the first one even if their stored ids differed.
                if (subscription != null && !unique.containsKey(subscription.getString("id")) && unique.size() < MAX_SUBSCRIPTIONS) unique.put(subscription.getString("id"), subscription);
            }
            for (JSONObject subscription : unique.values()) subscriptions.put(subscription);
            selected = source.optJSONObject("selected");
        } else {
            JSONObject subscription = clean(source.optJSONObject("subscription"));
            if (subscription != null) {
                subscriptions.put(subscription);
                selected = new JSONObject().put("subscriptionId", subscription.getString("id")).put("serverId", source.optString("selectedServerId"));
            }
        }
        JSONObject result = new JSONObject().put("schema", SCHEMA).put("subscriptions", subscriptions).put("routing", routing(source.optJSONObject("routing")))
                .put("settings", settings(source.optJSONObject("settings")));
        // A legacy selectedServerId that is empty or names no existing server is replaced here by
        // the first available server.
        return withSelection(result, selected);
    }

    /**
     * Returns null unless there is a non-empty url and a servers array; callers treat null as
     * unusable input. Otherwise it works on a copy made through JSON text, overwrites id with the
     * hash of the url, and strips the ping fields from each server, so an import never brings
     * stored measurements with it.
     */
    private static JSONObject clean(JSONObject subscription) throws Exception {
        if (subscription == null || subscription.optString("url").isEmpty() || subscription.optJSONArray("servers") == null) return null;
        JSONObject compact = new JSONObject(subscription.toString()).put("id", subscriptionId(subscription.getString("url")));
        JSONArray servers = compact.getJSONArray("servers");
        for (int index = 0; index < servers.length(); index++) {
            JSONObject server = servers.optJSONObject(index);
            if (server != null) for (String key : PING_KEYS) server.remove(key);
        }
        return compact;
    }

    /**
     * A mode other than all, only or except, or a missing apps array, resets routing to all with
     * an empty list; the entries of apps are not checked.
     */
    private static JSONObject routing(JSONObject old) throws Exception {
        if (old == null || !Arrays.asList("all", "only", "except").contains(old.optString("mode")) || old.optJSONArray("apps") == null)
            return new JSONObject().put("mode", "all").put("apps", new JSONArray());
        return new JSONObject().put("mode", old.getString("mode")).put("apps", old.getJSONArray("apps"));
    }

    /**
     * Rebuilds settings from scratch, so unknown keys are dropped. Each known key falls back to
     * its default when its value has the wrong type or is outside its allowed list;
     * pingAfterRefresh is true unless a real boolean is stored. Example: a pingTimeoutMs of "3000"
     * as a string, or of 4000, both become 5000. updateSettings relies on this fallback to detect
     * rejected values.
     */
    static JSONObject settings(JSONObject old) throws Exception {
        JSONObject source = old == null ? new JSONObject() : old;
        Set<String> collapsed = new LinkedHashSet<>();
        JSONArray array = source.optJSONArray("collapsed");
        // Collapsed ids are kept in first-seen order without duplicates, and only when they match
        // the subscriptionId form; the loop stops once 20 are gathered.
        if (array != null) for (int index = 0; index < array.length() && collapsed.size() < 20; index++) {
            String id = array.optString(index);
            if (id.matches("sub-[a-f0-9]{16}")) collapsed.add(id);
        }
        Object timeout = source.opt("pingTimeoutMs");
        return new JSONObject().put("theme", THEMES.contains(source.optString("theme")) ? source.getString("theme") : DEFAULT_THEME)
                .put("pingAfterRefresh", source.opt("pingAfterRefresh") instanceof Boolean ? source.getBoolean("pingAfterRefresh") : true)
                .put("pingMethod", PING_METHODS.contains(source.optString("pingMethod")) ? source.getString("pingMethod") : DEFAULT_METHOD)
                .put("pingTimeoutMs", timeout instanceof Integer && PING_TIMEOUTS.contains(timeout) ? (Integer) timeout : DEFAULT_TIMEOUT)
                .put("tvLayout", TvLayout.MODES.contains(source.optString("tvLayout")) ? source.getString("tvLayout") : TvLayout.DEFAULT_MODE)
                .put("collapsed", new JSONArray(collapsed));
    }

    /**
     * Linear search that returns the first subscription with a matching id, or null when nothing
     * matches or there is no array.
     */
    private static JSONObject subscription(JSONObject data, String id) {
        JSONArray subscriptions = data.optJSONArray("subscriptions");
        if (subscriptions != null) for (int index = 0; index < subscriptions.length(); index++) if (subscriptions.optJSONObject(index).optString("id").equals(id)) return subscriptions.optJSONObject(index);
        return null;
    }

    private static boolean hasServer(JSONObject subscription, String id) {
        JSONArray servers = subscription == null ? null : subscription.optJSONArray("servers");
        if (servers != null) for (int index = 0; index < servers.length(); index++) if (servers.optJSONObject(index).optString("id").equals(id)) return true;
        return false;
    }

    /**
     * True only when a selection is given, its subscriptionId names an existing subscription, and
     * that subscription holds a server with the given serverId.
     */
    private static boolean valid(JSONObject data, JSONObject selection) {
        return selection != null && hasServer(subscription(data, selection.optString("subscriptionId")), selection.optString("serverId"));
    }

    /**
     * Mutates and returns data. A valid selection is rewritten with just its two ids. Otherwise
     * the first subscription in list order that has any servers supplies its first server. When no
     * subscription has servers, "selected" is removed, so readers must allow it to be absent.
     */
    private static JSONObject withSelection(JSONObject data, JSONObject selection) throws Exception {
        if (valid(data, selection)) return data.put("selected", new JSONObject().put("subscriptionId", selection.getString("subscriptionId")).put("serverId", selection.getString("serverId")));
        JSONArray subscriptions = data.getJSONArray("subscriptions");
        for (int index = 0; index < subscriptions.length(); index++) {
            JSONArray servers = subscriptions.getJSONObject(index).getJSONArray("servers");
            if (servers.length() > 0) return data.put("selected", new JSONObject().put("subscriptionId", subscriptions.getJSONObject(index).getString("id")).put("serverId", servers.getJSONObject(0).getString("id")));
        }
        data.remove("selected");
        return data;
    }

    /**
     * Compares URLs after validateUrl and conversion to ASCII form, so two spellings that
     * normalize alike match. A stored URL that fails validation is skipped. If the given source
     * fails validation, or the document has no subscriptions array, the result is null.
     */
    static JSONObject equivalentSubscription(JSONObject data, String source) {
        try {
            String target = SubscriptionClient.validateUrl(source).toASCIIString();
            JSONArray subscriptions = data.getJSONArray("subscriptions");
            for (int index = 0; index < subscriptions.length(); index++) {
                JSONObject subscription = subscriptions.getJSONObject(index);
                try {
                    if (target.equals(SubscriptionClient.validateUrl(subscription.getString("url")).toASCIIString())) return subscription;
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * When an equivalent URL is already stored, the incoming subscription takes that entry's url
     * and id, so the import replaces that entry instead of adding a second copy. A replacement
     * keeps its position and the earlier ping results of servers whose ids remain. A new entry is
     * appended only while fewer than MAX_SUBSCRIPTIONS exist. Incoming data without a url or
     * servers throws.
     */
    static JSONObject upsert(JSONObject data, JSONObject incoming) throws Exception {
        JSONObject result = new JSONObject(data.toString());
        JSONObject subscription = clean(incoming);
        if (subscription == null) throw new IllegalStateException("Подписка не загружена.");
        JSONObject equivalent = equivalentSubscription(result, subscription.getString("url"));
        if (equivalent != null) subscription.put("url", equivalent.getString("url")).put("id", equivalent.getString("id"));
        String id = subscription.getString("id");
        JSONArray list = result.getJSONArray("subscriptions"), next = new JSONArray();
        boolean replaced = false;
        for (int index = 0; index < list.length(); index++) {
            if (list.getJSONObject(index).getString("id").equals(id)) {
                keepMeasurements(list.getJSONObject(index), subscription);
                next.put(subscription);
                replaced = true;
            } else next.put(list.getJSONObject(index));
        }
        if (!replaced) {
            if (list.length() >= MAX_SUBSCRIPTIONS) throw new IllegalStateException("Можно добавить не больше 10 подписок. Удалите ненужную.");
            next.put(subscription);
        }
        result.put("subscriptions", next);
        JSONObject selected = result.optJSONObject("selected");
        // The selection is redirected only when it pointed into this subscription and its server
        // disappeared in the update; then the first new server is chosen. Example: with s1/a
        // selected, a refresh of s1 that returns servers b and c makes the selection s1/b. In all
        // other cases the selection passes to withSelection unchanged.
        JSONObject fallback = valid(result, selected) || selected == null || !selected.optString("subscriptionId").equals(id)
                || subscription.getJSONArray("servers").length() == 0
                ? selected : new JSONObject().put("subscriptionId", id).put("serverId", subscription.getJSONArray("servers").getJSONObject(0).getString("id"));
        return withSelection(result, fallback);
    }

    /**
     * Matches servers by id and copies back only the ping fields the old server actually had,
     * changing fresh in place; this is needed because clean removed those fields from the incoming
     * data.
     */
    private static void keepMeasurements(JSONObject old, JSONObject fresh) throws Exception {
        Map<String, JSONObject> previous = new HashMap<>();
        JSONArray servers = old.optJSONArray("servers");
        if (servers != null) for (int index = 0; index < servers.length(); index++) {
            JSONObject server = servers.optJSONObject(index);
            if (server != null) previous.put(server.optString("id"), server);
        }
        JSONArray updated = fresh.getJSONArray("servers");
        for (int index = 0; index < updated.length(); index++) {
            JSONObject server = updated.getJSONObject(index), measurement = previous.get(server.optString("id"));
            if (measurement != null) for (String key : PING_KEYS) if (measurement.has(key)) server.put(key, measurement.get(key));
        }
    }

    /**
     * Returns the urls of subscriptions due for refresh at now, given in epoch milliseconds. The
     * interval is metadata.updateInterval hours when it is at least 1, capped at
     * ProfileCodec.MAX_UPDATE_INTERVAL, and 24 otherwise. A missing or unparsable importedAt makes
     * the subscription due at once.
     */
    static List<String> due(JSONObject data, long now) {
        List<String> result = new ArrayList<>();
        JSONArray subscriptions = data.optJSONArray("subscriptions");
        if (subscriptions == null) return result;
        for (int index = 0; index < subscriptions.length(); index++) {
            JSONObject subscription = subscriptions.optJSONObject(index);
            if (subscription == null) continue;
            JSONObject metadata = subscription.optJSONObject("metadata");
            int hours = metadata != null && metadata.optInt("updateInterval", 0) >= 1 ? Math.min(metadata.optInt("updateInterval"), ProfileCodec.MAX_UPDATE_INTERVAL) : DEFAULT_REFRESH_HOURS;
            long imported = Long.MIN_VALUE;
            try { imported = Instant.parse(subscription.optString("importedAt")).toEpochMilli(); }
            catch (RuntimeException ignored) {}
            // The long literal keeps the product from overflowing int, which would happen above
            // 596 hours. Example: 24 hours gives 86,400,000 ms, and because the test is inclusive,
            // a subscription imported exactly one day before now is due.
            if (imported == Long.MIN_VALUE || now - imported >= hours * 3_600_000L) result.add(subscription.optString("url"));
        }
        return result;
    }

    /**
     * Throws for an unknown id. Otherwise it drops the subscription and its collapsed entry, then
     * withSelection keeps the current selection if it still resolves or moves it to the first
     * remaining server. Expects a migrated document, because settings.collapsed is read with get
     * calls that throw when it is absent.
     */
    static JSONObject remove(JSONObject data, String id) throws Exception {
        JSONObject result = new JSONObject(data.toString());
        if (subscription(result, id) == null) throw new IllegalStateException("Подписка не найдена.");
        JSONArray subscriptions = result.getJSONArray("subscriptions"), kept = new JSONArray();
        for (int index = 0; index < subscriptions.length(); index++) if (!subscriptions.getJSONObject(index).getString("id").equals(id)) kept.put(subscriptions.getJSONObject(index));
        JSONArray collapsed = result.getJSONObject("settings").getJSONArray("collapsed"), keptCollapsed = new JSONArray();
        for (int index = 0; index < collapsed.length(); index++) if (!collapsed.getString(index).equals(id)) keptCollapsed.put(collapsed.getString(index));
        result.put("subscriptions", kept).getJSONObject("settings").put("collapsed", keptCollapsed);
        return withSelection(result, result.optJSONObject("selected"));
    }

    /**
     * Stores the pair only after checking that the server exists in that subscription; otherwise
     * it throws without writing anything.
     */
    static JSONObject select(JSONObject data, String subscriptionId, String serverId) throws Exception {
        JSONObject result = new JSONObject(data.toString()), selection = new JSONObject().put("subscriptionId", subscriptionId).put("serverId", serverId);
        if (!valid(result, selection)) throw new IllegalStateException("Сервер не найден.");
        return result.put("selected", selection);
    }

    /**
     * Only keys already present in settings may be patched. After merging, the whole object is
     * normalized again, and each patched key must come back with the same text it was sent with.
     * Example: theme "blue" normalizes to "dark", which differs from "blue", so the call throws.
     */
    static JSONObject updateSettings(JSONObject data, JSONObject patch) throws Exception {
        JSONObject result = new JSONObject(data.toString()), settings = new JSONObject(result.getJSONObject("settings").toString());
        for (Iterator<String> keys = patch.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!settings.has(key)) throw new IllegalStateException("Недопустимые настройки.");
            settings.put(key, patch.get(key));
        }
        JSONObject normalized = settings(settings);
        for (Iterator<String> keys = patch.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // The comparison uses the text form, so a collapsed array that loses an invalid or
            // duplicate id during normalization is rejected as well.
            if (!String.valueOf(normalized.get(key)).equals(String.valueOf(patch.get(key)))) throw new IllegalStateException("Недопустимое значение настройки.");
        }
        return result.put("settings", normalized);
    }

    /**
     * Returns a copy of the selected server, so changes to it do not reach the document. Throws
     * when nothing is selected or the selection no longer resolves.
     */
    static JSONObject selectedServer(JSONObject data) throws Exception {
        JSONObject selected = data.optJSONObject("selected");
        JSONObject subscription = selected == null ? null : subscription(data, selected.optString("subscriptionId"));
        JSONArray servers = subscription == null ? null : subscription.optJSONArray("servers");
        if (servers != null) for (int index = 0; index < servers.length(); index++) if (servers.getJSONObject(index).optString("id").equals(selected.optString("serverId"))) return new JSONObject(servers.getJSONObject(index).toString());
        throw new IllegalStateException("Добавьте подписку и выберите сервер.");
    }

    /**
     * Unlike selectedServer, this makes no copy: the object returned is the one held in the
     * subscriptions array.
     */
    static JSONObject findSubscription(JSONObject data, String id) { return subscription(data, id); }

    /**
     * Writes into data in place. importedAt must equal the subscription's current value, so
     * results from a run begun before a re-import are discarded and false is returned. Servers
     * missing from measurements keep their old values, and true is returned even when no server
     * matched.
     */
    static boolean applyPings(JSONObject data, String subscriptionId, String importedAt, Map<String, JSONObject> measurements, String method, long finishedAt, long network) throws Exception {
        JSONObject subscription = subscription(data, subscriptionId);
        if (subscription == null || !subscription.optString("importedAt").equals(importedAt)) return false;
        JSONArray servers = subscription.getJSONArray("servers");
        for (int index = 0; index < servers.length(); index++) {
            JSONObject server = servers.getJSONObject(index), result = measurements.get(server.optString("id"));
            // org.json's put removes the key when the value is null, so a result without pingMs or
            // pingError drops that field from the server.
            if (result != null) server.put("pingMs", result.opt("pingMs")).put("pingError", result.opt("pingError")).put("pingMethod", method).put("pingAt", finishedAt).put("pingNetwork", network);
        }
        return true;
    }

    /**
     * Records a failure only for the currently selected server. pingMs is set to JSON null, which
     * keeps the key, and the reason, method "real", time and network are stored with it. Returns
     * false when serverId is not the selection or is not found.
     */
    static boolean markFailed(JSONObject data, String serverId, String reason, long now, long network) throws Exception {
        JSONObject selected = data.optJSONObject("selected");
        if (selected == null || !selected.optString("serverId").equals(serverId)) return false;
        JSONObject subscription = subscription(data, selected.optString("subscriptionId"));
        JSONArray servers = subscription == null ? null : subscription.optJSONArray("servers");
        if (servers == null) return false;
        for (int index = 0; index < servers.length(); index++) {
            JSONObject server = servers.getJSONObject(index);
            if (server.optString("id").equals(serverId)) {
                server.put("pingMs", JSONObject.NULL).put("pingError", reason).put("pingMethod", DEFAULT_METHOD).put("pingAt", now).put("pingNetwork", network);
                return true;
            }
        }
        return false;
    }
}
