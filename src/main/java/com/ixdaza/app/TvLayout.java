/*
 * Helpers for the TV layout: deciding whether it is used, ordering the server list by ping and
 * choosing which subscription to show. All methods are static and read org.json objects without
 * changing them.
 */
package com.ixdaza.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class TvLayout {
    static final String DEFAULT_MODE = "auto";
    static final List<String> MODES = Arrays.asList("auto", "on", "off");
    private TvLayout() { }

    /**
     * Any mode other than "on" or "off", including null, falls back to detection: leanback, a
     * television UI mode or no touchscreen enables it.
     */
    static boolean enabled(String mode, boolean leanback, boolean uiModeTelevision, boolean touchscreen) {
        if ("on".equals(mode)) return true;
        if ("off".equals(mode)) return false;
        return leanback || uiModeTelevision || !touchscreen;
    }

    static List<JSONObject> order(JSONArray servers) {
        List<JSONObject> out = new ArrayList<>();
        if (servers != null) for (int i = 0; i < servers.length(); i++)
            if (servers.optJSONObject(i) != null) out.add(servers.optJSONObject(i));
        // Stable sort: servers with a ping come first by ascending pingMs, then unmeasured ones,
        // then ones with a pingError; e.g. pings 80, error, none, 20 become 20, 80, none, error.
        out.sort(Comparator.comparingInt(TvLayout::rank)
                .thenComparingLong(server -> rank(server) == 0 ? server.optLong("pingMs") : 0));
        return out;
    }

    private static int rank(JSONObject server) {
        if (!server.isNull("pingMs") && server.optLong("pingMs", -1) >= 0) return 0;
        if (server.has("pingError") && !server.isNull("pingError")) return 2;
        return 1;
    }

    /**
     * Returns null without subscriptions; otherwise the requested id if listed, else the selected
     * subscriptionId if listed, else the first entry's id.
     */
    static String shown(JSONObject view, String requested) {
        JSONArray subscriptions = view.optJSONArray("subscriptions");
        if (subscriptions == null || subscriptions.length() == 0) return null;
        if (contains(subscriptions, requested)) return requested;
        JSONObject selected = view.optJSONObject("selected");
        String selectedId = selected == null ? null : selected.optString("subscriptionId");
        if (contains(subscriptions, selectedId)) return selectedId;
        return subscriptions.optJSONObject(0).optString("id");
    }

    private static boolean contains(JSONArray subscriptions, String id) {
        if (id == null) return false;
        for (int i = 0; i < subscriptions.length(); i++)
            if (subscriptions.optJSONObject(i).optString("id").equals(id)) return true;
        return false;
    }
}
