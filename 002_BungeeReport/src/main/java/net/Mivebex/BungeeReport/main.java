/*
 * Plugin entry point that loads three YAML files, registers the commands and runs the update check
 * against a remote Version.txt. onEnable must load config and the updater file before calling
 * Version(), because Version reads configUpdater and the command classes read the static config
 * field on every call. The fetched text lands in the static ver. Version's scheduled tasks and the
 * bungeereport command compare ver with Version. Depending on that comparison, the scheduled task
 * either polls quietly or repeats an update notice every minute.
 */
package net.Mivebex.BungeeReport;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class main extends Plugin implements Listener {
	/**
	 * The full body of Version.txt as fetched, trimmed. It stays null until a fetch succeeds.
	 */
	public static String ver;
	/**
	 * Plugin version that the fetched text is compared against; it is also written into the
	 * generated config header.
	 */
	public static String Version = "1.5";
	/**
	 * Written into the generated config.yml header as a comment.
	 */
	public String VersionConfig = "1.3";
	/**
	 * Loaded by reloadConfig and read statically by every command class; it stays null if the
	 * first load throws.
	 */
	public static Configuration config;
	public static ConfigurationProvider cProvider;
	public static File cFile;
	public static Configuration configUpdater;
	public static ConfigurationProvider cProviderUpdater;
	public static File cFileUpdater;
	/**
	 * Loaded from BungeeReport.db, which is created when missing and parsed as YAML.
	 */
	public static Configuration configDatenbank;
	public static ConfigurationProvider cProviderDatenbank;
	public static File cFileDatenbank;
	
	@Override
	public void onEnable() {
		// Order matters: Version() below reads configUpdater, so reloadUpdaterConfig must run
		// before it.
		this.reloadConfig();
		this.reloadDatenbankConfig();
		this.reloadUpdaterConfig();
		Version();
		this.getProxy().getPluginManager().registerListener(this, this);
	    ProxyServer.getInstance().getPluginManager().registerCommand(this, new CMD_GOTO("goto"));
	    ProxyServer.getInstance().getPluginManager().registerCommand(this, new CMD_Report("report"));
	    ProxyServer.getInstance().getPluginManager().registerCommand(this, new CMD_BungeeReport("bungeereport"));
	    // The same info command is registered under a second, shorter name.
	    ProxyServer.getInstance().getPluginManager().registerCommand(this, new CMD_BungeeReport("br"));
		// A second fetch right after Version()'s own; URL and network errors are swallowed,
		// leaving ver as it was.
		try {
			checkVersion(new URL("http://pluginhub.example/Plugins/" + this.getDescription().getName() + "/Version.txt"));
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}
		// The prefix comes from the config loaded above, with & turned into § color codes.
		String p = config.getString("Prefix");
		p = p.replace("&", "§");
		this.getProxy().getConsole().sendMessage(p + "§4BungeeReport §awurde erfolgreiche aktiviert!");
	}

	@Override
	public void onDisable() {
		String p = config.getString("Prefix");
		p = p.replace("&", "§");
		this.getProxy().getConsole().sendMessage(p+"§4BungeeReport §cwurde erfolgreiche deaktiviert!");
	}

	public void reloadConfig() {
        // Creates the plugin data folder with mkdir, which makes only the last directory level.
        File cFolder = new File(this.getDataFolder(), "");
        if (!cFolder.exists()) {
            cFolder.mkdir();
        }
        cFile = new File(this.getDataFolder() + "/config.yml");
        // A default config.yml is written only when none exists, so edited files are not
        // overwritten; its keys match the names the command classes read.
        if (!cFile.exists()) {
            try {
                String file = "#Setze hier deinen Preifx für alle Messages\n"
                		+ "Prefix: '&7[&4BungeeReport&7] &r'\n\n"
                		+ "#Messages\n"
                		+ "NoPermissions: '&cDu hast dafür keine Rechte!'\n"
                		+ "offline: '&cDieser Spieler ist nicht online!'\n"
                		+ "use-report: '&eNutze: &c/report <Name> <Grund>'\n"
                		+ "use-goto: '&eNutze: &c/goto <Name>'\n"
                		+ "reportet: '&aDu hast &7%target% &aerfolgreich reportet!'\n"
                		+ "KlickCMD: '/goto %target%'\n"
                		+ "Error: '&cDu darfst diesen Spieler nicht reporten!'\n"
                		+ "Error2: '&cDu darfst dich nicht selber reporten!'\n"
                		+ "\n"
                		+ "Player: '&cSpieler: &e'\n"
                		+ "ServerName: '&cServer: &e'\n"
                		+ "Reasons: '&cGrund: &e'\n"
                		+ "by: '&cVon: &e' \n"
                		+ "klickme: '&aKlicke mich um zu &7%target% &azu springen.'\n"
                		+ "KlickToJump: '&aKlicke hier um zu &7%target% &azu springen.'\n"
                		+ "\n"
                		+ "GOTO-on: '&aDu bist nun auf Server &6%server% &abei &6%target%&a.'\n"
                		+ "GOTO-offline: '&cDer Spieler &7%target% &cwurde nicht gefunden!'\n"
                		+ "\n"
                		+ "#Stelle ein was angezeigt werden soll\n"
                		+ "Spieler: true\n"
                		+ "Grund: true\n"
                		+ "Server: true\n"
                		+ "Von: true\n"
                		+ "\n"
                		+ "#Plugin Version: " + Version + "\n"
                		+ "#Config Version: " + VersionConfig + "\n"
                		+ "\n"
                		+ "#Plugin by PluginDev\n"
                		+ "#http://pluginhub.example";
                FileWriter fw = new FileWriter(cFile);
                BufferedWriter out = new BufferedWriter(fw);
                out.write(file);
                // The BufferedWriter is closed before the FileWriter so that its buffer is flushed
                // into the file.
                out.close();
                fw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The file is loaded even when writing failed; if loading throws, config keeps its
        // previous value.
        cProvider = ConfigurationProvider.getProvider(YamlConfiguration.class);
        try {
            config = cProvider.load(cFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Fetches the version once, then starts a repeating check: first after 1 minute, then every
	 * minute. The announcing or silent task is chosen by this fetch; the silent one cancels itself
	 * and calls this method again once a later fetch differs.
	 */
	public void Version() {
		try {
			checkVersion(new URL("http://pluginhub.example/Plugins/" + this.getDescription().getName() + "/Version.txt"));
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}
		// With Updater set to false, no task is scheduled, although the fetch above has still run.
		if(configUpdater.getBoolean("Updater")) {
			// ver stays null when the version check could not be reached
			if (ver == null || ver.contentEquals(Version)) {
				// Quiet task: it polls every minute. cancel(main.this) stops every task this
				// plugin has scheduled, not only this one, before Version() fetches again and
				// schedules the announcing task.
				ProxyServer.getInstance().getScheduler().schedule(this, new Runnable() {
					@Override
					public void run() {
						try {
							checkVersion(new URL("http://pluginhub.example/Plugins/" + getDescription().getName() + "/Version.txt"));
						} catch (MalformedURLException e) {
						} catch (IOException e) {
						}
						if (ver != null && !ver.contentEquals(Version)) {
							getProxy().getScheduler().cancel(main.this);
							Version();
						}
					}
				}, 1, 1, TimeUnit.MINUTES);
			} else {
				// Announcing task: it re-fetches and repeats the notice with the latest ver every
				// minute, and it has no cancel path of its own.
				ProxyServer.getInstance().getScheduler().schedule(this, new Runnable() {
					@Override
					public void run() {
						try {
							checkVersion(new URL("http://pluginhub.example/Plugins/" + getDescription().getName()+ "/Version.txt"));
						} catch (MalformedURLException e) {
						} catch (IOException e) {
						}
						// For each online player, the notice goes to those with update.see,
						// report.see or goto permission. The console gets it once, after the loop.
						for (ProxiedPlayer all : BungeeCord.getInstance().getPlayers()) {
							if (all.hasPermission("update.see") || all.hasPermission("BungeeReport.report.see") || all.hasPermission("BungeeReport.goto")) {
								String prefix = "§7[§bpluginhub§7.§bexample§7] §r";
								all.sendMessage("");
								all.sendMessage(prefix+"§cEs gibt eine neue Version!");
								all.sendMessage(prefix+"§ePlugin: §a" + getDescription().getName());
								all.sendMessage(prefix+"§eNeue Version: §a" + ver);
								all.sendMessage(prefix+"§eAuthor: §aPluginDev");
								all.sendMessage(prefix+"§eWebseite: §apluginhub.example");
								all.sendMessage(prefix+"§eDownload: §apluginhub.example/Plugins/" + getDescription().getName() + "/Download.html");
								all.sendMessage("");
							}
						}
        					String prefix = "§7[§bpluginhub§7.§bexample§7] §r";
        					getProxy().getConsole().sendMessage("");
        					getProxy().getConsole().sendMessage(prefix+"§cEs gibt eine neue Version!");
        					getProxy().getConsole().sendMessage(prefix+"§ePlugin: §a" + getDescription().getName());
        					getProxy().getConsole().sendMessage(prefix+"§eNeue Version: §a" + ver);
        					getProxy().getConsole().sendMessage(prefix+"§eAuthor: §aPluginDev");
        					getProxy().getConsole().sendMessage(prefix+"§eWebseite: §apluginhub.example");
        					getProxy().getConsole().sendMessage(prefix+"§eDownload: §apluginhub.example/Plugins/" + getDescription().getName() + "/Download.html");
            				getProxy().getConsole().sendMessage("");
					}
				}, 1, 1, TimeUnit.MINUTES);
			}
		}
	}
		
	/**
	 * Reads the whole response as UTF-8 into ver, trimmed of surrounding whitespace. That text then
	 * has to match Version exactly under contentEquals. An exception leaves ver unchanged.
	 */
	public void checkVersion(URL url) throws IOException {
		// The 128000-char initial capacity and the 5000-char read buffer only size the buffers;
		// responses of any length are accumulated.
		StringBuilder builder = new StringBuilder(128000);
		// openStream throws before the try block, so on a connection failure there is no reader to
		// close.
		BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));

		try {
			char[] data = new char[5000];
			int count;
			// read returns -1 at the end of the stream; count can be smaller than the buffer, so
			// only the first count chars are appended.
			while ((count = reader.read(data)) != -1) {
				builder.append(data, 0, count);
			}
		} finally {
			reader.close();
		}
		ver = builder.toString().trim();
	}
	
	public void reloadUpdaterConfig() {
        // The updater file lives in a shared folder relative to the working directory and is named
        // after the plugin, rather than in this plugin's data folder.
        File cFolderUpdater = new File("plugins/pluginhub.example/", "");
        if (!cFolderUpdater.exists()) {
            cFolderUpdater.mkdir();
        }
        cFileUpdater = new File("plugins/pluginhub.example/"+ this.getDescription().getName() + ".yml");
        // Created with Updater: true when missing, so update checks are on by default.
        if (!cFileUpdater.exists()) {
            try {
                String fileUpdater = "#pluginhub.example - Plugin Updater - Plugin: "+ this.getDescription().getName() + "\n"
                		+ "Updater: true";
                FileWriter fwUpdater = new FileWriter(cFileUpdater);
                BufferedWriter outUpdater = new BufferedWriter(fwUpdater);
                outUpdater.write(fileUpdater);
                outUpdater.close();
                fwUpdater.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        cProviderUpdater = ConfigurationProvider.getProvider(YamlConfiguration.class);
        try {
            configUpdater = cProviderUpdater.load(cFileUpdater);
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	public void reloadDatenbankConfig() {
        File cFolderDatenbank = new File(this.getDataFolder(), "");
        if (!cFolderDatenbank.exists()) {
            cFolderDatenbank.mkdir();
        }
        cFileDatenbank = new File(this.getDataFolder() + "/BungeeReport.db");
        // Created as an empty file when missing, then loaded as YAML like the other two files.
        if (!cFileDatenbank.exists()) {
            try {
                String fileDatenbank = "";
                FileWriter fwDatenbank = new FileWriter(cFileDatenbank);
                BufferedWriter outDatenbank = new BufferedWriter(fwDatenbank);
                outDatenbank.write(fileDatenbank);
                outDatenbank.close();
                fwDatenbank.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        cProviderDatenbank = ConfigurationProvider.getProvider(YamlConfiguration.class);
        try {
            configDatenbank = cProviderDatenbank.load(cFileDatenbank);
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
}
