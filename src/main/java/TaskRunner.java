/**
 * Runs a single task
 */
class TaskRunner implements Runnable {

	protected final MainForm controller;
	private TaskListener listener;
	
	/**
	 * Creates a new task runner
	 * 
	 * @param controller The calling controller
	 */
	public TaskRunner(MainForm controller) {
		this.controller = controller;
	}
	
	/**
	 * Runs the task
	 */
	public final void run() {
		try {
			if (listener != null) {
				listener.notifyStart();
			}
			
			doTask();
			
			if (listener != null) {
				listener.notifySuccess();
			}
		} catch (Exception ex) {
			if (listener != null) {
				listener.notifyError(ex);
			}
		}
	}
	
	/**
	 * This method is overriden to run the task
	 */
	protected void doTask() {
	}
	
	/**
	 * Sets the task listener notified before the task runs and of success and error events
	 * 
	 * @param listener The listener that gets notified
	 */
	public final void setListener(TaskListener listener) {
		this.listener = listener;
	}
}
