/*
 * A Command that also carries a title and help text beside its label. The short constructor sets
 * only the title and label, so help stays null.
 */
import javax.microedition.lcdui.Command;

final class TextCommand extends Command {

    // <editor-fold defaultstate="collapsed" desc="Variables">
    private final String tag = null, help, title;
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Constructor">

    public TextCommand(String title, String label, int type, int priority) {
        this(null, type, priority, title, null, label);
    }

    public TextCommand(String tag, int type, int priority, String title, String help, String label) {
        // Command shows only the label; title and help can be read back through the getters.
        super(label, type, priority);
        this.title = title;
        this.help = help;
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Getters">

    public final String getTag() {
        return tag;
    }

    public final String getHelp() {
        return help;
    }

    public final String getTitle() {
        return title;
    }
    // </editor-fold>
}
