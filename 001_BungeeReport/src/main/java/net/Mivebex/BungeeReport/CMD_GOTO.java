/*
 * Lets a staff player take a pending report. It checks the player and the permission, then looks
 * up the named target. If the lowercased name is still in main.reported, it removes it, sends the
 * player to the target's server and, when a second argument names an online reporter, tells that
 * reporter. The name is removed before connecting, so a second staff member running the same
 * command gets the already-taken message.
 */
package net.Mivebex.BungeeReport;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class CMD_GOTO extends Command {
	
    public CMD_GOTO(String name) 
    {
		super(name);
	}
    
	@SuppressWarnings("deprecation")
	@Override
	public void execute(CommandSender sender, String[] args) 
	{
		if(sender instanceof ProxiedPlayer)
		{
			ProxiedPlayer p = (ProxiedPlayer) sender;
			if(p.hasPermission("BungeeReport.goto"))
			{
				
				if(args.length >= 1)
				{
					ProxiedPlayer target = ProxyServer.getInstance().getPlayer(args[0]);
					if(target != null) 
					{
						if(main.reported.contains(args[0].toLowerCase()))
						{
							main.reported.remove(args[0].toLowerCase());
							p.connect(target.getServer().getInfo());
							p.sendMessage(main.prefix + main.config.getString("GOTO-on").replace("&", "§").replace("%server%", target.getServer().getInfo().getName()).replace("%target%", target.getDisplayName()));
							
							// The reporter name arrives as the second argument, appended by the
							// clickable message built in CMD_Report; when the command is typed by
							// hand it may be absent.
							ProxiedPlayer reporter = args.length >= 2 ? ProxyServer.getInstance().getPlayer(args[1]) : null;
							if(reporter != null)
							{
								reporter.sendMessage(main.prefix+main.config.getString("reportAccept").replace("&", "§"));
							}
						}
						else 
						{
							p.sendMessage(main.prefix+main.config.getString("reportAlreadyAccept").replace("&", "§"));
						}
					}
					else
					{
						main.reported.remove(args[0].toLowerCase());
						p.sendMessage(main.prefix + main.config.getString("GOTO-offline").replace("&", "§").replace("%target%", args[0]));
					}
				}
				else
				{
					p.sendMessage(main.prefix + main.config.getString("use-goto").replace("&", "§"));
				}
			}
			else
			{
				p.sendMessage(main.noPerms);
			}
		}
		else
		{
			sender.sendMessage("This command is only for players!");
		}
	}
}
