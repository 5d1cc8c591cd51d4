package app.map;

/**
 * Swaps characters in place and reverses; unscramble undoes these steps in the opposite order.
 */
public abstract class StringScrambler {

	// placeholder scramble key
	private static final int[] SCRAMBLE_KEY = new int[] {1};
	
	/**
	 * Performs weak scrambling on an input string based on the scramble key.
	 */
	public static String scramble(final String input) {
		// Empty or one-character input skips the loop, so only the reverse step runs.
		StringBuilder inputx = new StringBuilder(input);
		int pos = 0 + SCRAMBLE_KEY[0];
		int swapPos = 0;
		char tmpChar;
		int keyIndex = 0;
		// Each swap touches two positions not used by any other swap, so running the same swaps
		// again undoes them.
		while(pos < inputx.length()) {
			tmpChar = inputx.charAt(swapPos);
			inputx.setCharAt(swapPos, inputx.charAt(pos));
			inputx.setCharAt(pos, tmpChar);
			keyIndex++;
			if(keyIndex == SCRAMBLE_KEY.length)
				keyIndex = 0;
			swapPos = pos + 1;
			pos = (pos+1) + SCRAMBLE_KEY[keyIndex];
		}
		// Reversal comes last here, so unscramble must reverse first.
		return inputx.reverse().toString();
	}
	
	/**
	 * Unscrambles string that's been scrambled, reverses the order of the operation.
	 */
	public static String unscramble(final String scrambledInput) {
		// Reverses first, then repeats the identical swap sequence, which cancels the swaps made
		// by scramble.
		StringBuilder inputx = new StringBuilder(scrambledInput).reverse();
		int pos = 0 + SCRAMBLE_KEY[0];
		int swapPos = 0;
		char tmpChar;
		int keyIndex = 0;
		while(pos < inputx.length()) {
			tmpChar = inputx.charAt(swapPos);
			inputx.setCharAt(swapPos, inputx.charAt(pos));
			inputx.setCharAt(pos, tmpChar);
			keyIndex++;
			if(keyIndex == SCRAMBLE_KEY.length)
				keyIndex = 0;
			swapPos = pos + 1;
			pos = (pos+1) + SCRAMBLE_KEY[keyIndex];
		}
		return inputx.toString();
	}
}
