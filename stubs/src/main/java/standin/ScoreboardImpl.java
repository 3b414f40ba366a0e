// Stand-in server: a scoreboard with objectives, scores and teams.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public final class ScoreboardImpl implements Scoreboard {
    private final Map<String, Obj> objectives = new LinkedHashMap<>();
    private final Map<String, TeamImpl> teams = new LinkedHashMap<>();

    @Override
    public Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        // The criteria argument is dropped here, and the objective keeps only its name and display
        // name; a Bukkit objective keeps the criteria it was registered with.
        Obj o = new Obj(name, displayName);
        objectives.put(name, o);
        return o;
    }

    @Override public Objective getObjective(String name) { return objectives.get(name); }

    @Override
    public Objective getObjective(DisplaySlot slot) {
        for (Obj o : objectives.values()) if (o.slot == slot) return o;
        return null;
    }

    @Override
    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        TeamImpl t = new TeamImpl(name);
        teams.put(name, t);
        return t;
    }

    @Override public Team getTeam(String name) { return teams.get(name); }

    @Override
    public Team getEntryTeam(String entry) {
        for (TeamImpl t : teams.values()) if (t.entries.contains(entry)) return t;
        return null;
    }

    /** The sidebar as text: the title, then each line (team prefix + entry + score unless blank), highest score first. */
    List<String> sidebar() {
        Obj o = (Obj) getObjective(DisplaySlot.SIDEBAR);
        if (o == null) return List.of();
        List<String> lines = new ArrayList<>();
        lines.add(Sender.plain(o.displayName));
        List<ScoreImpl> scores = new ArrayList<>(o.scores.values());
        scores.removeIf(s -> s.value == null);
        scores.sort(Comparator.comparing((ScoreImpl s) -> -s.value).thenComparing(s -> s.entry));
        for (ScoreImpl s : scores) {
            TeamImpl t = (TeamImpl) getEntryTeam(s.entry);
            String text = (t == null ? "" : Sender.plain(t.prefix)) + s.entry.replaceAll("§.", "");
            lines.add(o.format == NumberFormat.blank() ? text : text + " " + s.value);
        }
        return lines;
    }

    private final class Obj implements Objective {
        private final String name;
        private final Component displayName;
        private DisplaySlot slot;
        private NumberFormat format;
        private final Map<String, ScoreImpl> scores = new LinkedHashMap<>();

        Obj(String name, Component displayName) { this.name = name; this.displayName = displayName; }

        @Override public String getName() { return name; }
        @Override public Component displayName() { return displayName; }
        @Override public DisplaySlot getDisplaySlot() { return slot; }

        @Override
        public void setDisplaySlot(DisplaySlot slot) {
            for (Obj o : objectives.values()) if (o.slot == slot && slot != null) o.slot = null;
            this.slot = slot;
        }

        @Override public NumberFormat numberFormat() { return format; }
        @Override public void numberFormat(NumberFormat format) { this.format = format; }
        @Override public Score getScore(String entry) { return scores.computeIfAbsent(entry, ScoreImpl::new); }
    }

    private static final class ScoreImpl implements Score {
        private final String entry;
        private Integer value;

        ScoreImpl(String entry) { this.entry = entry; }

        @Override public String getEntry() { return entry; }
        @Override public int getScore() { return value == null ? 0 : value; }
        @Override public void setScore(int score) { value = score; }
    }

    private final class TeamImpl implements Team {
        private final String name;
        private final Set<String> entries = new LinkedHashSet<>();
        private Component prefix = Component.empty();
        private NamedTextColor color;

        TeamImpl(String name) { this.name = name; }

        @Override public String getName() { return name; }

        /** An entry is in one team at most: it leaves its old team. */
        @Override
        public void addEntry(String entry) {
            for (TeamImpl t : teams.values()) t.entries.remove(entry);
            entries.add(entry);
        }

        @Override public boolean removeEntry(String entry) { return entries.remove(entry); }
        @Override public boolean hasEntry(String entry) { return entries.contains(entry); }
        @Override public Set<String> getEntries() { return Set.copyOf(entries); }
        @Override public Component prefix() { return prefix; }
        @Override public void prefix(Component prefix) { this.prefix = prefix; }
        @Override public NamedTextColor color() { return color; }
        @Override public void color(NamedTextColor color) { this.color = color; }
    }
}
