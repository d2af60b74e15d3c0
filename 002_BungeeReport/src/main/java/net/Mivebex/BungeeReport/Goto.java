/*
 * Moves the sending player to whatever backend server a named online player is on. execute checks
 * the permission, then the argument count, then looks up the target, and builds every reply from
 * the shared static main.config "Prefix" plus a message body. guess supplies prefix-based name
 * matches among online players, which execute consults when no exact match exists.
 */
package net.Mivebex.BungeeReport;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class Goto extends Command {

	main plugin;

	public Goto(String name) {
		super(name);
	}

	@SuppressWarnings("deprecation")
	public void execute(CommandSender sender, String[] args) {
		if (!sender.hasPermission("BungeeReport.goto")) {
			// Config text uses & for colour codes, so it is rewritten to § before sending; the
			// same conversion repeats for each reply.
			String prefix = main.config.getString("Prefix");
			prefix = prefix.replace("&", "§");
			String msg = main.config.getString("NoPermissions");
			msg = msg.replace("&", "§");
			String noPerms = prefix + msg;
			sender.sendMessage(noPerms);
			return;
		}

		if (args.length < 1) {
			String prefix = main.config.getString("Prefix");
			prefix = prefix.replace("&", "§");
			String use = main.config.getString("use-goto");
			use = use.replace("&", "§");
			sender.sendMessage(prefix + use);
			return;
		}
		// Senders that are not players, such as the console, pass both checks above but get no
		// reply and nothing happens.
		if (sender instanceof ProxiedPlayer) {
			ProxiedPlayer player = (ProxiedPlayer) sender;
			// Only the first argument is used; a null result means no online player has that name.
			ProxiedPlayer target = ProxyServer.getInstance().getPlayer(args[0]);
			if (target != null) {
				// The sender is sent to the target's current server, not to the target's position
				// on that server.
				player.connect(target.getServer().getInfo());
				String prefix = main.config.getString("Prefix");
				prefix = prefix.replace("&", "§");
				player.sendMessage(prefix + "§aDu bist nun auf Server §6" + target.getServer().getInfo().getName()
						+ " §abei §6" + target.getDisplayName() + "§a.");
				return;
			} else {
				if (guess(args[0]).size() > 0) {
					String prefix = main.config.getString("Prefix");
					prefix = prefix.replace("&", "§");
					player.sendMessage(prefix + "§cDer Spieler §6" + args[0] + " §cwurde nicht gefunden!");
					return;
				} else {
					String prefix = main.config.getString("Prefix");
					prefix = prefix.replace("&", "§");
					player.sendMessage(prefix + "§cDer Spieler §6" + args[0] + " §cwurde nicht gefunden!");
					return;
				}
			}
		}
	}

	/**
	 * Collects online player names sharing a case-insensitive prefix with str, trying the first 4,
	 * then 3, then 2 characters. Input shorter than 4 returns an empty list. Example: "Steve"
	 * matches "stem" at 3, "Star" at 2. Names keep first-match order and appear once.
	 */
	public List<String> guess(String str) {
		ArrayList<String> list = new ArrayList<String>();
		if (str.length() < 4)
			return list;
		str = str.substring(0, 4);
		for (ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
			if (player.getName().toLowerCase().startsWith(str.toLowerCase()) && !list.contains(player.getName()))
				list.add(player.getName());
		}
		// Each pass shortens the previous prefix, so "Steve" is tried as "Stev", then "Ste", then
		// "St", and earlier matches stay first.
		str = str.substring(0, 3);
		for (ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
			if (player.getName().toLowerCase().startsWith(str.toLowerCase()) && !list.contains(player.getName()))
				list.add(player.getName());
		}
		str = str.substring(0, 2);
		for (ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
			if (player.getName().toLowerCase().startsWith(str.toLowerCase()) && !list.contains(player.getName()))
				list.add(player.getName());
		}
		return list;
	}
}
