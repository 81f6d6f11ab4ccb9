// Stand-in for Brigadier's com.mojang.brigadier.suggestion.Suggestions (only what the mod and the host call).
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public final class Suggestions {
    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) {
        this.list = List.copyOf(list);
    }

    public List<Suggestion> getList() { return list; }

    public boolean isEmpty() { return list.isEmpty(); }

    public static Suggestions empty() { return new Suggestions(List.of()); }

    public static CompletableFuture<Suggestions> emptyFuture() { return CompletableFuture.completedFuture(empty()); }

    /** Joins several results, dropping repeated texts, sorted case-insensitively. */
    public static Suggestions merge(Collection<Suggestions> all) {
        // Entries are keyed on start and text, and nothing is widened; Brigadier's merge also
        // takes the command and first expands every suggestion to one common range.
        Map<String, Suggestion> byText = new LinkedHashMap<>();
        for (Suggestions s : all) for (Suggestion x : s.list) byText.putIfAbsent(x.getStart() + ":" + x.getText(), x);
        List<Suggestion> l = new ArrayList<>(byText.values());
        l.sort(Comparator.comparing(x -> x.getText().toLowerCase(java.util.Locale.ROOT)));
        return new Suggestions(l);
    }

    @Override
    public String toString() { return list.toString(); }
}
