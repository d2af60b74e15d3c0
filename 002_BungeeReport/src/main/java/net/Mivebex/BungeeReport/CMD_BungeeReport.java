/*
 * Answers the bungeereport command, which main registers under two names, with a fixed info block.
 * The block shows the plugin version from main.Version, a status line, and whether main.ver (the
 * text last fetched by the version check) matches that version.
 */
package net.Mivebex.BungeeReport;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

public class CMD_BungeeReport extends Command {
	
	public CMD_BungeeReport(String name) {
		super(name); 
	}
	
	
	@Override
	public void execute(CommandSender sender, String[] args) {
		// The prefix is a literal built in code rather than read from main.config, so the
		// replacements below act only on this literal.
		String Prefix = "§7[§bpluginhub§7.§bexample§7] §7";
    	Prefix = Prefix.replace("&", "§");
        Prefix = Prefix.replace("§k", "§cERROR");
        Prefix = Prefix.replace("&k", "§cERROR");
		sender.sendMessage(Prefix + "§m-------------------------");
		sender.sendMessage(Prefix + "BungeeReport Version: " + main.Version);
		sender.sendMessage(Prefix + "Plugin by PluginDev");
	    sender.sendMessage(Prefix + "§m-------------------------");
		sender.sendMessage(Prefix + "Status: §aOKAY");
		// ver stays null when the version check could not be reached
		if(main.ver == null || main.ver.contentEquals(main.Version)) {
			sender.sendMessage(Prefix + "Version: §aAKTUELL");
		}else {
			sender.sendMessage(Prefix + "Version: §cNEUE VERSION VERFÜGBAR §7(" + main.ver + ")");
		}
		sender.sendMessage(Prefix + "§7➥ §eDownload: §apluginhub.example/Plugins/BungeeReport/Download.html");
	    sender.sendMessage(Prefix + "§m-------------------------");
	}
}
