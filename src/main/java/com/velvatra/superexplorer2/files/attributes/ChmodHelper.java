/*
 * Holds a Unix permission string such as "-rwxr-xr-x" together with its numeric mode, and keeps
 * both in step as bits are toggled. The constructor turns characters 1 to 9 into nine flags
 * weighted by permTab, then reads setuid, setgid and sticky from the execute slots. set and
 * setSpecial adjust the mode by the same weights and rewrite the matching character of modeText.
 */
package com.velvatra.superexplorer2.files.attributes;

public class ChmodHelper {
	
	private static final int[] permTab = {256, 128, 64, 32, 16, 8, 4, 2, 1};
	private static final char[] permChars = {'r', 'w', 'x'};
	private static final char[] specialChars = {'S', 'S', 'T', 's', 's', 't'};
	
	private boolean[] permissionBits = {false, false, false, false, false, false, false, false, false};
	private boolean setuid;
	private boolean setgid;
	private boolean sticky;
	private int mode;
	private StringBuilder modeText;
	
	public ChmodHelper(String modeString) {
		
		int localCounter = 0;
		for (int i = 0; i < 3; i++)
			for (int u = 0; u < 3; u++) {
				char ch = modeString.charAt(localCounter + 1);
				// Any lowercase letter counts as set, so 's' and 't' mark execute as on while 'S'
				// and 'T' leave it off. For example, "-rwsr-xr-x" gives 256+128+64+32+8+4+1 = 493,
				// and the setuid check below adds 2048 for a total of 2541, octal 4755.
				if (ch != '-' && Character.isLowerCase(ch)) {
					permissionBits[localCounter] = true;
					mode += permTab[localCounter];
				}
				localCounter++;
			}
		
		if (Character.toLowerCase(modeString.charAt(3)) == 's') {
			mode += 2048;
			setuid = true;
		}
		if (Character.toLowerCase(modeString.charAt(6)) == 's') {
			mode += 1024;
			setgid = true;
		}
		if (Character.toLowerCase(modeString.charAt(9)) == 't') {
			mode += 512;
			sticky = true;
		}
		modeText = new StringBuilder(modeString);
	}
	
	public void setOwner(boolean set, char permChar) {
		set(indexOf(permChar), set, permChar);
	}
	
	public void setGroup(boolean set, char permChar) {
		set(indexOf(permChar) + 3, set, permChar);
	}
	
	public void setGlobal(boolean set, char permChar) {
		set(indexOf(permChar) + 6, set, permChar);
	}
	
	public boolean can(int bit) {
		return bit < permissionBits.length && permissionBits[bit];
	}
	
	public boolean isSetuid() {
		return setuid;
	}
	
	public boolean isSetgid() {
		return setgid;
	}
	
	public boolean isSticky() {
		return sticky;
	}
	
	@Override
	public String toString() {
		return modeText.toString();
	}
	
	public String toOctalString() {
		StringBuilder builder = new StringBuilder(Integer.toOctalString(mode));
		// Pads short results to three digits: mode 0 gives "000" and mode 8 gives "010".
		if (builder.length() == 1) {
			builder.insert(0, "00");
		} else if (builder.length() == 2) {
			builder.insert(0, "0");
		}
		return builder.toString(); 
	}
	
	/**
	 * bit runs from 0 to 8, and its character sits at bit+1 because index 0 holds the file type. A
	 * call that leaves the flag unchanged does nothing, so a weight is never counted twice.
	 */
	void set(int bit, boolean set, char permChar) {
		if (set != permissionBits[bit]) {
			permissionBits[bit] = set;
			
			if (set) {
				mode += permTab[bit];
				modeText.setCharAt(bit + 1, permChar);
			} else {
				mode -= permTab[bit];
				modeText.setCharAt(bit + 1, '-');
			}
			
			if (bit == 2 && setuid || bit == 5 && setgid) {
				modeText.setCharAt(bit + 1, permissionBits[bit] ? 's' : 'S');
			} else if (bit == 8 && sticky) {
				modeText.setCharAt(bit + 1, permissionBits[bit] ? 't' : 'T');
			}
		}
	}
	
	/**
	 * Any character other than 'r', 'w' or 'x' returns 0, so it acts on the read slot.
	 */
	int indexOf(char permChar) {
		for (int i = 0; i < permChars.length; i++)
			if (permChars[i] == permChar) {
				return i;
			}
		return 0;
	}
	
	/**
	 * A flag of 1024 selects setgid and 512 selects sticky; every other value, 2048 included,
	 * falls to the default branch and changes setuid. Clearing a special bit puts back the plain
	 * 'x' or '-' taken from the execute flag.
	 */
	public void setSpecial(boolean set, int flag) {
		switch (flag) {
			default:
				if (setuid != set) {
					setuid = set;
					if (set) {
						mode += 2048;
						modeText.setCharAt(3, permissionBits[2] ? 's' : 'S');
					} else {
						mode -= 2048;
						modeText.setCharAt(3, !permissionBits[2] ? '-' : 'x');
					}
				}
				break;
			
			case 1024:
				if (setgid != set) {
					setgid = set;
					if (set) {
						mode += 1024;
						modeText.setCharAt(6, permissionBits[5] ? 's' : 'S');
					} else {
						mode -= 1024;
						modeText.setCharAt(6, !permissionBits[5] ? '-' : 'x');
					}
				}
				break;
				
			case 512:
				if (sticky != set) {
					sticky = set;
					if (set) {
						mode += 512;
						modeText.setCharAt(9, permissionBits[8] ? 't' : 'T');
					} else {
						mode -= 512;
						modeText.setCharAt(9, !permissionBits[8] ? '-' : 'x');
					}
				}
				break;
		}
	}
}
