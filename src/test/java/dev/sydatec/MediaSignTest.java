/*
 * Tests media-rank applications and the sign filter. Applications must pass playtime, platform,
 * link and follower checks, and staff then accept or deny them, with the result shown on the
 * player's next join. Signs with IPs, domains, formatting codes or blocked words are refused,
 * broken and reported as sus flags, and config switches turn those steps off. Each test checks the
 * log returned by ServerTest's run.
 */
package dev.sydatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class MediaSignTest extends ServerTest {

    static void has(String log, String... parts) {
        for (String p : parts) assertTrue(log.contains(p), () -> "missing '" + p + "' in:\n" + log);
    }

    static final String LINK = "https://www.youtube.com/@bob";

    @Test
    void applicationPassesGatesAndAcceptGrantsMediaRankNoticedOnJoin() {
        run("join Mod op", "join Bob");
        // PLAY_ONE_MINUTE counts ticks. 360000 ticks is 5 hours at 20 ticks a second, so 359999
        // shows as 4h and still fails the check.
        String log = run("Bob /media", "Bob /media apply youtube " + LINK + " 2000", "stat Bob PLAY_ONE_MINUTE 359999",
                "Bob /media apply youtube " + LINK + " 2000", "stat Bob PLAY_ONE_MINUTE 360000", "Bob /media apply nope " + LINK + " 2000",
                "Bob /media apply youtube " + LINK + " 999", "Bob /media apply youtube " + LINK + " lots",
                "Bob /media apply youtube http://youtube.com/@bob 2000", "Bob /media apply youtube https://notyoutube.com/@bob 2000",
                "Bob /media apply youtube https://youtube.com.evil.net/@bob 2000", "Bob /media apply youtube " + LINK + " 12,500",
                "Bob /media status", "Bob /media apply twitch https://twitch.tv/bob 600", "Bob /media list", "Mod /media list");
        // 999 is under the 1,000 minimum, while "12,500" with a comma is accepted. A second
        // application while one is pending is refused.
        has(log, "Playtime: 0h of 5h needed.", "Grants Media for 90 days: 5 homes, 15 AH slots", "You have not applied.",
                "You need 5h of playtime (you have 0h).", "You need 5h of playtime (you have 4h).", "Unknown requirement. See /media.",
                "You need at least 1,000 subscribers.", "Application sent. Staff will review it.",
                "[Mod] [SydaTec] Media: Bob - YouTube: 12,500 " + LINK, "Your application: waiting for staff review",
                "Your application is still being reviewed.", "[Bob] [SydaTec] You don't have permission to do that.",
                "Pending media applications:\n[Mod] [SydaTec] Media: Bob - YouTube: 12,500 " + LINK);
        // The http link, the lookalike domain and the youtube.com.evil.net host are each rejected.
        assertEquals(3, log.split("That link is not accepted.", -1).length - 1, log);
        // Bob is offline when he is accepted, so the notice has to reach him when he joins.
        log = run("quit Bob", "Mod /media accept Bob", "Mod /media accept Bob", "join Bob", "Bob /rank", "Bob /nv", "Bob /media status",
                "Bob /media apply youtube " + LINK + " 2000", "Mod /media list");
        has(log, "Accepted Bob; rank granted.", "That player has no pending application.",
                "[Bob] [SydaTec] Your media application was accepted for 90 days!", "Your rank: Media (expires: ",
                "Night vision on.", "Your application: accepted", "You already have this rank or higher.", "No pending applications.");
        server.stop();
        YamlConfiguration apps = data("media-applications.yml");
        String id = server.getOfflinePlayerIfCached("Bob").getUniqueId().toString();
        assertEquals("accepted", apps.getString("applications." + id + ".status"));
        assertEquals("Mod", apps.getString("applications." + id + ".reviewer"));
        assertEquals("media", data("player-ranks.yml").getString(id + ".rank"));
        // A 90-day grant leaves more than 89 days before it expires.
        assertTrue(data("player-ranks.yml").getLong(id + ".expires") - System.currentTimeMillis() > 89 * 86_400_000L);
    }

    @Test
    void denialGivesReasonOnceAndBlocksReapplyingUntilCooldown() {
        // 400000 ticks is over the 5-hour minimum, and Bob already holds VIP.
        run("join Mod op", "join Bob", "stat Bob PLAY_ONE_MINUTE 400000", "/rank set Bob vip", "Bob /media apply tiktok https://tiktok.com/@b 5000");
        String log = run("Mod /media deny Bob spam account", "Bob /media status", "Bob /media apply tiktok https://tiktok.com/@b 5000");
        has(log, "Denied Bob.", "[Bob] [SydaTec] Your media application was denied: spam account", "Your application: denied",
                "You can apply again in ");
        restart();
        // Bob was online when he was denied, so the denial is not told again after a restart.
        assertFalse(run("join Bob", "join Mod op").contains("denied"));
        plugin.getConfig().set("media.reapply-days", 0);
        run("Bob /media apply tiktok https://tiktok.com/@b 5000", "quit Bob", "Mod /media deny Bob");
        // The reason falls back to "No reason given". A denial leaves his VIP rank untouched.
        has(run("join Bob", "Bob /rank"), "Your media application was denied: No reason given", "Your rank: VIP");
        run("/rank set Bob mvp");
        // MVP ranks above Media, so applying is refused.
        has(run("Bob /media apply tiktok https://tiktok.com/@b 5000"), "You already have this rank or higher.");
    }

    @Test
    void signFilterRefusesBreaksAndFlagsAdvertsCodesAndBlockedWords() {
        run("join Mod op", "join Bob");
        String log = run("sign Bob 1 64 1 hello|shell stupidity|10.5 blocks", "sign Bob 1 64 2 hi|join 10.0.0.1:25565", "block world 1 64 2",
                "sign Bob 1 64 3 visit PLAY.EXAMPLE.NET", "sign Bob 1 64 4 &cRed", "sign Bob 1 64 5 you IDIOT", "sign Mod 1 64 6 mc.foo.com &l idiot");
        // "stupidity" inside a word and the decimal "10.5" pass the filter. The IP sign is broken
        // and drops an OAK_SIGN. The flag counts #1 and #4 are Bob's running total of flags. Mod's
        // sign passes the filter with a domain, a code and a blocked word on it.
        has(log, "sign at 1 64 1: hello | shell stupidity | 10.5 blocks", "Sign blocked: IP address.", "world 1 64 2: AIR",
                "(dropped OAK_SIGN x1 at world 1.5 64.5 2.5)", "flagged for Sign filter (SydaTec) IP address: \"join 10.0.0.1:25565\" #1",
                "Sign blocked: Domain/advertising.", "Sign blocked: Formatting code.", "Profanity: \"you IDIOT\" #4",
                "sign at 1 64 6: mc.foo.com &l idiot");
        // Four of Bob's signs are refused.
        assertEquals(4, log.split("sign edit cancelled", -1).length - 1, log);
        plugin.getConfig().set("sign-filter.break-on-block", false);
        plugin.getConfig().set("sign-filter.alert-staff", false);
        plugin.getConfig().set("sign-filter.block-ips", false);
        // With IP blocking, breaking and alerts turned off, the IP sign stays. The profanity sign
        // is still refused but is left in place, and Mod gets no alert.
        log = run("sign Bob 2 64 1 1.2.3.4", "sign Bob 2 64 2 idiot", "block world 2 64 2");
        has(log, "sign at 2 64 1: 1.2.3.4", "Sign blocked: Profanity.", "world 2 64 2: OAK_SIGN");
        assertFalse(log.contains("[Mod]"), log);
    }
}
