import javax.microedition.lcdui.Display;

/**
 * Vibration, switched off by the vibration setting.
 */
final class Effects {
	static boolean vibrationOff;
	private static Display display;

	Effects(Display d) {
		display = d;
	}

	static void vibrate(int ms) {
		if (!vibrationOff) {
			display.vibrate(ms);
		}
	}
}
