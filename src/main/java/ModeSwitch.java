/**
 * Stores the last mode set in mode (-1 before any call) and passes each mode to Indicator.setMode;
 * modes 2 and 6 pass true as the second argument and all others pass false.
 */
final class ModeSwitch {
	public int mode = -1;

	private static void applyMode(int mode, int once) {
		// Only modes 2 and 6 pass once 0 and so loop.
		Indicator.setMode(mode, once == 0);
	}

	final void switchToMode2() {
		applyMode(2, 0);
		mode = 2;
	}

	final void switchToMode3() {
		applyMode(3, 1);
		mode = 3;
	}

	public final void switchToMode4() {
		applyMode(4, 1);
		mode = 4;
	}

	public final void switchToMode1() {
		applyMode(1, 1);
		mode = 1;
	}

	public final void switchToMode0() {
		applyMode(0, 1);
		mode = 0;
	}

	public final void switchToMode5() {
		applyMode(5, 1);
		mode = 5;
	}

	public final void switchToMode6() {
		applyMode(6, 0);
		mode = 6;
	}

}
