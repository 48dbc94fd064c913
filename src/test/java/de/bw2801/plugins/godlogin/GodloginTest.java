/*
 * JUnit tests drive the GodLogin plug-in through org.bukkit.Server and check what it prints and
 * what it writes to config.yml and players.yml. Before each test, standard output is redirected
 * into a buffer and a new server is built on a fresh temporary folder, which enables the plug-in.
 * Tests then feed console lines through run, which clears the buffer first so each call returns
 * only the output of its own lines. They read the saved files back from disk with config and file.
 */
package de.bw2801.plugins.godlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GodloginTest {
    /**
     * Ends in a newline because every message reaches out through println; a player's copy carries
     * a "[to Name] " prefix ahead of it.
     */
    private static final String REFUSED = "[GodLogin] You don't have permissions to do this.\n";

    /**
     * JUnit makes a new empty folder for every test, so configs saved by one test never leak into
     * the next.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Reassigned by restartReadsEditedConfig, so later run calls go to the newly loaded server.
     */
    private Server server;

    @Before
    public void start() throws Exception {
        // Must come before the server is built, or the enable messages checked in
        // enableWritesDefaultsAndBroadcasts would go to the real console; autoflush keeps out
        // current after each println.
        System.setOut(new PrintStream(out, true));
        server = new Server(dir.getRoot());
    }

    /**
     * Lines go through the same parser as typed console input, so "wait 3" runs 60 ticks and "as
     * Bob gl" runs gl as Bob; any exception from a line fails the test.
     */
    private String run(String... lines) throws Exception {
        out.reset();
        for (String line : lines) {
            server.line(line);
        }
        return out.toString();
    }

    private File file(String name) {
        // The server puts the data folder at plugins/ plus the name from plugin.yml, so this path
        // only holds while that name is GodLogin.
        return new File(dir.getRoot(), "plugins/GodLogin/" + name);
    }

    private FileConfiguration config() {
        // Reads the file fresh each call, so assertions see what was saved rather than the
        // plug-in's copy in memory; a missing file gives an empty config whose getInt is 0.
        return YamlConfiguration.loadConfiguration(file("config.yml"));
    }

    @Test
    public void enableWritesDefaultsAndBroadcasts() {
        // out was not reset here, so it holds everything printed while start() built the server
        // and enabled the plug-in.
        assertEquals("GodLogin v1.0 enableing...\nGodLogin v1.0 enabled!\nGodLogin v1.0 enabled!\n", out.toString());
        FileConfiguration config = config();
        assertTrue(config.getBoolean("config.first-login.enabled"));
        assertEquals(900, config.getInt("config.first-login.seconds"));
        assertEquals("[GodLogin]", config.getString("config.messages.chat.prefix.string"));
        assertTrue(config.getBoolean("config.messages.chat.prefix.enabled"));
        // Every message key needs both a string and a boolean enabled flag.
        for (String key : new String[] {"broadcast.first-login", "broadcast.god", "broadcast.ungod", "god", "ungod"}) {
            assertTrue(config.get("config.messages." + key + ".string") instanceof String);
            assertTrue(config.get("config.messages." + key + ".enabled") instanceof Boolean);
        }
        assertEquals("", YamlConfiguration.loadConfiguration(file("players.yml")).get("players"));
    }

    @Test
    public void disablePrints() {
        // Drops the enable output so only what disabling prints is left.
        out.reset();
        server.stop();
        assertEquals("GodLogin v1.0 disabled!\n", out.toString());
    }

    @Test
    public void firstJoinHoldsHealthForItsTimeAndReturningPlayerGetsNothing() throws Exception {
        out.reset();
        Player alex = server.join("Alex");
        // The first two lines follow Server.broadcastMessage: the console copy, then one for Alex,
        // the only player.
        assertEquals("[GodLogin] Alex joined the game the first time.\n[to Alex] [GodLogin] Alex joined the game the first time.\n"
                + "[to Alex] [GodLogin] You are now in godmode for 900 seconds.\n", out.toString());
        // 899 seconds is 17980 ticks; health is dropped to 5 just before the 900-second mark.
        run("wait 899");
        alex.setHealth(5);
        // By 900 seconds health is back to 20 but no end message has been sent yet; it arrives
        // within the 901st second.
        assertEquals("", run("wait 1"));
        assertEquals(20, alex.getHealth(), 0);
        assertEquals("[to Alex] [GodLogin] You are no longer in godmode.\n", run("wait 1"));
        alex.setHealth(5);
        // Alex stays in the server's player map with playedBefore set after his first join, so
        // joining again starts no godmode and his health stays at 5.
        assertEquals("", run("wait 5", "join Alex", "wait 5"));
        assertEquals(5, alex.getHealth(), 0);
    }

    @Test
    public void versionCommand() throws Exception {
        assertEquals("[GodLogin] Version: GodLogin v1.0\n", run("gl"));
    }

    @Test
    public void helpListsCommands() throws Exception {
        for (String arg : new String[] {"help", "?"}) {
            String help = run("gl " + arg);
            assertTrue(help.startsWith("[GodLogin] List with all commands:\n/gl - shows actaully version\n"));
            // The header line plus six command lines.
            assertEquals(7, help.split("\n").length);
            assertTrue(help.endsWith("/gl get time - getting setted first-login time\n"));
        }
    }

    @Test
    public void setDisabledAndEnabledAreSavedAndTakeEffectAtOnce() throws Exception {
        assertEquals("[GodLogin] First-Login Feature was disabled.\n", run("gl set disabled"));
        assertFalse(config().getBoolean("config.first-login.enabled"));
        // Checks that disabling applies to the next join with no restart.
        assertFalse(run("join Alex").contains("godmode"));
        assertEquals("[GodLogin] First-Login Feature was enabled.\n", run("gl set enabled"));
        assertTrue(config().getBoolean("config.first-login.enabled"));
        assertTrue(run("join Bob").contains("[to Bob] [GodLogin] You are now in godmode for 900 seconds."));
    }

    @Test
    public void getTime() throws Exception {
        assertEquals("[GodLogin] First-Login time: 900\n", run("gl get time"));
    }

    @Test
    public void setTimeIsSavedAndUsedForTheNextJoin() throws Exception {
        assertEquals("[GodLogin] First-Login time was set to 2.\n", run("gl set time 2"));
        assertEquals(2, config().getInt("config.first-login.seconds"));
        assertTrue(run("join Alex").contains("You are now in godmode for 2 seconds."));
        // With a 2-second time the end message must come within three seconds, that is 60 ticks.
        assertEquals("[to Alex] [GodLogin] You are no longer in godmode.\n", run("wait 3"));
    }

    @Test
    public void playersInGodModeAtOnceEachKeepTheirOwnTime() throws Exception {
        // Bob joins at 0 s and Cleo at 1 s, each with 2 seconds. Bob's end message comes in the
        // next two seconds, Cleo's only in the one after, and the final five silent seconds show
        // both countdowns have stopped.
        run("gl set time 2", "join Bob", "wait 1", "join Cleo");
        assertEquals("[to Bob] [GodLogin] You are no longer in godmode.\n", run("wait 2"));
        assertEquals("[to Cleo] [GodLogin] You are no longer in godmode.\n", run("wait 1"));
        assertEquals("", run("wait 5"));
    }

    @Test
    public void commandsNeedTheirPermissions() throws Exception {
        // Player.hasPermission is plain set membership, so each player holds exactly the listed
        // nodes.
        run("join Alex", "join Bob", "join Cleo", "perm Alex gl.time.get", "perm Bob gl.*", "perm Cleo gl.help", "perm Cleo gl.time.change");
        String[] commands = {"gl", "gl help", "gl ?", "gl set enabled", "gl set time 5", "gl get time"};
        for (String command : commands) {
            assertFalse(run("as Bob " + command).contains("permissions"));
            // Cleo is refused only "gl get time"; Alex, holding just gl.time.get, is refused every
            // other command.
            assertEquals(command.equals("gl get time"), run("as Cleo " + command).equals("[to Cleo] " + REFUSED));
            assertEquals(!command.equals("gl get time"), run("as Alex " + command).equals("[to Alex] " + REFUSED));
        }
    }

    @Test
    public void setTimeRejectsNonInteger() throws Exception {
        // A rejected value must leave both the saved file and the in-use time at 900.
        assertEquals("[GodLogin] abc is not an integer.\n", run("gl set time abc"));
        assertEquals(900, config().getInt("config.first-login.seconds"));
        assertEquals("[GodLogin] First-Login time: 900\n", run("gl get time"));
    }

    @Test
    public void wrongArgumentsGetHints() throws Exception {
        assertEquals("[GodLogin] /gl ? - shows help\n", run("gl foo"));
        assertEquals("[GodLogin] /gl ? - shows help\n", run("gl set time 1 2"));
        assertTrue(run("gl set foo").matches("/gl set time - setting first-login time \\(in seconds\\)\n/gl set <enabled/disabled> - .*\n"));
        assertEquals("/gl get time - getting setted first-login time\n", run("gl get foo"));
        // Two unknown words give three hint lines.
        assertEquals(3, run("gl foo bar").split("\n").length);
        assertTrue(run("gl set foo 1").matches("/gl set time <time> - .*\n/gl set <enabled/disabled> - .*\n"));
    }

    @Test
    public void restartReadsEditedConfig() throws Exception {
        // Edits the file on disk, then builds a second server on the same folder so the plug-in
        // loads the edited values at enable.
        FileConfiguration config = config();
        config.set("config.messages.chat.prefix.enabled", false);
        config.set("config.messages.broadcast.god.enabled", true);
        config.set("config.messages.broadcast.ungod.enabled", true);
        config.set("config.first-login.seconds", 1);
        config.save(file("config.yml"));
        server = new Server(dir.getRoot());
        String join = run("join Alex");
        // With the prefix off and god broadcasts on, the join message goes to the console and then
        // to Alex, with no "[GodLogin]" anywhere.
        assertTrue(join.contains("\nAlex is now in godmode for 1 seconds.\n[to Alex] Alex is now"));
        assertFalse(join.contains("[GodLogin]"));
        // One second of godmode ends within two; the ungod broadcast goes to the console and Alex,
        // then Alex gets his own notice.
        assertEquals("Alex is no longer in godmode.\n[to Alex] Alex is no longer in godmode.\n[to Alex] You are no longer in godmode.\n", run("wait 2"));
    }
}
