/*
 * Answers the info command with a framed block of chat lines. The block shows the running version,
 * a fixed status line, and whether the text last fetched by main's update check differs from that
 * version. It only reads main's static fields and changes no state.
 */
package net.Mivebex.BungeeReport;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

public class CMD_BungeeReport extends Command{

	public CMD_BungeeReport(String name) {
		super(name);
	}
	@SuppressWarnings("deprecation")
	@Override
	public void execute(CommandSender sender, String[] args)
	{
		String Prefix = "§7[§bExampleDev§7.§bexample§7] §7"; 
		
		Prefix = Prefix.replace("&", "§");
        Prefix = Prefix.replace("§k", "§cERROR");
        Prefix = Prefix.replace("&k", "§cERROR");
		sender.sendMessage(Prefix+"§m-------------------------");
        sender.sendMessage(Prefix + "BungeeReport Version: " + main.Version);
		sender.sendMessage(Prefix + "Plugin by ExampleDev");
		sender.sendMessage(Prefix+"§m-------------------------");
        sender.sendMessage(Prefix + "Status: §aOKAY");
	    // A null ver means no fetch has succeeded yet, and that case is shown as current rather
	    // than as unknown.
	    if(main.ver == null || main.ver.contentEquals(main.Version))
	    {
            sender.sendMessage(Prefix + "Version: §aAKTUELL");	
	    }
	    else
	    {
            sender.sendMessage(Prefix + "Version: §cNEUE VERSION VERFÜGBAR §7(" + main.ver + ")");	
	    }
        sender.sendMessage(Prefix + "§7➥ §eDownload: §ahttps://download.exampledev.example/BungeeReport");	
	    sender.sendMessage(Prefix+"§m-------------------------");
	}
}
