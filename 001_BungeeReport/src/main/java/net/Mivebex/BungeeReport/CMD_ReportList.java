/*
 * Shows anyone with the list permission the names in main.reported, one per line under the
 * configured header, or a single none line when the list is empty. The header is sent without the
 * global prefix.
 */
package net.Mivebex.BungeeReport;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

public class CMD_ReportList extends Command{

	public CMD_ReportList(String name) 
	{
		super(name);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void execute(CommandSender sender, String[] args) 
	{
		if(sender.hasPermission("BungeeReport.report.list"))
		{
			if(main.reported.size() != 0)
			{
				sender.sendMessage(main.config.getString("ReportList").replace("&", "§"));
				for(String players : main.reported)
				{
					sender.sendMessage("§e" + players);
				}
			}
			else
			{
				sender.sendMessage(main.config.getString("ReportList").replace("&", "§"));
				sender.sendMessage("§cnone");
			}
		}
		else
		{
			sender.sendMessage(main.noPerms);
		}
	}
}
