/*
 * Files a report and broadcasts it to staff. It needs exactly two arguments, and an online target
 * who is not the sender and lacks the deny permission. It then confirms to the sender and records
 * the lowercased name in main.reported. Every player holding the see permission gets a block whose
 * lines are switched on by the config booleans, ending in a clickable line that runs the goto
 * command.
 */
package net.Mivebex.BungeeReport;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class CMD_Report extends Command {
	
    public CMD_Report(String name) 
    {
		super(name);
	}
    
	@SuppressWarnings("deprecation")
	@Override
	public void execute(CommandSender sender, String[] args) 
	{
		// Exactly two arguments are required, so the reason is one word; a reason with spaces
		// splits into more arguments and shows the usage text.
		if(args.length == 2)
		{
			ProxiedPlayer target = ProxyServer.getInstance().getPlayer(args[0]);
			String grund = args[1];
			if(target != null) 
			{
				// Compared by reference, so this refuses only when getPlayer returns the same
				// object that sent the command.
				if(target != sender)
				{
					if(!target.hasPermission("BungeeReport.report.deny"))
					{
						sender.sendMessage(main.prefix+main.config.getString("reportet").replace("&", "§").replace("%target%", target.getName()));
						// The name is stored once, but the staff broadcast below still goes out
						// for each repeat report.
						if(!main.reported.contains(args[0].toLowerCase()))
						{
							main.reported.add(args[0].toLowerCase());
						}
						for(ProxiedPlayer all : BungeeCord.getInstance().getPlayers())
						{
							if(all.hasPermission("BungeeReport.report.see"))
							{
								all.sendMessage("");
								if(main.config.getBoolean("Spieler"))
									all.sendMessage(main.prefix + main.config.getString("Player").replace("&", "§") + target.getDisplayName());
								if(main.config.getBoolean("Grund"))
									all.sendMessage(main.prefix + main.config.getString("Reasons").replace("&", "§") + grund);
								if(main.config.getBoolean("Server"))
									all.sendMessage(main.prefix + main.config.getString("ServerName").replace("&", "§") + target.getServer().getInfo().getName());
								if(main.config.getBoolean("Von"))
								{
									if(sender instanceof ProxiedPlayer)
									{
										ProxiedPlayer p = (ProxiedPlayer) sender;
										all.sendMessage(main.prefix + main.config.getString("by").replace("&", "§") + p.getDisplayName());
									}
									else 
									{
										// Console senders are not players, so their plain name is
										// used.
										all.sendMessage(main.prefix + main.config.getString("by").replace("&", "§") + sender.getName());
									}
								}
								/*
								 * Clickable Message
								 */
			    				TextComponent clickto = new TextComponent(main.prefix+main.config.getString("KlickToJump").replace("&", "§").replace("%target%", target.getName()));
			    				String CMD = main.config.getString("KlickCMD").replace("%target%", target.getName());
			    	            // The sender's name is appended after the configured command. With
			    	            // the default KlickCMD '/goto %target%', a report on Steve by Alex
			    	            // runs '/goto Steve Alex', which CMD_GOTO reads as target and
			    	            // reporter.
			    	            clickto.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, CMD+" "+sender.getName()));
			    	            String msgKLICK = main.config.getString("klickme").replace("&", "§").replace("%target%", target.getName());
			    	            clickto.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(msgKLICK).create()));
			    	            all.sendMessage(clickto);
								all.sendMessage("");
							}
						}
					}
					else
					{
						sender.sendMessage(main.prefix+main.config.getString("Error").replace("&", "§"));
					}
				}
				else
				{
					sender.sendMessage(main.prefix+main.config.getString("Error2").replace("&", "§"));
				}
			}
			else
			{
				sender.sendMessage(main.prefix+main.config.getString("offline").replace("&", "§"));
			}
		}
		else
		{
			sender.sendMessage(main.prefix+main.config.getString("use-report").replace("&", "§"));
		}
	}
}
