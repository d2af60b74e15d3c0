/*
 * Starts the plug-in inside a proxy process for each test, types join, chat and console lines into
 * it, and checks the text printed to the console and to each player. Version checks reach one
 * UpdateServer, shared by the whole class, through Java's HTTP proxy settings, so the plug-in's
 * own fixed address is answered on this machine. Each test gets a fresh temporary folder, and
 * tests that change the server's answer restore it in finally. Beyond reports and goto, the tests
 * cover the files written on enable and an Updater setting of false.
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

/** The plug-in's jar, loaded and driven by the stand-in proxy; its update requests go through a web proxy setting to a server on this machine. */
class BungeeReportIT {

    static final String P = "§7[§4BungeeReport§7] §r";
    /**
     * The notice and info prefixes here name pluginhub, the host of the update address.
     */
    static final String NOTICE = "§7[§bpluginhub§7.§bexample§7] §r§cEs gibt eine neue Version!";
    static final String INFO = "§7[§bpluginhub§7.§bexample§7] §7";
    static final String STAFF = "join Mod lobby BungeeReport.report.see BungeeReport.goto";
    static UpdateServer updates;

    @TempDir
    Path folder;

    @BeforeAll
    static void serve() throws IOException {
        updates = new UpdateServer("1.5");
    }

    @AfterAll
    static void stopServing() {
        updates.close();
    }

    ProxyRun start() throws IOException, InterruptedException {
        // http.proxyHost and http.proxyPort are standard Java networking properties, so the
        // built-in HTTP client sends plain http requests to the local server, and each request
        // line carries the full URL.
        ProxyRun run = new ProxyRun(folder, "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + updates.port());
        run.await("[console] " + P + "§4BungeeReport §awurde erfolgreiche aktiviert!");
        return run;
    }

    @Test
    void enableWritesItsFilesThatARestartKeeps() throws Exception {
        ProxyRun run = start();
        Path config = folder.resolve("plugins/BungeeReport/config.yml");
        // The config header records plug-in version 1.5, equal to the server's first answer, and
        // config version 1.3.
        assertTrue(Files.readString(config).contains("#Plugin Version: 1.5\n#Config Version: 1.3\n"));
        // Enable creates the database file but writes nothing into it.
        assertEquals(0, Files.size(folder.resolve("plugins/BungeeReport/BungeeReport.db")));
        // The updater setting lives in its own folder named after the update host and defaults to
        // true.
        assertTrue(Files.readString(folder.resolve("plugins/pluginhub.example/BungeeReport.yml")).endsWith("\nUpdater: true"));
        run.close();
        assertTrue(run.lines().contains("[console] " + P + "§4BungeeReport §cwurde erfolgreiche deaktiviert!"));

        Files.writeString(config, Files.readString(config).replace("Dieser Spieler ist nicht online!", "Nicht da!"));
        try (ProxyRun again = start()) {
            again.type("join Alex lobby", "Alex /report Nobody spam");
            assertEquals("[Alex] " + P + "§cNicht da!", again.await("[Alex]"));
        }
    }

    @Test
    void reportTellsEveryoneWhoMaySeeIt() throws Exception {
        try (ProxyRun run = start()) {
            run.type("join Alex lobby", "join Steve survival", STAFF, "Alex /report steve hacking");
            assertEquals("[Alex] " + P + "§aDu hast §7Steve §aerfolgreich reportet!", run.await("[Alex]"));
            assertEquals("[Mod] " + P + "§cSpieler: §eSteve", run.await("[Mod] §"));
            assertEquals("[Mod] " + P + "§cGrund: §ehacking", run.await("[Mod]"));
            assertEquals("[Mod] " + P + "§cServer: §esurvival", run.await("[Mod]"));
            assertEquals("[Mod] " + P + "§cVon: §eAlex", run.await("[Mod]"));
            // Here the click command carries only the reported name.
            assertTrue(run.await("[Mod]").endsWith("§aKlicke hier um zu §7Steve §azu springen. {click: /goto Steve}"));
            run.type("Alex /br");
            run.await("[Alex] " + INFO + "§m");
            assertEquals(1, run.lines().stream().filter(line -> line.startsWith("[Alex]") && !line.startsWith("[Alex] " + INFO)).count());
            assertFalse(run.lines().stream().anyMatch(line -> line.startsWith("[Steve]")));
        }
    }

    @Test
    void reportRefusesTheConsoleAndWrongUse() throws Exception {
        try (ProxyRun run = start()) {
            run.type("join Alex lobby", "join Steve survival", "join Admin lobby BungeeReport.report.deny");
            // The console is refused before any argument is checked.
            run.type("report Steve afk");
            assertEquals("[console] Du musst ein Spieler sein um diesen Befehl nutzen zu können!", run.await("[console]"));
            run.type("Alex /report Steve", "Alex /report Ghost spam", "Alex /report alex spam", "Alex /report Admin spam");
            assertEquals("[Alex] " + P + "§eNutze: §c/report <Name> <Grund>", run.await("[Alex]"));
            assertEquals("[Alex] " + P + "§cDieser Spieler ist nicht online!", run.await("[Alex]"));
            assertEquals("[Alex] " + P + "§cDu darfst dich nicht selber reporten!", run.await("[Alex]"));
            assertEquals("[Alex] " + P + "§cDu darfst diesen Spieler nicht reporten!", run.await("[Alex]"));
        }
    }

    @Test
    void gotoMovesStaffToThePlayersServer() throws Exception {
        try (ProxyRun run = start()) {
            // The lower-cased "steve" still finds Steve, and the reply names him as he joined.
            run.type("join Steve survival", "join Mod lobby BungeeReport.goto", "Mod /goto steve");
            assertEquals("* Mod moves to server survival", run.await("* "));
            assertEquals("[Mod] " + P + "§aDu bist nun auf Server §6survival §abei §6Steve§a.", run.await("[Mod]"));
        }
    }

    @Test
    void gotoRefusesWrongUse() throws Exception {
        try (ProxyRun run = start()) {
            run.type("join Alex lobby", "join Steve survival", "join Mod lobby BungeeReport.goto");
            // Alex lacks the permission, a missing name gets the usage line, and neither a near
            // miss nor an unknown name is found.
            run.type("Alex /goto Steve", "Mod /goto", "Mod /goto Stevo", "Mod /goto Xy");
            assertEquals("[Alex] " + P + "§cDu hast dafür keine Rechte!", run.await("[Alex]"));
            assertEquals("[Mod] " + P + "§eNutze: §c/goto <Name>", run.await("[Mod]"));
            assertEquals("[Mod] " + P + "§cDer Spieler §7Stevo §cwurde nicht gefunden!", run.await("[Mod]"));
            assertEquals("[Mod] " + P + "§cDer Spieler §7Xy §cwurde nicht gefunden!", run.await("[Mod]"));
            // The next console line expected is the /br separator, so the console goto prints
            // nothing before it.
            run.type("goto Steve", "br");
            assertEquals("[console] " + INFO + "§m-------------------------", run.await("[console]"));
        }
    }

    @Test
    void brShowsTheVersionAndTheTimerStaysQuietWhileItIsCurrent() throws Exception {
        updates.answer = "1.5";
        try (ProxyRun run = start()) {
            int fetched = updates.requests.get();
            // Through the proxy setting, lastPath holds the whole URL the plug-in asked for.
            assertEquals("http://pluginhub.example/Plugins/BungeeReport/Version.txt", updates.lastPath);
            run.type(STAFF, "Mod /bungeereport");
            assertEquals("[Mod] " + INFO + "BungeeReport Version: 1.5", run.await("[Mod] " + INFO + "BungeeReport"));
            assertEquals("[Mod] " + INFO + "Plugin by PluginDev", run.await("[Mod]"));
            assertEquals("[Mod] " + INFO + "Status: §aOKAY", run.await("[Mod] " + INFO + "Status"));
            assertEquals("[Mod] " + INFO + "Version: §aAKTUELL", run.await("[Mod]"));

            // Waits with no time limit until the timer fetches again.
            while (updates.requests.get() == fetched) {
                Thread.sleep(100);
            }
            run.type("Mod /br");
            assertEquals("[Mod] " + INFO + "Version: §aAKTUELL", run.await("[Mod] " + INFO + "Version"));
            assertFalse(run.lines().stream().anyMatch(line -> line.endsWith(NOTICE)));
        }
    }

    @Test
    void aNewVersionIsAnnouncedEveryMinuteToStaffAndOnceToTheConsole() throws Exception {
        updates.answer = "9.9";
        try (ProxyRun run = start()) {
            // Goer holds only goto, Mod only report.see, Op only update.see and Alex nothing; each
            // of the first three gets the notice.
            run.type("join Alex lobby", "join Goer lobby BungeeReport.goto", "join Mod lobby BungeeReport.report.see", "join Op lobby update.see");
            run.await("[Goer] " + NOTICE);
            run.await("[Mod] " + NOTICE);
            run.await("[Op] " + NOTICE);
            run.await("[console] " + NOTICE);
            assertEquals("[console] §7[§bpluginhub§7.§bexample§7] §r§eNeue Version: §a9.9", run.await("[console] §7[§bpluginhub§7.§bexample§7] §r§eNeue"));
            run.type("br");
            assertEquals("[console] " + INFO + "Version: §cNEUE VERSION VERFÜGBAR §7(9.9)", run.await("[console] " + INFO + "Version"));
            // The console notice appears exactly once, and Alex gets no line at all.
            assertEquals(1, run.lines().stream().filter(line -> line.equals("[console] " + NOTICE)).count());
            assertFalse(run.lines().stream().anyMatch(line -> line.startsWith("[Alex]")));
        } finally {
            updates.answer = "1.5";
        }
    }

    @Test
    void anUpdaterSetToFalseSetsNoTimer() throws Exception {
        updates.answer = "9.9";
        Files.createDirectories(folder.resolve("plugins/pluginhub.example"));
        // Written before the start, so enable reads this setting and does not write the default
        // true.
        Files.writeString(folder.resolve("plugins/pluginhub.example/BungeeReport.yml"), "Updater: false");
        try (ProxyRun run = start()) {
            int fetched = updates.requests.get();
            run.type("join Op lobby update.see");
            // Waits 65 seconds, longer than the one-minute period in the previous test's name, so
            // a timer would have run by now.
            Thread.sleep(65_000);
            run.type("br");
            // /br still reports 9.9, which the enable check fetched before fetched was read.
            run.await("[console] " + INFO + "Version: §cNEUE VERSION VERFÜGBAR §7(9.9)");
            // An unchanged count shows that neither a timer nor /br fetched again.
            assertEquals(fetched, updates.requests.get());
            // Not even the console got a notice.
            assertFalse(run.lines().stream().anyMatch(line -> line.endsWith(NOTICE)));
        } finally {
            updates.answer = "1.5";
        }
    }
}
