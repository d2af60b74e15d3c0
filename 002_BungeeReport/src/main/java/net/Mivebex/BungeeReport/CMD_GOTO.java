/*
 * Handles /goto: a permitted player names an online player and is connected to that player's
 * backend server. All texts come from main.config, with & turned into § color codes. A sender
 * without the BungeeReport.goto permission gets the NoPermissions text, and a call with no
 * argument gets the use-goto hint. A name that matches no online player produces the GOTO-offline
 * text with the typed name inserted for %target%.
 */
package net.Mivebex.BungeeReport;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class CMD_GOTO extends Command {

	main plugin;

	public CMD_GOTO(String name) {
		super(name); 
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		if(sender.hasPermission("BungeeReport.goto")) {
			if(args.length < 1) {
				String prefix = main.config.getString("Prefix");
				prefix = prefix.replace("&", "§");
				String use = main.config.getString("use-goto");
				use = use.replace("&", "§");
				sender.sendMessage(prefix+use);
				return;
			}
			// Non-player senders that pass the checks above get no reply, since only a
			// ProxiedPlayer can be connected.
			if(sender instanceof ProxiedPlayer) {
				ProxiedPlayer player =(ProxiedPlayer) sender;
				ProxiedPlayer target = ProxyServer.getInstance().getPlayer(args[0]);
				if (target != null) {
					// The connect request is issued before the message is built; %server% and
					// %target% are filled from the target's current server and display name.
					player.connect(target.getServer().getInfo());
					String prefix = main.config.getString("Prefix");
					prefix = prefix.replace("&", "§");
					String on = main.config.getString("GOTO-on");
					on = on.replace("&", "§");
					on = on.replace("%server%", target.getServer().getInfo().getName());
					on = on.replace("%target%", target.getDisplayName());
					player.sendMessage(prefix+on);
				} else {
					if (guess(args[0]).size() > 0) {
						String prefix = main.config.getString("Prefix");
						prefix = prefix.replace("&", "§");
						String on = main.config.getString("GOTO-offline");
						on = on.replace("&", "§");
						on = on.replace("%target%", args[0]);
						player.sendMessage(prefix+on);
					} else {
						String prefix = main.config.getString("Prefix");
						prefix = prefix.replace("&", "§");
						String on = main.config.getString("GOTO-offline");
						on = on.replace("&", "§");
						on = on.replace("%target%", args[0]);
						player.sendMessage(prefix+on);
					}
				}
			}
		}else{
      		String prefix = main.config.getString("Prefix").replace("&", "§");
      		String msg = main.config.getString("NoPermissions");
      		msg = msg.replace("&", "§");
      		String noPerms = prefix + msg;
      		sender.sendMessage(noPerms);		
		}
	}
	
	// Collects online player names sharing the first 4, 3 or 2 letters with the given name
	public List<String> guess(String name) {
		  List<String> list = new ArrayList<String>();
		  // Names shorter than 4 characters return an empty list, because substring(0, 4) below
		  // would throw StringIndexOutOfBoundsException.
		  if(name.length()<4) {
		   return list;
		  }
		  name = name.substring(0, 4);
		  // Matching ignores case, and the contains check keeps a name from being added twice
		  // across the three passes, so closer matches come first. Example: for "Steve" the prefix
		  // is "Stev"; a player "stern" is added in the 3-letter pass and "Stx" in the 2-letter
		  // pass.
		  for(ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
		   if(player.getName().toLowerCase().startsWith(name.toLowerCase()) 
		     && !list.contains(player.getName())) {
		    list.add(player.getName());
		   }
		  }
		  name = name.substring(0, 3);
		  for(ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
		   if(player.getName().toLowerCase().startsWith(name.toLowerCase()) 
		     && !list.contains(player.getName())) {
		    list.add(player.getName());
		   }
		  }
		  name = name.substring(0, 2);
		  for(ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
		   if(player.getName().toLowerCase().startsWith(name.toLowerCase()) 
		     && !list.contains(player.getName())) {
		    list.add(player.getName());
		   }
		  }
		  return list;
	}
}
