/*
 * Plugin entry point that loads or creates the YAML config, registers the commands and runs a
 * minute-by-minute update check. It exposes the config, the translated prefix, the version strings
 * and the pending report list as static fields that every command class reads. onEnable must fill
 * config before prefix and noPerms are built from it, and must set Version before the update check
 * compares against it. The check fetches a text file into ver. While ver matches, a polling task
 * runs; once it differs, that task is replaced by one that announces the new version each minute.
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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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
     * Last text fetched from updaterURL, trimmed; null until a fetch succeeds.
     */
    public static String ver;
    /**
     * Version string from the plugin description, set in onEnable and compared with ver.
     */
    public static String Version;
    /**
     * Config Prefix with & turned into §, put in front of most messages; it is null until onEnable
     * runs.
     */
    public static String prefix;
    public static String noPerms;
    public static String updaterURL = "https://updater.exampledev.example/BungeeReport/Version.txt";
    
    /**
     * Loaded YAML read by every command; each key the commands read appears in the default text
     * written in reloadConfig.
     */
    public static Configuration config;
    public static ConfigurationProvider cProvider;
    public static File cFile;
    
    /**
     * Lower-cased names of reported players not yet taken via /goto; kept in memory only, so a
     * restart empties it. Commands of different players may change it at once.
     */
    public static List<String> reported = new CopyOnWriteArrayList<String>();
    
	@SuppressWarnings("deprecation")
	@Override
	public void onEnable() 
	{
		// Must come first, because the next two lines read config.
		reloadConfig();
    	prefix = config.getString("Prefix").replace("&", "§");
    	noPerms = prefix + config.getString("NoPermissions").replace("&", "§");
		Version = getDescription().getVersion();
		// Does one fetch on the enabling thread before scheduling the repeating task.
		Version();
		getProxy().getPluginManager().registerListener(this, this);
    	ProxyServer.getInstance().getPluginManager().registerCommand(this, new CMD_GOTO("goto"));
    	ProxyServer.getInstance().getPluginManager().registerCommand(this, new CMD_Report("report"));
    	// The same class is registered under two names here and again for the info command below,
    	// so each pair of aliases behaves alike.
    	ProxyServer.getInstance().getPluginManager().registerCommand(this, new CMD_ReportList("reports"));
    	ProxyServer.getInstance().getPluginManager().registerCommand(this, new CMD_ReportList("reportlist"));
    	ProxyServer.getInstance().getPluginManager().registerCommand(this, new CMD_BungeeReport("bungeereport"));
    	ProxyServer.getInstance().getPluginManager().registerCommand(this, new CMD_BungeeReport("br"));
		getProxy().getConsole().sendMessage(prefix+"§4BungeeReport §awurde erfolgreiche aktiviert!");		
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDisable() 
	{
		getProxy().getConsole().sendMessage(prefix+"§4BungeeReport §cwurde erfolgreiche deaktiviert!");
	}
	public void reloadConfig()
	{
		// Creates the plugin's data folder if absent, so the default config can be written into
		// it.
		File cFolder = new File(this.getDataFolder(), "");
		if(!cFolder.exists())
		{
			cFolder.mkdir();
		}
		cFile = new File(this.getDataFolder()+"/config.yml");
		// Only a missing file gets the defaults; an existing file is not overwritten, so keys
		// added later to the default text do not reach it.
		if(!cFile.exists())
		{
			try 
			{
				// Default config with every message key the commands read, using & colour codes.
				// It also holds the four booleans Spieler, Grund, Server and Von, which switch the
				// lines of the staff report broadcast.
				String file = "#Set the golbal prefix for all messages\nPrefix: '&7[&4BungeeReport&7] &r'\n\n#Messages\nNoPermissions: '&cDu hast dafür keine Rechte!'\noffline: '&cDieser Spieler ist nicht online!'\nuse-report: '&eNutze: &c/report <Name> <Grund>'\nuse-goto: '&eNutze: &c/goto <Name>'\nreportet: '&aDu hast &7%target% &aerfolgreich reportet!'\nreportAccept: '&aDein Report wird jetzt bearbeitet.'\nreportAlreadyAccept: '&aDieser Report wird bereits bearbeitet.'\nReportList: '&cEs sind folgende Reports offen:'\nKlickCMD: '/goto %target%'\nError: '&cDu darfst diesen Spieler nicht reporten!'\nError2: '&cDu darfst dich nicht selber reporten!'\n\nPlayer: '&cSpieler: &e'\nServerName: '&cServer: &e'\nReasons: '&cGrund: &e'\nby: '&cVon: &e' \nklickme: '&aKlicke mich um zu &7%target% &azu springen.'\nKlickToJump: '&aKlicke hier um zu &7%target% &azu springen.'\n\nGOTO-on: '&aDu bist nun auf Server &6%server% &abei &6%target%&a.'\nGOTO-offline: '&cDer Spieler &7%target% &cwurde nicht gefunden!'\n\n#Enable/Disable Layout options\nSpieler: true\nGrund: true\nServer: true\nVon: true\n\n\n#Plugin by ExampleDev\n#https://exampledev.example";
				FileWriter fw = new FileWriter(cFile);
	            BufferedWriter out = new BufferedWriter(fw);
	            out.write(file);
	            out.close();
	            fw.close();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		cProvider = ConfigurationProvider.getProvider(YamlConfiguration.class);
		try 
		{
			// If loading throws, the trace is printed and config keeps its earlier value, which on
			// first enable is null.
			config = cProvider.load(cFile);
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	@SuppressWarnings("deprecation")
	public void Version()
	{
    	try 
    	{
			// Malformed URL and read errors are both ignored, leaving ver as it was, or null if no
			// fetch ever succeeded.
			checkVersion(new URL(updaterURL));
		} 
    	catch (MalformedURLException e1) 
		{} 
    	catch (IOException e1) 
		{}
    	// If up to date at startup, the task only fetches; once ver changes, it is cancelled and
    	// Version() starts again, which then schedules the notifying task.
    	if(ver == null || ver.contentEquals(Version))
    	{
    		ProxyServer.getInstance().getScheduler().schedule(this, new Runnable()
    		{
    			@Override
    			public void run()
				{
    				try 
    		    	{
    					checkVersion(new URL(updaterURL));
    				} 
    		    	catch (MalformedURLException e1) 
    				{} 
    		    	catch (IOException e1) 
    				{}
    				if(ver != null && !ver.contentEquals(Version))
    				{
    					// cancel(Plugin) stops every task this plugin scheduled, including this
    					// one. Version() then fetches again and, unless that fetch finds a match,
    					// takes the else branch and schedules the notifying task.
    					getProxy().getScheduler().cancel(main.this);
    					Version();
    				}
				}
    		}, 1L, 1L, TimeUnit.MINUTES);
    	}
    	else
    	{
    		// Runs while ver differs from Version and refetches each minute, so the announced
    		// version stays current.
    		ProxyServer.getInstance().getScheduler().schedule(this, new Runnable()
    		{
    			@Override
				public void run()
				{
    		    	try 
    		    	{
    					checkVersion(new URL(updaterURL));
    				} 
    		    	catch (MalformedURLException e1) 
    				{} 
    		    	catch (IOException e1) 
    				{}
    				for(ProxiedPlayer all : BungeeCord.getInstance().getPlayers())
    				{
    					// Any one of the three permissions is enough to see the notice.
    					if(all.hasPermission("update.see") || all.hasPermission("BungeeReport.report.see") || all.hasPermission("BungeeReport.goto"))
    					{
    						String prefix = "§7[§bExampleDev§7.§bexample§7] §r";
    						all.sendMessage("");
				            all.sendMessage(prefix + "§cEs gibt eine neue Version!");
				            all.sendMessage(prefix + "§ePlugin: §a" +getDescription().getName());
				            all.sendMessage(prefix + "§eNeue Version: §a" +ver);
				            all.sendMessage(prefix + "§eAuthor: §aExampleDev");
				            all.sendMessage(prefix + "§eWebseite: §aexampledev.example");
				            all.sendMessage(prefix + "§eDownload: §aexampledev.example/Plugins/" + getDescription().getName() + "/Download.html");
				            all.sendMessage("");
    					}
    				}
    					// This console block comes after the player loop, so it prints once a
    					// minute, whoever is online.
    					String prefix = "§7[§bExampleDev§7.§bexample§7] §r";
    					getProxy().getConsole().sendMessage("");
			            getProxy().getConsole().sendMessage(prefix + "§cEs gibt eine neue Version!");
			            getProxy().getConsole().sendMessage(prefix + "§ePlugin: §a" +getDescription().getName());
			            getProxy().getConsole().sendMessage(prefix + "§eNeue Version: §a" +ver);
			            getProxy().getConsole().sendMessage(prefix + "§eAuthor: §aExampleDev");
			            getProxy().getConsole().sendMessage(prefix + "§eWebseite: §aexampledev.example");
			            getProxy().getConsole().sendMessage(prefix + "§eDownload: §aexampledev.example/Plugins/" + getDescription().getName() + "/Download.html");
			            getProxy().getConsole().sendMessage("");
				}
    		}, 1L, 1L, TimeUnit.MINUTES);
    	}
	}
	/**
	 * Reads the whole response as UTF-8 into ver, trimmed, so a trailing newline still lets
	 * contentEquals match Version.
	 */
	public void checkVersion(URL url) throws IOException
	{
		// Starts with room for 128000 chars and fills it in 5000-char chunks until read returns -1
		// at end of stream.
		StringBuilder builder = new StringBuilder(128000);
		BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
		try
		{
			int count;
			char[] data = new char[5000];
			
			while ((count = reader.read(data)) != -1)
			{
				builder.append(data, 0, count);
			}
			ver = builder.toString().trim();
		}
		finally
		{
			// Closes the stream even when read throws. The exception then reaches the caller, and
			// ver keeps its earlier value because it is only set after the full read.
			reader.close();
		}
	}
}
