import javax.microedition.lcdui.Canvas;

/**
 * Static key handling: maps the key codes of a Canvas to a key mask.
 * Call initKeys() to set up the key mapping, then pressKey() and releaseKey()
 * from the key events; isUp(), isDown() etc. tell which direction a key code is.
 */
public final class KeyStates
{
	//sets the key codes used for the directions and soft keys
	static void initKeys(Canvas can)
	{
		// Only null is rejected; the codes set below are the same for every canvas.
		if (can == null) throw new IllegalArgumentException("n");
	{
				keyUp	= -1;
				keyDown = -2;
				keyLeft = -3;
				keyRight= -4;
				keyFire = -5;
				keySoftLeft = -6;
				keySoftRight = -7;
		}
	}

	/**
	 * Until initKeys runs, the directions and fire are 0 and the soft keys are 1000 and 2000.
	 */
	static private int
		keyUp, keyDown, keyLeft, keyRight, keyFire,
		//softkeys:
		keySoftLeft=1000,keySoftRight=2000;

	//keep track of keymask, so all routines can access it
	static int keyMask;
	/** This flag is set when a key is pressed, so that the processes can test to see if the key was recently pressed*/
	static int keyChanged;


	/**
	 * A code of 0 never matches, so an uninitialised direction (0) cannot fire. Digits 2, 8, 4, 6
	 * and 5 also count as directions.
	 */
	static final boolean isUp(int k){	if (k==0) { return false; } return (k==keyUp  | k=='2');}
	static final boolean isDown(int k){	if (k==0) { return false; } return (k==keyDown | k=='8');}
	static final boolean isLeft(int k){	if (k==0) { return false; } return (k==keyLeft | k=='4');}
	static final boolean isRight(int k){if (k==0) { return false; } return (k==keyRight | k=='6');}
	static final boolean isFire(int  k){if (k==0) { return false; } return (k==keyFire | k=='5');}
	
	static final boolean isSoftLeft(int  k){ if (k==0) { return false; } if (k==keySoftLeft) return true; else return false;}
	static final boolean isSoftRight(int  k){ if (k==0) { return false; } if (k==keySoftRight) return true; else return false;}

	/*
	 * sets the bits of the pressed key in keyMask and the changed bits in keyChanged
	 * returns the updated keyMask*/
	static int pressKey(int keyCode)
	{
		final int prev = keyMask;
		// Only one direction bit is set per code, with fire tested first. The digit chain below
		// runs as well, so '2' sets 0x01 and 1<<7, giving 0x81.
		if (isFire(keyCode))keyMask|=0x10;
		else
		if (isLeft(keyCode))keyMask|=0x04;
		else
		if (isRight(keyCode))keyMask|=0x08;
		else
		if (isUp(keyCode))keyMask|=0x01;
		else
		if (isDown(keyCode))keyMask|=0x02;
		
		// '0' to '9' take 0x20 to 0x4000, below '*' at 0x8000.
		if (keyCode>='0' && keyCode<='9')
			//digit keys take bits 5 to 14
			keyMask |= 1<<(keyCode-'0'+5);
		else if (keyCode=='*')keyMask|=0x8000;
		else if (keyCode=='#')keyMask|=0x10000;
		else if (isSoftLeft(keyCode))keyMask |= 0x0020000;
		else if (isSoftRight(keyCode))keyMask |= 0x0040000;

		// Pressing a key that is already held gives 0 here. Releases never update keyChanged.
		keyChanged = keyMask^prev;
		return keyMask;
	}
	/*
	 * clears the bits of the released key in keyMask
	 * returns the updated keyMask*/
	static int releaseKey(int keyCode)
	{
		if (isFire(keyCode))keyMask&=~0x10;
		else
		if (isLeft(keyCode))keyMask&=~0x04;
		else
		if (isRight(keyCode))keyMask&=~0x08;
		else
		if (isUp(keyCode))keyMask&=~0x01;
		else
		if (isDown(keyCode))keyMask&=~0x02;
		
		if (keyCode>='0' && keyCode<='9')
			keyMask &= ~(1<<(keyCode-'0'+5));
		else if (keyCode=='*')keyMask&=~0x8000;
		else if (keyCode=='#')keyMask&=~0x10000;
		else if (isSoftLeft(keyCode))keyMask &= ~0x0020000;
		else if (isSoftRight(keyCode))keyMask &= ~0x0040000;

		return keyMask;
	}
}
