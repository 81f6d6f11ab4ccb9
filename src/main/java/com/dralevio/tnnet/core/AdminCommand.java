/*
 * Builds the admin-only /tnnet command tree and renders each subcommand as a chat page made of
 * plain lines and clickable buttons. Every page reads live state from NetMeter, Budget,
 * TnSettings, TnMetrics or TnAdmin and writes only to the command source. The one exception is
 * set/toggle, which write through TnSettings before echoing the result. Most pages end with the
 * nav() row, whose buttons run other /tnnet commands, so the whole panel is browsed by clicking. A
 * clicked button runs under the clicking player, so the admin check is applied again on every page
 * change.
 */
package com.dralevio.tnnet.core;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.dralevio.tnnet.TnNet;
import com.dralevio.tnnet.api.TnAdmin;
import com.dralevio.tnnet.api.TnMetrics;
import com.dralevio.tnnet.api.TnModule;
import com.dralevio.tnnet.api.TnSetting;
import com.dralevio.tnnet.api.TnSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * /tnnet: a clickable RU admin panel in chat: overview (TPS, traffic, modules, pages), per-player
 * traffic and channel breakdown, global per-channel traffic, settings with +/- and toggle buttons,
 * the anti-flood event journal and module counters.
 */
public final class AdminCommand {
    private AdminCommand() {}

    /**
     * Suggestions are computed on each request from TnSettings.all(), so settings registered after
     * startup still appear.
     */
    private static final SuggestionProvider<CommandSourceStack> SETTING_IDS =
            (c, b) -> SharedSuggestionProvider.suggest(TnSettings.all().stream().map(s -> s.id), b);
    /**
     * Names come from NetMeter's metered connections, not the server player list, so only
     * connections that have stats are suggested.
     */
    private static final SuggestionProvider<CommandSourceStack> PLAYERS =
            (c, b) -> SharedSuggestionProvider.suggest(NetMeter.all().stream().map(s -> s.name), b);
    /**
     * Offers the ids of extra pages registered through TnAdmin, the same keys that page() looks
     * up.
     */
    private static final SuggestionProvider<CommandSourceStack> PAGES =
            (c, b) -> SharedSuggestionProvider.suggest(TnAdmin.pages().keySet(), b);

    /**
     * The requires() on the root literal applies to every child node, so no subcommand needs its
     * own admin check. Arguments like sort and dir accept any word, and the page methods map
     * values they don't recognise to a default.
     */
    static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("tnnet").requires(TnAdmin::isAdmin)
                .executes(c -> overview(c.getSource()))
                .then(Commands.literal("players")
                        .executes(c -> players(c.getSource(), "out"))
                        .then(Commands.argument("sort", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(List.of("in", "out", "ping", "name"), b))
                                .executes(c -> players(c.getSource(), StringArgumentType.getString(c, "sort")))))
                .then(Commands.literal("player")
                        .then(Commands.argument("name", StringArgumentType.word()).suggests(PLAYERS)
                                .executes(c -> player(c.getSource(), StringArgumentType.getString(c, "name")))))
                .then(Commands.literal("channels")
                        .executes(c -> channels(c.getSource(), "out"))
                        .then(Commands.argument("dir", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(List.of("in", "out"), b))
                                .executes(c -> channels(c.getSource(), StringArgumentType.getString(c, "dir")))))
                .then(Commands.literal("settings")
                        .executes(c -> settings(c.getSource(), ""))
                        .then(Commands.argument("prefix", StringArgumentType.word())
                                .executes(c -> settings(c.getSource(), StringArgumentType.getString(c, "prefix")))))
                .then(Commands.literal("set")
                        .then(Commands.argument("id", StringArgumentType.string()).suggests(SETTING_IDS)
                                .then(Commands.argument("value", DoubleArgumentType.doubleArg())
                                        .executes(c -> set(c, StringArgumentType.getString(c, "id"),
                                                DoubleArgumentType.getDouble(c, "value"))))))
                .then(Commands.literal("toggle")
                        .then(Commands.argument("id", StringArgumentType.string()).suggests(SETTING_IDS)
                                .executes(c -> toggle(c, StringArgumentType.getString(c, "id")))))
                .then(Commands.literal("reload").executes(c -> {
                    // The settings are re-read first, so the confirmation only goes out after the
                    // reload call has returned.
                    TnSettings.reload();
                    // Passing true to sendSuccess also reports the reload to other operators, not
                    // just the sender.
                    c.getSource().sendSuccess(() -> Component.literal(
                            "[TN-Net] настройки перечитаны из config/tnnet/settings.properties"), true);
                    return 1;
                }))
                .then(Commands.literal("flood").executes(c -> flood(c.getSource())))
                .then(Commands.literal("stats").executes(c -> stats(c.getSource())))
                .then(Commands.literal("page")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(PAGES)
                                .executes(c -> page(c.getSource(), StringArgumentType.getString(c, "id"))))));
    }

    // ---------- rendering ----------

    static MutableComponent btn(String text, String cmd, String hover) {
        // RUN_COMMAND executes the command as soon as it is clicked. An empty hover string still
        // attaches a hover event, just with blank text.
        return Component.literal("[" + text + "]").withStyle(Style.EMPTY.withColor(ChatFormatting.AQUA)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(hover))));
    }

    /**
     * SUGGEST_COMMAND only fills the chat input, so the admin can finish the command (for example
     * type a value) before sending it.
     */
    static MutableComponent suggestBtn(String text, String cmd, String hover) {
        return Component.literal("[" + text + "]").withStyle(Style.EMPTY.withColor(ChatFormatting.YELLOW)
                .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, cmd))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(hover))));
    }

    static MutableComponent header(String title) {
        return Component.literal("==== TN-Net: " + title + " ====").withStyle(ChatFormatting.GOLD);
    }

    /**
     * Footer shown on every page, so any page can be reached from any other in one click.
     */
    static MutableComponent nav() {
        return Component.empty()
                .append(btn("Обзор", "/tnnet", "TPS, трафик")).append(" ")
                .append(btn("Игроки", "/tnnet players", "пинг и трафик по игрокам")).append(" ")
                .append(btn("Каналы", "/tnnet channels", "трафик по каналам")).append(" ")
                .append(btn("Настройки", "/tnnet settings", "все флаги и параметры")).append(" ")
                .append(btn("Флуд", "/tnnet flood", "журнал анти-флуда")).append(" ")
                .append(btn("Счётчики", "/tnnet stats", "счётчики модулей"));
    }

    /**
     * Formats a byte rate with Locale.ROOT, so the decimal separator is always a dot. Values below
     * 1 MiB show in KB, so 1536 gives "1.5 КБ" and 2097152 gives "2.0 МБ".
     */
    static String kb(double bytes) {
        if (bytes >= 1048576) return String.format(Locale.ROOT, "%.1f МБ", bytes / 1024 / 1024);
        return String.format(Locale.ROOT, "%.1f КБ", bytes / 1024);
    }

    /**
     * Formats a long lifetime counter and divides by 1024.0 to avoid integer truncation. For
     * example, 3221225472 gives "3.00 ГБ" and 5242880 gives "5.0 МБ".
     */
    static String total(long bytes) {
        if (bytes >= 1024L * 1024 * 1024) return String.format(Locale.ROOT, "%.2f ГБ", bytes / 1024.0 / 1024 / 1024);
        if (bytes >= 1024L * 1024) return String.format(Locale.ROOT, "%.1f МБ", bytes / 1024.0 / 1024);
        return String.format(Locale.ROOT, "%.1f КБ", bytes / 1024.0);
    }

    static ChatFormatting tpsColor(double tps) {
        // 19 and up is green, 15 up to 19 is yellow, below 15 is red. So 17.3 shows yellow.
        return tps >= 19 ? ChatFormatting.GREEN : tps >= 15 ? ChatFormatting.YELLOW : ChatFormatting.RED;
    }

    static ChatFormatting pingColor(int ms) {
        // A negative ping means unknown and shows gray; players() prints "?" for the same case.
        if (ms < 0) return ChatFormatting.GRAY;
        return ms < 120 ? ChatFormatting.GREEN : ms < 300 ? ChatFormatting.YELLOW : ChatFormatting.RED;
    }

    // ---------- pages ----------

    static int overview(CommandSourceStack src) {
        MinecraftServer server = src.getServer();
        // The server average is in nanoseconds; dividing by 1e6 gives milliseconds per tick.
        double mspt = server.getAverageTickTimeNanos() / 1_000_000.0;
        // 1000/mspt is the rate ticks could run at back to back, capped at the configured tick
        // rate. The max() guards against division by zero. With a rate of 20, mspt 40 gives
        // min(20, 25) = 20, and mspt 80 gives 12.5.
        double tps = Math.min(server.tickRateManager().tickrate(), 1000 / Math.max(mspt, 0.001));
        src.sendSystemMessage(header("обзор"));
        src.sendSystemMessage(Component.literal(String.format(Locale.ROOT,
                "TPS %.1f   MSPT %.1f мс", tps, mspt)).withStyle(tpsColor(tps)));
        for (ServerLevel lvl : server.getAllLevels()) {
            ResourceKey<Level> k = lvl.dimension();
            // Per-dimension sample array; a dimension with no array is skipped rather than shown
            // as zero.
            long[] times = server.getTickTime(k);
            if (times == null) continue;
            double avg = 0;
            for (long t : times) avg += t;
            // The samples are summed in nanoseconds, then divided by the count and by 1e6 to give
            // the average in milliseconds.
            avg = avg / times.length / 1_000_000.0;
            src.sendSystemMessage(Component.literal(
                    String.format(Locale.ROOT, "  %s: %.1f мс", k.location(), avg)).withStyle(ChatFormatting.GRAY));
        }
        // Totals are sums of the current per-second rates of every connection, not lifetime byte
        // counts.
        double in = 0, out = 0;
        int throttled = 0;
        for (ConnStats s : NetMeter.all()) {
            in += s.inBRate; out += s.outBRate;
            if (s.isThrottled()) throttled++;
        }
        // The player count comes from the server and the connection count from NetMeter, so the
        // two numbers can differ.
        src.sendSystemMessage(Component.literal(
                String.format(Locale.ROOT, "Игроков: %d   соединений: %d   вход %s/с   выход %s/с (без сжатия)",
                        server.getPlayerCount(), NetMeter.all().size(), kb(in), kb(out))));
        src.sendSystemMessage(Component.literal("Анти-флуд: " + (Budget.ENABLED.on() ? "ВКЛ" : "ВЫКЛ")
                + ", сейчас ограничено: " + throttled + ", событий в журнале: " + Budget.events().size()));
        MutableComponent mods = Component.literal("Модули: ");
        // The trailing dot in the prefix limits the settings page to ids starting with "<module
        // id>.", so another module whose id merely begins with the same letters is not mixed in.
        for (TnModule m : TnNet.MODULES)
            mods.append(btn(m.titleRu(), "/tnnet settings " + m.id() + ".", "настройки " + m.id() + ".*")).append(" ");
        src.sendSystemMessage(mods);
        // The pages row only appears when at least one page is registered.
        if (!TnAdmin.pages().isEmpty()) {
            MutableComponent pages = Component.literal("Страницы: ");
            for (TnAdmin.Page p : TnAdmin.pages().values())
                pages.append(btn(p.titleRu(), "/tnnet page " + p.id(), p.id())).append(" ");
            src.sendSystemMessage(pages);
        }
        src.sendSystemMessage(nav());
        return 1;
    }

    static int players(CommandSourceStack src, String sort) {
        // Sorts a copy so the order of NetMeter's own collection is left alone.
        List<ConnStats> l = new ArrayList<>(NetMeter.all());
        Comparator<ConnStats> cmp;
        // Any unrecognised sort word falls to the outgoing-rate order, while the header still
        // shows the word as typed.
        cmp = switch (sort) {
            case "in" -> Comparator.<ConnStats>comparingDouble(s -> s.inBRate).reversed();
            // Highest ping first; unknown pings (-1) end up last.
            case "ping" -> Comparator.<ConnStats>comparingInt(s -> s.rttMs).reversed();
            // Only the name order is ascending, and it ignores case.
            case "name" -> Comparator.comparing(s -> s.name.toLowerCase(Locale.ROOT));
            default -> Comparator.<ConnStats>comparingDouble(s -> s.outBRate).reversed();
        };
        l.sort(cmp);
        src.sendSystemMessage(header("игроки (" + l.size() + "), сортировка: " + sort));
        src.sendSystemMessage(Component.empty()
                .append(btn("по выходу", "/tnnet players out", "")).append(" ")
                .append(btn("по входу", "/tnnet players in", "")).append(" ")
                .append(btn("по пингу", "/tnnet players ping", "")).append(" ")
                .append(btn("по имени", "/tnnet players name", "")));
        int n = 0;
        for (ConnStats s : l) {
            // n is incremented before the check, so exactly 60 rows print. With 75 connections,
            // the 61st iteration prints "... и ещё 15" and stops.
            if (++n > 60) { src.sendSystemMessage(Component.literal("... и ещё " + (l.size() - 60))); break; }
            MutableComponent line = Component.empty()
                    .append(btn(s.name, "/tnnet player " + s.name, "по каналам"))
                    .append(Component.literal(" пинг " + (s.rttMs < 0 ? "?" : s.rttMs + " мс"))
                            .withStyle(pingColor(s.rttMs)))
                    .append(Component.literal(String.format(Locale.ROOT,
                            "  вход %.0f пак/с %s/с  выход %.0f пак/с %s/с",
                            s.inPkRate, kb(s.inBRate), s.outPkRate, kb(s.outBRate))));
            // The red marker is appended only while the connection is currently throttled.
            if (s.isThrottled()) line.append(Component.literal("  ОГРАНИЧЕН").withStyle(ChatFormatting.RED));
            src.sendSystemMessage(line);
        }
        src.sendSystemMessage(nav());
        return 1;
    }

    static int player(CommandSourceStack src, String name) {
        ConnStats s = null;
        // Matching ignores case and the loop doesn't stop early, so if two connections share a
        // name the last one in iteration order is shown.
        for (ConnStats c : NetMeter.all()) if (c.name.equalsIgnoreCase(name)) s = c;
        if (s == null) {
            // Returning 0 tells Brigadier the command did not succeed.
            src.sendFailure(Component.literal("Нет соединения с именем " + name));
            return 0;
        }
        src.sendSystemMessage(header(s.name));
        src.sendSystemMessage(Component.literal(String.format(Locale.ROOT,
                "Пинг %s   вход %.0f пак/с %s/с (всего %s)   выход %.0f пак/с %s/с (всего %s)   взаим. %.0f/с",
                s.rttMs < 0 ? "?" : s.rttMs + " мс",
                s.inPkRate, kb(s.inBRate), total(s.inB.get()),
                s.outPkRate, kb(s.outBRate), total(s.outB.get()), s.interRate)));
        // Totals are stored in milliseconds and shown in seconds. The last value is the ping-based
        // allowance factor that Budget computes for this connection.
        src.sendSystemMessage(Component.literal(String.format(Locale.ROOT,
                "Анти-флуд: ограничений %d (всего %.1f с), подряд %d с, битых пакетов за минуту %d, допуск за пинг x%.2f",
                s.throttleEvents, s.throttledTotalMs / 1000.0, s.overSeconds, s.violations, Budget.tolerance(s))));
        List<ChanCounter> l = new ArrayList<>(s.chans.values());
        // Busiest channel first by combined current in+out rate. Ties, such as several idle
        // channels at 0, fall back to lifetime bytes, so idle channels still list by history.
        l.sort(Comparator.<ChanCounter>comparingDouble(c -> c.outBRate + c.inBRate).reversed()
                .thenComparing(Comparator.<ChanCounter>comparingLong(c -> c.outB.get() + c.inB.get()).reversed()));
        src.sendSystemMessage(Component.literal("Каналы (топ 25): вход пак/с, КБ/с | выход пак/с, КБ/с | всего")
                .withStyle(ChatFormatting.GRAY));
        int n = 0;
        for (ChanCounter c : l) {
            // Shows at most the first 25 channels after sorting; the rest are dropped without a
            // notice.
            if (++n > 25) break;
            src.sendSystemMessage(chanLine(c));
        }
        src.sendSystemMessage(nav());
        return 1;
    }

    /**
     * One row per channel: name, incoming packets/s and rate, outgoing packets/s and rate, then
     * lifetime in/out totals. Shared by the per-player and global views.
     */
    static Component chanLine(ChanCounter c) {
        return Component.literal(String.format(Locale.ROOT, "%s  %.1f %s | %.1f %s | %s/%s",
                c.channel, c.inPkRate, kb(c.inBRate), c.outPkRate, kb(c.outBRate), total(c.inB.get()), total(c.outB.get())));
    }

    static int channels(CommandSourceStack src, String dir) {
        // Only the exact word "in" selects incoming; anything else, including a typo, shows
        // outgoing.
        boolean in = "in".equals(dir);
        List<ChanCounter> l = new ArrayList<>(NetMeter.global().values());
        // Sorts by the selected direction's current rate, then by that direction's lifetime bytes
        // for ties.
        l.sort(Comparator.<ChanCounter>comparingDouble(c -> in ? c.inBRate : c.outBRate).reversed()
                .thenComparing(Comparator.<ChanCounter>comparingLong(c -> in ? c.inB.get() : c.outB.get()).reversed()));
        src.sendSystemMessage(header("каналы, " + (in ? "вход" : "выход") + " (все игроки)"));
        src.sendSystemMessage(Component.empty()
                .append(btn("выход", "/tnnet channels out", "")).append(" ")
                .append(btn("вход", "/tnnet channels in", "")));
        src.sendSystemMessage(Component.literal("канал  вход пак/с, КБ/с | выход пак/с, КБ/с | всего вход/выход")
                .withStyle(ChatFormatting.GRAY));
        int n = 0;
        for (ChanCounter c : l) {
            // The global list is capped at 30 rows, with no overflow line.
            if (++n > 30) break;
            src.sendSystemMessage(chanLine(c));
        }
        src.sendSystemMessage(nav());
        return 1;
    }

    static int settings(CommandSourceStack src, String prefix) {
        src.sendSystemMessage(header("настройки" + (prefix.isEmpty() ? "" : " " + prefix + "*")));
        int n = 0;
        for (TnSetting s : TnSettings.all()) {
            // An empty prefix matches every id, because every string starts with "".
            if (!s.id.startsWith(prefix)) continue;
            n++;
            MutableComponent line = Component.literal(s.titleRu + " ").withStyle(ChatFormatting.WHITE);
            // Flags get one button, whose label names the opposite of the current state.
            if (s.isFlag) {
                line.append(Component.literal(s.format()).withStyle(s.on() ? ChatFormatting.GREEN : ChatFormatting.RED))
                        .append(" ")
                        .append(btn(s.on() ? "выключить" : "включить", "/tnnet toggle " + s.id, s.id));
            } else {
                // The +/- buttons bake in a target computed when the page is drawn. With value 5
                // and step 0.5 they run "set … 4.5" and "set … 5.5". Clicking the same old button
                // again re-sends that value instead of stepping further, so redraw the page to
                // step again.
                line.append(Component.literal(s.format()).withStyle(ChatFormatting.GREEN)).append(" ")
                        .append(btn("-", "/tnnet set " + s.id + " " + (s.get() - s.step), "-" + s.step)).append(" ")
                        .append(btn("+", "/tnnet set " + s.id + " " + (s.get() + s.step), "+" + s.step)).append(" ")
                        .append(suggestBtn("ввести", "/tnnet set " + s.id + " ", s.id
                                + " [" + s.min + ".." + s.max + "], по умолч. " + s.def));
            }
            // The raw id is shown in dark gray so it can be copied into set/toggle.
            line.append(Component.literal("  " + s.id).withStyle(ChatFormatting.DARK_GRAY));
            src.sendSystemMessage(line);
        }
        // n counts the rows shown, so a prefix that matches nothing gets a notice instead of an
        // empty page.
        if (n == 0) src.sendSystemMessage(Component.literal("Нет настроек с префиксом " + prefix));
        src.sendSystemMessage(nav());
        return 1;
    }

    static int set(CommandContext<CommandSourceStack> c, String id, double v) {
        // The setting is looked up before writing, so an unknown id fails without calling
        // TnSettings.set.
        TnSetting s = TnSettings.find(id);
        if (s == null) {
            c.getSource().sendFailure(Component.literal("Нет настройки " + id));
            return 0;
        }
        TnSettings.set(id, v);
        // format() is read after the set, so the message shows whatever value TnSettings now
        // holds.
        c.getSource().sendSuccess(() -> Component.literal(
                "[TN-Net] " + s.titleRu + " = " + s.format() + " (" + id + ")"), true);
        // Keeps the id up to and including its first dot, so "flood.rate" gives "flood.", and an
        // id without a dot gives "", which lists all settings.
        String prefix = id.contains(".") ? id.substring(0, id.indexOf('.') + 1) : "";
        c.getSource().sendSystemMessage(btn("к настройкам " + prefix, "/tnnet settings " + prefix, ""));
        return 1;
    }

    static int toggle(CommandContext<CommandSourceStack> c, String id) {
        TnSetting s = TnSettings.find(id);
        if (s == null) {
            c.getSource().sendFailure(Component.literal("Нет настройки " + id));
            return 0;
        }
        // A toggle writes 0 or 1 through set(), so it gets the same confirmation and back button
        // as a numeric change.
        return set(c, id, s.on() ? 0 : 1);
    }

    static int flood(CommandSourceStack src) {
        List<Budget.Event> ev = Budget.events();
        src.sendSystemMessage(header("анти-флуд, последние события (" + ev.size() + ")"));
        // A new formatter on each call, because SimpleDateFormat holds mutable state. It formats
        // in the JVM default time zone.
        SimpleDateFormat f = new SimpleDateFormat("dd.MM HH:mm:ss");
        // Shows only the last 30 events, oldest first. With 100 events it prints indices 70 to 99,
        // while the header still reports 100.
        int from = Math.max(0, ev.size() - 30);
        for (int i = from; i < ev.size(); i++) {
            Budget.Event e = ev.get(i);
            // Kicks are red and violations light purple; any other kind is gold.
            ChatFormatting col = "kick".equals(e.kind()) ? ChatFormatting.RED
                    : "violation".equals(e.kind()) ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GOLD;
            src.sendSystemMessage(Component.literal(f.format(new Date(e.timeMs())) + " "
                    + e.kind() + " " + e.name() + ": " + e.details()).withStyle(col));
        }
        src.sendSystemMessage(Component.literal("Полный журнал: logs/tnnet-flood.log").withStyle(ChatFormatting.GRAY));
        src.sendSystemMessage(Component.empty()
                .append(btn("настройки анти-флуда", "/tnnet settings flood.", "")).append(" ").append(nav()));
        return 1;
    }

    static int stats(CommandSourceStack src) {
        src.sendSystemMessage(header("счётчики модулей"));
        // A placeholder line replaces an empty list; the loop below then prints nothing.
        if (TnMetrics.counters().isEmpty()) src.sendSystemMessage(Component.literal("(пока пусто)"));
        for (Map.Entry<String, AtomicLong> e : TnMetrics.counters().entrySet())
            src.sendSystemMessage(Component.literal(e.getKey() + " = " + e.getValue().get()));
        src.sendSystemMessage(nav());
        return 1;
    }

    static int page(CommandSourceStack src, String id) {
        TnAdmin.Page p = TnAdmin.pages().get(id);
        if (p == null) {
            src.sendFailure(Component.literal("Нет страницы " + id));
            return 0;
        }
        src.sendSystemMessage(header(p.titleRu()));
        try {
            // The page's line function gets the server. Lines print as they are iterated, so a
            // failure part way can leave some lines already sent.
            for (Component c : p.lines().apply(src.getServer())) src.sendSystemMessage(c);
        } catch (Throwable t) {
            src.sendFailure(Component.literal("Ошибка страницы " + id + ": " + t));
        }
        src.sendSystemMessage(nav());
        return 1;
    }
}
