package dev.sydatec;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * The RTX SMP sidebar: lines + placeholders from config, refreshed once a
 * second. Uses the fixed-line-team approach: 15 lines max, each line is a
 * colour-code "entry" with a scoreboard team holding its prefix, so values
 * update in place.
 */
public final class ScoreboardManager {

    private static final int MAX_LINES = 15;                 // a sidebar objective fits 15 entries
    private static final String OBJECTIVE = "sydatec";

    private final SydaTec plugin;
    private final Map<UUID, Scoreboard> boards = new HashMap<>();
    private BukkitTask task;

    public ScoreboardManager(SydaTec plugin) { this.plugin = plugin; }

    private boolean sidebarEnabled() { return plugin.getConfig().getBoolean("scoreboard.enabled", true); }

    private boolean tagsEnabled() { return plugin.getConfig().getBoolean("nametags.enabled", true); }

    private List<String> lines() {
        List<String> lines = plugin.getConfig().getStringList("scoreboard.lines");
        // Extra configured lines are ignored.
        return lines.size() > MAX_LINES ? lines.subList(0, MAX_LINES) : lines;
    }

    public void start() {
        // With both features off, no boards are created and no timer runs.
        if (!sidebarEnabled() && !tagsEnabled()) return;
        for (Player player : Bukkit.getOnlinePlayers()) create(player);
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::updateAll, 20L, 20L);
    }

    public void stop() {
        if (task != null) { task.cancel(); task = null; }
        for (Player player : Bukkit.getOnlinePlayers()) remove(player);
    }

    /**
     * Config is read again in start(), so toggles and line counts take effect here.
     */
    public void reload() { stop(); start(); }

    public void create(Player player) {
        if (!sidebarEnabled() && !tagsEnabled()) return;
        Scoreboard board = Bukkit.getScoreboardManager().getNewScoreboard();
        if (sidebarEnabled() && plugin.settings().getSetting(player.getUniqueId(), SettingsGui.Setting.SCOREBOARD)) {
            Objective objective = board.registerNewObjective(OBJECTIVE, Criteria.DUMMY,
                    SydaTec.mm(plugin.getConfig().getString("scoreboard.title", "<green>RTX SMP")));
            objective.setDisplaySlot(DisplaySlot.SIDEBAR);
            // Hide the per-line score numbers.
            objective.numberFormat(NumberFormat.blank());

            List<String> lines = lines();
            for (int i = 0; i < lines.size(); i++) {
                // i runs 0..14, giving the distinct hex codes 0 to e. No player name contains §,
                // so line entries never collide with tag entries.
                String entry = "§" + Integer.toHexString(i) + "§r"; // unique invisible entry per line
                // Line teams must not start with "r"; that prefix marks rank-tag teams elsewhere
                // in this class.
                Team team = board.registerNewTeam("line" + i);
                team.addEntry(entry);
                // Example: 3 lines get scores 3, 2, 1, and a higher score sits higher.
                objective.getScore(entry).setScore(lines.size() - i); // first line at top
            }
        }
        boards.put(player.getUniqueId(), board);
        player.setScoreboard(board);
        render(player);
        // Syncs every board, so existing players also see the newcomer's tag.
        refreshTags(); // new board needs the full rank-tag teams
    }

    public void remove(Player player) {
        // Removing this board first keeps the loop below to other players' boards.
        if (boards.remove(player.getUniqueId()) != null) {
            player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        }
        // Drop us from every other board's rank-tag teams so they don't keep
        // a ghost entry for the offline player.
        String name = player.getName();
        for (Scoreboard other : boards.values()) {
            Team current = other.getEntryTeam(name);
            // Only rank-tag teams are touched, never the sidebar line teams.
            if (current != null && current.getName().startsWith("r")) current.removeEntry(name);
        }
    }

    private void updateAll() {
        for (Player player : Bukkit.getOnlinePlayers()) render(player);
        // Runs across all boards every second, so cost grows with boards times players.
        refreshTags(); // rides this 1s tick
    }

    /**
     * Mirror each online player's rank as a team entry (prefix + colour)
     * across every SydaTec board, since Bukkit teams are per-scoreboard.
     * Team names come from {@link RankManager#teamId}.
     */
    public void refreshTags() {
        if (!tagsEnabled()) return;
        for (Scoreboard board : boards.values()) syncTags(board);
    }

    /** Make one board's rank-tag teams match the live rank map. */
    private void syncTags(Scoreboard board) {
        for (Player target : Bukkit.getOnlinePlayers()) {
            RankManager.Rank rank = plugin.ranks().rankOf(target.getUniqueId());
            String teamId = RankManager.teamId(rank);
            Team team = board.getTeam(teamId);
            // An existing team is reused, but prefix and colour are reset each pass so ranks.yml
            // reloads show up.
            if (team == null) team = board.registerNewTeam(teamId);
            team.prefix(SydaTec.mm(rank.prefix()));
            team.color(RankManager.teamColor(rank));

            String entry = target.getName();
            Team current = board.getEntryTeam(entry);
            // The "r" check leaves teams from other sources alone.
            if (current != null && !current.getName().equals(teamId) && current.getName().startsWith("r")) {
                current.removeEntry(entry); // moved to a different rank tier
            }
            if (!team.hasEntry(entry)) team.addEntry(entry);
        }
    }

    private void render(Player player) {
        if (!sidebarEnabled()) return;
        Scoreboard board = boards.get(player.getUniqueId());
        if (board == null) return;
        List<String> lines = lines();
        for (int i = 0; i < lines.size(); i++) {
            Team team = board.getTeam("line" + i);
            // A board built before the line list grew lacks the newer line teams until the next
            // create.
            if (team == null) continue;
            team.prefix(SydaTec.mm(fill(lines.get(i), player)));
        }
    }

    private String fill(String line, Player player) {
        // This statistic counts ticks. Example: 72_000 ticks is 60 minutes, shown as "1h 0m".
        long playTicks = player.getStatistic(Statistic.PLAY_ONE_MINUTE);
        long minutes = playTicks / 20 / 60;
        String playtime = (minutes / 60) + "h " + (minutes % 60) + "m";
        RankManager.Rank rank = plugin.ranks().rankOf(player.getUniqueId());
        EconomyManager eco = plugin.economy();
        return line
                .replace("{player}", player.getName())
                .replace("{rank}", rank.display() + "<reset>")
                .replace("{money}", eco.format(eco.get(player.getUniqueId())))
                .replace("{playtime}", plugin.settings().getSetting(player.getUniqueId(),
                        SettingsGui.Setting.SHOW_PLAYTIME) ? playtime : "-")
                .replace("{kills}", String.valueOf(player.getStatistic(Statistic.PLAYER_KILLS)))
                .replace("{deaths}", String.valueOf(player.getStatistic(Statistic.DEATHS)))
                .replace("{ping}", String.valueOf(player.getPing()))
                .replace("{online}", String.valueOf(Bukkit.getOnlinePlayers().size()))
                .replace("{shards}", String.format("%,d", plugin.shards().get(player.getUniqueId(), "rtx")))
                .replace("{server}", plugin.network().currentDisplayRaw());
    }
}
