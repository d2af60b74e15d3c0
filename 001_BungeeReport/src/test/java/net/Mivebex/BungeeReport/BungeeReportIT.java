/*
 * Starts the plug-in inside a proxy process for each test, types join, quit, chat and console
 * lines into it, and checks the text printed to the console and to each player. One UpdateServer
 * is created before all tests and closed after them, and it answers every version check. Each test
 * gets a fresh temporary folder, so files written by one start carry over only to a later start in
 * the same test. A test that changes the server's answer sets it back in finally, because every
 * test in the class shares that server.
 */
package net.Mivebex.BungeeReport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ProxyRun;
import standin.ProxyRun.UpdateServer;

/** The plug-in's jar, loaded and driven by the stand-in proxy; its update address points at a server on this machine. */
class BungeeReportIT {

    /**
     * P is the prefix the plug-in puts before its own messages, and NOTICE and INFO begin the
     * update notice and the /br info lines. STAFF joins a player named Mod who holds both the see
     * and the goto permission.
     */
    static final String P = "§7[§4BungeeReport§7] §r";
    static final String NOTICE = "§7[§bExampleDev§7.§bexample§7] §r§cEs gibt eine neue Version!";
    static final String INFO = "§7[§bExampleDev§7.§bexample§7] §7";
    static final String STAFF = "join Mod lobby BungeeReport.report.see BungeeReport.goto";
    /**
     * Shared by all tests: answer is the version string it serves, and requests counts the
     * fetches, which the timer tests read to tell when a check has run.
     */
    static UpdateServer updates;

    @TempDir
    Path folder;

    @BeforeAll
    static void serve() throws IOException {
        updates = new UpdateServer("1.0");
    }

    @AfterAll
    static void stopServing() {
        updates.close();
    }

    ProxyRun start() throws IOException, InterruptedException {
        // The setting fills the plug-in's public static updaterURL field before enable, so the
        // version check asks this machine's server on its port.
        ProxyRun run = new ProxyRun(folder, "-Dplugin.BungeeReport.updaterURL=http://127.0.0.1:" + updates.port() + "/BungeeReport/Version.txt");
        // Waiting for the enable line makes sure onEnable has finished before a test types any
        // command.
        run.await("[console] " + P + "§4BungeeReport §awurde erfolgreiche aktiviert!");
        return run;
    }

    @Test
    void enableWritesTheConfigThatARestartKeeps() throws Exception {
        ProxyRun run = start();
        Path config = folder.resolve("plugins/BungeeReport/config.yml");
        // The default offline message in the file shows that the first enable wrote config.yml.
        assertTrue(Files.readString(config).contains("offline: '&cDieser Spieler ist nicht online!'"));
        // Closing first lets the second start read the edited file from disk.
        run.close();
        assertTrue(run.lines().contains("[console] " + P + "§4BungeeReport §cwurde erfolgreiche deaktiviert!"));

        // Only the message text changes, so the second start's answer proves that an existing
        // config is read and not overwritten with defaults; Nobody is not online, so Alex gets the
        // offline message.
        Files.writeString(config, Files.readString(config).replace("Dieser Spieler ist nicht online!", "Nicht da!"));
        try (ProxyRun again = start()) {
            again.type("join Alex lobby", "Alex /report Nobody spam");
            assertEquals("[Alex] " + P + "§cNicht da!", again.await("[Alex]"));
        }
    }

    @Test
    void reportTellsEveryoneWhoMaySeeIt() throws Exception {
        try (ProxyRun run = start()) {
            // Steve is reported as "steve", yet the replies name "Steve", so the player is found
            // without regard to case and shown by the name he joined with.
            run.type("join Alex lobby", "join Steve survival", STAFF, "Alex /report steve hacking");
            assertEquals("[Alex] " + P + "§aDu hast §7Steve §aerfolgreich reportet!", run.await("[Alex]"));
            assertEquals("[Mod] " + P + "§cSpieler: §eSteve", run.await("[Mod] §"));
            assertEquals("[Mod] " + P + "§cGrund: §ehacking", run.await("[Mod]"));
            assertEquals("[Mod] " + P + "§cServer: §esurvival", run.await("[Mod]"));
            assertEquals("[Mod] " + P + "§cVon: §eAlex", run.await("[Mod]"));
            // The last line is a chat component whose click runs /goto with the reported name and
            // then the reporter's name.
            assertTrue(run.await("[Mod]").endsWith("§aKlicke hier um zu §7Steve §azu springen. {click: /goto Steve Alex}"));
            run.type("Alex /br");
            // Waiting for the strike-through line of the /br output ensures Alex's lines are all
            // printed before they are counted.
            run.await("[Alex] " + INFO + "§m");
            // Alex holds neither permission, so his only line outside the info block is the
            // success reply, and the reported Steve is told nothing.
            assertEquals(1, run.lines().stream().filter(line -> line.startsWith("[Alex]") && !line.startsWith("[Alex] " + INFO)).count());
            assertFalse(run.lines().stream().anyMatch(line -> line.startsWith("[Steve]")));
        }
    }

    @Test
    void reportRefusesWrongUseAndTakesTheConsole() throws Exception {
        try (ProxyRun run = start()) {
            run.type("join Alex lobby", "join Steve survival", "join Admin lobby BungeeReport.report.deny", STAFF);
            // Four wrong uses in order: a missing reason, an offline name, his own name in another
            // case, and a player who holds BungeeReport.report.deny.
            run.type("Alex /report Steve", "Alex /report Ghost spam", "Alex /report alex spam", "Alex /report Admin spam");
            assertEquals("[Alex] " + P + "§eNutze: §c/report <Name> <Grund>", run.await("[Alex]"));
            assertEquals("[Alex] " + P + "§cDieser Spieler ist nicht online!", run.await("[Alex]"));
            assertEquals("[Alex] " + P + "§cDu darfst dich nicht selber reporten!", run.await("[Alex]"));
            assertEquals("[Alex] " + P + "§cDu darfst diesen Spieler nicht reporten!", run.await("[Alex]"));

            // With no player name before a slash, the line runs at the console, and the report is
            // then signed CONSOLE.
            run.type("report Steve afk");
            assertEquals("[console] " + P + "§aDu hast §7Steve §aerfolgreich reportet!", run.await("[console]"));
            assertEquals("[Mod] " + P + "§cVon: §eCONSOLE", run.await("[Mod] " + P + "§cVon"));
            assertTrue(run.await("[Mod]").endsWith("{click: /goto Steve CONSOLE}"));
        }
    }

    @Test
    void gotoTakesTheReportOnce() throws Exception {
        try (ProxyRun run = start()) {
            run.type("join Alex lobby", "join Steve survival", "join Mod lobby BungeeReport.goto", "Alex /report Steve hacking");
            // The same two arguments as the click command move Mod to Steve's server and tell Alex
            // that his report is being handled.
            run.type("Mod /goto Steve Alex");
            assertEquals("* Mod moves to server survival", run.await("* "));
            assertEquals("[Mod] " + P + "§aDu bist nun auf Server §6survival §abei §6Steve§a.", run.await("[Mod]"));
            assertEquals("[Alex] " + P + "§aDein Report wird jetzt bearbeitet.", run.await("[Alex] " + P + "§aDein"));
            // A second goto for that report is refused, so the first goto marks the report as
            // taken.
            run.type("Mod /goto Steve Alex");
            assertEquals("[Mod] " + P + "§aDieser Report wird bereits bearbeitet.", run.await("[Mod]"));
        }
    }

    @Test
    void gotoRefusesAndDropsTheReportOfAPlayerWhoLeft() throws Exception {
        try (ProxyRun run = start()) {
            run.type("join Alex lobby", "join Bob lobby", "join Mod lobby BungeeReport.goto BungeeReport.report.list");
            // Typed at the console, which the command refuses.
            run.type("goto Bob");
            assertEquals("[console] This command is only for players!", run.await("[console]"));
            run.type("Alex /goto Bob", "Mod /goto");
            assertEquals("[Alex] " + P + "§cDu hast dafür keine Rechte!", run.await("[Alex]"));
            assertEquals("[Mod] " + P + "§eNutze: §c/goto <Name>", run.await("[Mod]"));

            // Bob is reported and then quits. The goto finds no Bob, and the list that follows
            // shows none.
            run.type("Alex /report Bob spam", "quit Bob", "Mod /goto Bob", "Mod /reports");
            assertEquals("[Mod] " + P + "§cDer Spieler §7Bob §cwurde nicht gefunden!", run.await("[Mod]"));
            run.await("[Mod] §cEs sind folgende Reports offen:");
            assertEquals("[Mod] §cnone", run.await("[Mod]"));
        }
    }

    @Test
    void reportListShowsTheHeaderOnceAndEachNameOnce() throws Exception {
        try (ProxyRun run = start()) {
            run.type("join Alex lobby", "join Steve lobby", "join Bob lobby", "join Mod lobby BungeeReport.report.list");
            // Alex lacks BungeeReport.report.list. With nothing reported, Mod gets the header and
            // "none", both without the plug-in prefix.
            run.type("Alex /reports", "Mod /reports");
            assertEquals("[Alex] " + P + "§cDu hast dafür keine Rechte!", run.await("[Alex]"));
            assertEquals("[Mod] §cEs sind folgende Reports offen:", run.await("[Mod]"));
            assertEquals("[Mod] §cnone", run.await("[Mod]"));

            // Steve is reported twice in different cases, then Bob; /reportlist gives the same
            // list as /reports, and /br follows so that its output marks where the list ends.
            run.type("Alex /report Steve spam", "Alex /report STEVE spam", "Alex /report Bob spam", "Mod /reportlist", "Mod /br");
            assertEquals("[Mod] §cEs sind folgende Reports offen:", run.await("[Mod]"));
            assertEquals("[Mod] §esteve", run.await("[Mod]"));
            assertEquals("[Mod] §ebob", run.await("[Mod]"));
            // The Mod line after the two names already belongs to /br, so the list holds exactly
            // steve and bob, lower-cased and without the duplicate.
            assertTrue(run.await("[Mod]").startsWith("[Mod] " + INFO));
        }
    }

    @Test
    void brShowsTheVersionAndTheTimerStaysQuietWhileItIsCurrent() throws Exception {
        // Matches the version the jar reports, so the check finds it current.
        updates.answer = "1.0";
        try (ProxyRun run = start()) {
            // The count after startup; the loop below waits for the repeating check's next fetch.
            int fetched = updates.requests.get();
            run.type(STAFF, "Mod /bungeereport");
            assertEquals("[Mod] " + INFO + "BungeeReport Version: 1.0", run.await("[Mod] " + INFO + "BungeeReport"));
            assertEquals("[Mod] " + INFO + "Plugin by ExampleDev", run.await("[Mod]"));
            assertEquals("[Mod] " + INFO + "Status: §aOKAY", run.await("[Mod] " + INFO + "Status"));
            assertEquals("[Mod] " + INFO + "Version: §aAKTUELL", run.await("[Mod]"));

            // No time limit applies, so if the timer never fetched, the test would wait for good.
            while (updates.requests.get() == fetched) {
                Thread.sleep(100);
            }
            run.type("Mod /br");
            assertEquals("[Mod] " + INFO + "Version: §aAKTUELL", run.await("[Mod] " + INFO + "Version"));
            // No output line ends with the notice, so neither the enable check nor the timer
            // announced anything while the versions matched.
            assertFalse(run.lines().stream().anyMatch(line -> line.endsWith(NOTICE)));
        }
    }

    @Test
    void aNewVersionIsAnnouncedEveryMinuteToStaffAndOnceToTheConsole() throws Exception {
        // A version higher than the jar's, so each check finds an update.
        updates.answer = "9.9";
        try (ProxyRun run = start()) {
            // Goer holds only goto, Mod only report.see, Op only update.see and Alex nothing; each
            // of the first three gets the notice.
            run.type("join Alex lobby", "join Goer lobby BungeeReport.goto", STAFF.replace("BungeeReport.goto", ""), "join Op lobby update.see");
            run.await("[Goer] " + NOTICE);
            run.await("[Mod] " + NOTICE);
            run.await("[Op] " + NOTICE);
            run.await("[console] " + NOTICE);
            assertEquals("[console] §7[§bExampleDev§7.§bexample§7] §r§eNeue Version: §a9.9", run.await("[console]" + " §7[§bExampleDev§7.§bexample§7] §r§eNeue"));
            run.type("br");
            assertEquals("[console] " + INFO + "Version: §cNEUE VERSION VERFÜGBAR §7(9.9)", run.await("[console] " + INFO + "Version"));
            // The console shows the notice exactly once, and Alex, with no permission, gets no
            // line at all.
            assertEquals(1, run.lines().stream().filter(line -> line.equals("[console] " + NOTICE)).count());
            assertFalse(run.lines().stream().anyMatch(line -> line.startsWith("[Alex]")));
        } finally {
            // Restores the shared answer for the tests that run later.
            updates.answer = "1.0";
        }
    }
}
