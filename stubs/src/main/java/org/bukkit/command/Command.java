// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit.command;

/** A command from plugin.yml, as the server hands it to the plugin. */
public class Command {
}
