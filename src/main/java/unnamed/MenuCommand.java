package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A soft key command that carries the command id SoftkeyScreen hands to the ActionProcessor.
 */
public final class MenuCommand extends Command {
    public String label;
    public int commandId;
    public int commandType;
    public int priority;

    public MenuCommand(String label, int commandId) {
        this(label, Command.SCREEN, 1, commandId);
    }

    public MenuCommand(String label, int commandType, int priority, int commandId) {
        super(label, commandType, priority);
        this.label = label;
        this.commandType = commandType;
        this.priority = priority;
        this.commandId = commandId;
    }
}
