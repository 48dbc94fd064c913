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
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    @Before
    public void start() throws Exception {
        System.setOut(new PrintStream(out, true));
        server = new Server(dir.getRoot());
    }

    private String run(String... lines) throws Exception {
        out.reset();
        for (String line : lines) {
            server.line(line);
        }
        return out.toString();
    }

    private File file(String name) {
        return new File(dir.getRoot(), "plugins/GodLogin/" + name);
    }

    private FileConfiguration config() {
        return YamlConfiguration.loadConfiguration(file("config.yml"));
    }

    @Test
    public void setDisabledAndEnabledAreSavedAndTakeEffectAtOnce() throws Exception {
        assertEquals("[GodLogin] First-Login Feature was disabled.\n", run("gl set disabled"));
        assertFalse(config().getBoolean("config.first-login.enabled"));
        assertFalse(run("join Alex").contains("godmode"));
        assertEquals("[GodLogin] First-Login Feature was enabled.\n", run("gl set enabled"));
        assertTrue(config().getBoolean("config.first-login.enabled"));
        assertTrue(run("join Bob").contains("[to Bob] [GodLogin] You are now in godmode for 900 seconds."));
    }

    @Test
    public void playersInGodModeAtOnceEachKeepTheirOwnTime() throws Exception {
        run("gl set time 2", "join Bob", "wait 1", "join Cleo");
        assertEquals("[to Bob] [GodLogin] You are no longer in godmode.\n", run("wait 2"));
        assertEquals("[to Cleo] [GodLogin] You are no longer in godmode.\n", run("wait 1"));
        assertEquals("", run("wait 5"));
    }
}
