/*
 * Helpers that set, clear and test bits in an int used as a set of flags. The interaction
 * preference stores such a field, with getDefaultFlags supplying its initial value.
 */
package app.map;

/** Util class for bit flags.
 * 
 * {@link #setFlag(int, int, boolean)} */
public abstract class BitFlags {
	
	/** 
	 * Set or clear the given bit mask in the bit field
	 * @param set set to true to set the given bits, false to clear them.
	 */
	public static int setFlag(int bitField,int bitPosition,boolean set) {
		if(set) {
			// bitPosition is used as a mask, not a shift count. For example, setFlag(5, 4, false)
			// gives 5 & ~4 = 1, and setFlag(0, 6, true) sets two bits at once.
			return bitField | bitPosition;
		} else {
			return bitField & (~bitPosition);
		}
	}
	
	/** @return Default flags */
	public static int getDefaultFlags() {
		// setFlag(0,1,true) gives 1, then setFlag(1,2,true) gives 3, so bits 1 and 2 are set.
		return setFlag(setFlag(0,1,true),2,true);
	}
	
	public static boolean hasBit1(int bitField) {
		return (bitField & 1) == 1;
	}
	
	public static boolean hasBit2(int bitField) {
		return (bitField & 2) == 2;
	}
	
	public static boolean hasBit4(int bitField) {
		return (bitField & 4) == 4;
	}
	
	public static boolean hasBit8(int bitField) {
		return (bitField & 8) == 8;
	}
	
	public static boolean hasBit16(int bitField) {
		return (bitField & 16) == 16;
	}
}
