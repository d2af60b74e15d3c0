/*
 * Handles /report <name> <reason>: a player reports another online player and gets a confirmation.
 * Every online player holding BungeeReport.report.see then receives a notice block. The booleans
 * Spieler, Grund, Server and Von in main.config switch which lines the block contains, and the
 * block always ends with a clickable line that runs the configured KlickCMD for the target. A
 * wrong argument count, an offline target, a self-report or a target holding
 * BungeeReport.report.deny each get their own config text instead.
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

	
	public CMD_Report(String name) {
		super(name); 
	}
	
	@Override
	public void execute(CommandSender sender, String[] args) {
		if (sender instanceof ProxiedPlayer) {
			ProxiedPlayer p = (ProxiedPlayer) sender;
			// Exactly two arguments are required, so the reason is a single word; a reason with
			// spaces gives more arguments and falls through to the usage message.
			if(args.length == 2) {
				ProxiedPlayer target = ProxyServer.getInstance().getPlayer(args[0]);
				String grund = args[1];
				if (target != null) {
					// Comparing the looked-up target with the sender object rejects self-reports
					// with the Error2 text.
					if (target != sender) {
						if (!target.hasPermission("BungeeReport.report.deny")) {
							String prefix = main.config.getString("Prefix");
							prefix = prefix.replace("&", "§");
							String msg = main.config.getString("reportet");
							msg = msg.replace("&", "§");
							msg = msg.replace("%target%", target.getName());
							p.sendMessage(prefix+msg);

							// The reporter gets the confirmation whether or not anyone with the
							// see permission is online to receive the notice.
							for(ProxiedPlayer all : BungeeCord.getInstance().getPlayers()) {
								if(all.hasPermission("BungeeReport.report.see")) {
									prefix = prefix.replace("&", "§");
									all.sendMessage("");
									if(main.config.getBoolean("Spieler")) {
										String msg1 = main.config.getString("Player");
										msg1 = msg1.replace("&", "§");
										all.sendMessage(prefix+msg1+target.getDisplayName());
									}
									if(main.config.getBoolean("Grund")) {
										String msg1 = main.config.getString("Reasons");
										msg1 = msg1.replace("&", "§");
										all.sendMessage(prefix+msg1+grund);
									}
									if(main.config.getBoolean("Server")) {
										String msg1 = main.config.getString("ServerName");
										msg1 = msg1.replace("&", "§");
										all.sendMessage(prefix+msg1+target.getServer().getInfo().getName());
									}
									if(main.config.getBoolean("Von")) {
										String msg1 = main.config.getString("by");
										msg1 = msg1.replace("&", "§");
										all.sendMessage(prefix+msg1+p.getDisplayName());
									}
									String msg1 = main.config.getString("KlickToJump");
									msg1 = msg1.replace("&", "§");
									msg1 = msg1.replace("%target%", target.getName());

									TextComponent clickto = new TextComponent(prefix+msg1);
									// KlickCMD gets only %target% substituted and no color
									// conversion, since the click runs it as a command; the hover
									// text comes from klickme.
									String CMD = main.config.getString("KlickCMD");
									CMD = CMD.replace("%target%", target.getName());
									clickto.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, CMD));
									String msgKLICK = main.config.getString("klickme");
									msgKLICK = msgKLICK.replace("&", "§");
									msgKLICK = msgKLICK.replace("%target%", target.getName());
									clickto.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(msgKLICK).create()));
									all.sendMessage(clickto);
									all.sendMessage("");
								}
							}
						} else {
							String prefix = main.config.getString("Prefix");
							prefix = prefix.replace("&", "§");
							String err = main.config.getString("Error");
							err = err.replace("&", "§");
							p.sendMessage(prefix+err);
						}
					} else {
						String prefix = main.config.getString("Prefix");
						prefix = prefix.replace("&", "§");
						String err = main.config.getString("Error2");
						err = err.replace("&", "§");
						p.sendMessage(prefix+err);
					}
				} else {
					String prefix = main.config.getString("Prefix");
					prefix = prefix.replace("&", "§");
					String off = main.config.getString("offline");
					off = off.replace("&", "§");
					p.sendMessage(prefix+off);
				}
			} else {
				String prefix = main.config.getString("Prefix");
				prefix = prefix.replace("&", "§");
				String use = main.config.getString("use-report");
				use = use.replace("&", "§");
				p.sendMessage(prefix+use);
			}
		}else {
			// Console and other non-player senders get this fixed text instead of a config entry.
			sender.sendMessage("Du musst ein Spieler sein um diesen Befehl nutzen zu können!");
		}
	}
	
}
