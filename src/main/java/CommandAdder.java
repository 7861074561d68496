import javax.microedition.lcdui.Command;

/**
 * A listener that adds a command to the controller
 */
final class CommandAdder implements TaskListener {
	private final MainForm controller;
	private final Command command;
	
	/**
	 * Creates a new command adder
	 * 
	 * @param controller The controller to add the command to
	 * @param cmd The command to add
	 */
	public CommandAdder(MainForm controller, Command cmd) {
		this.controller = controller;
		this.command = cmd;
	}
	
	/**
	 * Called when the task is successful
	 */
	public final void notifySuccess() {
		// The command is added only after the task succeeds; a failure shows the error instead.
		controller.addCommand(command);
	}
	
	/**
	 * Called before the task runs
	 */
	public final void notifyStart() {
	}
	
	/**
	 * Called when an error occurs
	 * 
	 * @param ex The exception/error that occurred
	 */
	public final void notifyError(Exception ex) {
		controller.showError(ex);
	}
}
