/**
 * Callbacks a GameCanvasBase makes on its current screen: pause, update, keys, paint.
 */
public interface GameScreen {
	
	public void onPause();
	
	public void onUpdate();
	
	public void onKeyReleased(int key);
	
	public void onKeyPressed(int key);
	
	public void onPaint(SpriteSheet g);
}
