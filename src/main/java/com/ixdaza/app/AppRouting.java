/*
 * Turns a saved routing rule (a JSON object with "mode" and "apps") into a Plan that says whether
 * the listed packages are an allow list or a block list. Only "only" gives an allow list; "all"
 * and "except" give a block list. Each selected app must pass the installed test, or the whole
 * plan is rejected. The app's own package is added to the block list in "all" and "except" mode
 * and is left out of the "only" list.
 */
package com.ixdaza.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppRouting {
    static final class Plan {
        final boolean allowList;
        final List<String> packages;

        Plan(boolean allowList, Set<String> packages) {
            this.allowList = allowList;
            this.packages = Collections.unmodifiableList(new ArrayList<>(packages));
        }
    }

    /**
     * Resolves the saved selection against the installed packages. Removed packages are rejected
     * instead of being silently ignored. The VPN package itself is always present in the "all" and
     * "except" modes and never added to the "only" list.
     */
    static Plan plan(
            JSONObject routing, String ownPackage, Predicate<String> installed) throws Exception {
        String mode = routing.getString("mode");
        if (!mode.equals("only") && !mode.equals("except") && !mode.equals("all")) {
            throw new IllegalArgumentException("Недопустимый режим маршрутизации.");
        }

        JSONArray tokens = routing.getJSONArray("apps");
        LinkedHashSet<String> selected = new LinkedHashSet<>();
        // In "all" and "except" mode the own package goes in first, so it leads the list. For
        // example, "except" with apps [a.b] and own package x.y gives packages [x.y, a.b] with
        // allowList false.
        if (!mode.equals("only")) {
            selected.add(ownPackage);
        }
        // The "apps" array is still read above in "all" mode, so a missing key throws there, but
        // its entries are not used in that mode.
        if (!mode.equals("all")) {
            for (int i = 0; i < tokens.length(); i++) {
                String token = tokens.getString(i);
                // The own package is skipped before the installed check, so listing it never
                // causes a rejection. In "only" mode this leaves it out entirely, which is why an
                // "only" list holding just the own package ends empty and is rejected below.
                if (token.equals(ownPackage)) continue;
                if (!installed.test(token)) {
                    throw new IllegalArgumentException(
                            "Одно из выбранных приложений удалено. Обновите правила приложений.");
                }
                selected.add(token);
            }
        }
        if (mode.equals("only") && selected.isEmpty()) {
            throw new IllegalArgumentException("Выберите хотя бы одно приложение для VPN.");
        }
        return new Plan(mode.equals("only"), selected);
    }

    private AppRouting() {}
}
