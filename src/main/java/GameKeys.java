import javax.microedition.lcdui.Canvas;

/**
 * Key state bits: 0x1 up, 0x2 down, 0x4 left, 0x8 right, 0x10 fire, 0x20 to 0x4000 digits 0 to 9,
 * 0x8000 star, 0x10000 pound, 0x20000 and 0x40000 soft keys.
 */
public final class GameKeys {
/** Game-action key codes, set by `initKeys`. */
	private static int upKey;
	private static int downKey;
	private static int leftKey;
	private static int rightKey;
	private static int fireKey;

/** Soft-key codes, set by `initKeys`. */
	private static int softKeyLeft = 1000;
	private static int softKeyRight = 2000;

/** Bitwise current key state. */
	static int keyState;
/** Bitwise key state bits changed by the last `setKeyDown`. */
	static int keyChanges;

/**
 * Initialises the key codes.
 * @param canvas Canvas to be used; must not be null.
 */
	static void initKeys (Canvas canvas) {
		// A null canvas throws instead of leaving the key codes at their defaults.
		if (canvas != null) {

			softKeyLeft = 21;
			softKeyRight = 22;

			upKey = 1;
			downKey = 2;
			leftKey = 3;
			rightKey = 4;
			fireKey = 5;

		} else {
			throw new IllegalArgumentException ("n");
		}
	}


	static final boolean isUp (int keyCode) {
		// Zero is never a key, so it must not match a game-action code that is still zero before
		// initKeys runs.
		if (keyCode == 0) {
			return false;
		}

		// The sign is dropped so that negative and positive forms of the same code match alike.
		final int code = Math.abs (keyCode);
		return code == upKey || code == Canvas.KEY_NUM2;
	}


	static final boolean isDown (int keyCode) {
		if (keyCode == 0) {
			return false;
		}

		final int code = Math.abs (keyCode);
		return code == downKey || code == Canvas.KEY_NUM8;
	}


	static final boolean isLeft (int keyCode) {
		if (keyCode == 0) {
			return false;
		}

		final int code = Math.abs (keyCode);
		return code == leftKey || code == Canvas.KEY_NUM4;
	}


	static final boolean isRight (int keyCode) {
		if (keyCode == 0) {
			return false;
		}

		final int code = Math.abs (keyCode);
		return code == rightKey || code == Canvas.KEY_NUM6;
	}


	static final boolean isFire (int keyCode) {
		if (keyCode == 0) {
			return false;
		}

		final int code = Math.abs (keyCode);
		return code == fireKey || code == Canvas.KEY_NUM5;
	}

	/**
	 * Returns true if `keyCode` represents the left soft button. (softKeyLeft = 1000; softKeyRight = 2000; until `initKeys`)
	 * @param keyCode Code to be read.
	 * @return true if `keyCode` represents the left soft button; false otherwise.
	 */
	static final boolean isSoftLeft (int keyCode) {
		if (keyCode == 0) {
			return false;
		}

		final int code = Math.abs (keyCode);

		if (code == softKeyLeft) {
			return true;
		}

		return false;
	}

	/**
	 * Returns true if `keyCode` represents the right soft button.
	 * @param keyCode Code to be read.
	 * @return true if `keyCode` represents the right soft button; false otherwise.
	 */
	static final boolean isSoftRight (int keyCode) {
		if (keyCode == 0) {
			return false;
		}
		final int code = Math.abs (keyCode);
		if (code == softKeyRight) {
			return true;
		} else {
			return false;
		}
	}


	/** Sets a state for a key press, relative to current state. */
	static int setKeyDown (int key) {
		final int keyCode = Math.abs (key);
		final int oldState = keyState;

		if (isFire (keyCode)) {
			keyState |= 0x10;
		} else if (isLeft (keyCode)) {
			keyState |= 4;
		} else if (isRight (keyCode)) {
			keyState |= 8;
		} else if (isUp (keyCode)) {
			keyState |= 1;
		} else if (isDown (keyCode)) {
			keyState |= 2;
		}

		// Digit keys map to bits 5 to 14, above the five direction and fire bits; for example
		// KEY_NUM5 sets 1 << 10, so the 5 key sets bit 0x10 (fire) and bit 0x400 together.
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			keyState |= 0x1 << (keyCode - Canvas.KEY_NUM0 + 5);
		} else if (keyCode == Canvas.KEY_STAR) {
			keyState |= 0x8000;
		} else if (keyCode == Canvas.KEY_POUND) {
			keyState |= 0x10000;
		} else if (isSoftLeft (keyCode)) {
			keyState |= 0x20000;
		} else if (isSoftRight (keyCode)) {
			keyState |= 0x40000;
		}

		// Only bits newly set by this press appear here, since presses only OR bits in; a repeated
		// press of a held key yields zero.
		keyChanges = oldState ^ keyState;
		return keyState;
	}

	/** Clears the state for a key release, relative to current state. */
	static int setKeyUp (int key) {
		final int keyCode = Math.abs (key);

		if (isFire (keyCode)) {
			keyState &= ~0x10;
		} else if (isLeft (keyCode)) {
			keyState &= ~0x4;
		} else if (isRight (keyCode)) {
			keyState &= ~0x8;
		} else if (isUp (keyCode)) {
			keyState &= ~0x1;
		} else if (isDown (keyCode)) {
			keyState &= ~0x2;
		}

		// Release clears the same bit the matching press set; keyChanges stays as the last press
		// left it.
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			keyState &= ~(0x1 << ((keyCode - Canvas.KEY_NUM0) + 5));
		} else if (keyCode == Canvas.KEY_STAR) {
			keyState &= ~0x8000;
		} else if (keyCode == Canvas.KEY_POUND) {
			keyState &= ~0x10000;
		} else if (isSoftLeft (keyCode)) {
			keyState &= ~0x20000;
		} else if (isSoftRight (keyCode)) {
			keyState &= ~0x40000;
		}

		return keyState;
	}
}
