/*
 * Reads game info from /info.txt on construction. initRegistration then builds the country list
 * either from numbered application properties, when distribution contains "JAD", or from /reg.txt,
 * and falls back to the file when the properties are incomplete or fail to parse. Parsed lines are
 * kept in countryLines and become MenuItem entries. selectCountry turns one chosen line, plus
 * codes built from gameCode, the "gzid" record and GameScreen.storageKey, into infoLine1 and
 * infoLine2. loadInfo must have filled gameCode and distribution before either step runs.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class GameRegistry {

	/**
	 * Set by parseCountries to the matching line's index plus 2 when that line's field 1 equals
	 * countrySetting, and to 0 otherwise; a match at index 1 gives 3.
	 */
	private int originalIndex;
	/**
	 * When true, a successful parse stores the text in the "registration" record store and fills
	 * countryFields and the menu entries.
	 */
	public static boolean autoRegister = true;
	/**
	 * Index into both countries and countryLines read by selectCountry; it stays -1 until
	 * something sets it.
	 */
	public static int currentIndex = -1;

	/**
	 * 2 when reading /reg.txt and 3 when lines come from properties; mode 3 lets parseCountries
	 * keep lines with fewer than ten fields.
	 */
	public int registrationMode;

	public static String infoLine1 = "";
	public static String infoLine2 = "";

	public static String gameCode;
	public static String distribution;

	// /////////////////////////////////////////////////////////////////////////
	// internal data and registry state information

	public static Vector countryLines;
	public static int countrySetting;
	public static String[] countryFields;
	public static MenuItem[] countries;

	/**
	 * Fourteen consonants times five vowels give the 70 syllables that encodeSyllables uses as
	 * base-70 digits.
	 */
	public static String[] consonants = { "b", "d", "f", "g", "h", "k", "l", "m", "n", "p", "s", "t", "v", "z" };
	public static String[] vowels = { "a", "e", "i", "o", "u" };

	public static boolean booting = true;
	public static boolean sizeCheckOn = false;
	public static boolean canvasHidden = false;
	public static boolean locked = false;

	// /////////////////////////////////////////////////////////////////////////

	public static Random random = new Random();

	private static void resetCountry() {
		countrySetting = -1;
	}

	public GameRegistry() {
		loadInfo();
	}

	public final void initRegistration() {
		if (distribution.indexOf("JAD") != -1) {
			loadCountriesFromProperties();
		} else {
			loadRegFile();
		}

		if (distribution.indexOf("NOR") != -1) {
		}
		if (distribution.indexOf("WNU") != -1) {
		}
		if (distribution.indexOf("WGU") != -1) {
		}
		if (distribution.indexOf("WOG") != -1) {
			MenuScreen.hideOptions = true;
		}
		if (distribution.indexOf("WAP") != -1) {
		}
		if (distribution.indexOf("PAY") != -1) {
		}
		if (distribution.indexOf("SC2") != -1) {
		}
		if (distribution.indexOf("SC3") != -1) {
		}
		if (distribution.indexOf("SC4") != -1) {
		}
	}

	// /////////////////////////////////////////////////////////////////////////

	private String readRegFile() {
		// read the bytes of reg.txt enclosed in the jar
		try {
			// available() is taken as the whole resource size. Any exception makes the method
			// return null.
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/reg.txt"));
			byte[] bytes = new byte[dis.available()];
			dis.read(bytes);

			return new String(bytes, "UTF-8");
		} catch (Exception e) {
		}
		return null;
	}

	// load the reg.txt file enclosed in the jar
	private void loadRegFile() {
		registrationMode = 2;
		String str = readRegFile();
		// The short-circuit order matters: parsing, which replaces countryLines and may save the
		// text, only runs on text that has passed verifyChecksum.
		if ((str == null) || !verifyChecksum(str) || !parseCountries(str)) {
			return;
		}

	}

	/**
	 * Builds one line per countryN property in the file's ';' layout: name, id, 1, text1, text2,
	 * number1, number2, cost1, cost2, 225, ending with '\r'. For country1 = "A;x" the line begins
	 * "A;0;1;". A missing property makes the method load the file instead, and so does a failed
	 * parse of the built text.
	 */
	private void loadCountriesFromProperties() {
		registrationMode = 3;
		boolean error = false;
		String newLine = "";

		if (getAppProperty("country1") != null) {
			int countryCount = 0;
			// Counting stops at the first gap, so country1, country2 and country4 give two
			// entries.
			while (getAppProperty("country" + (countryCount + 1)) != null) {
				countryCount++;
			}
			if (countryCount == 0) {
				error = true;
			}

			for (int i = 0; i < countryCount; i++) {
				String country = getAppProperty("country" + (i + 1));
				if (country == null) {
					error = true;
					break;
				}

				// separate description part
				int comma = country.indexOf(";");
				if (comma == -1) {
					newLine += country.trim();
				} else {
					newLine += country.substring(0, comma).trim();
				}

				// the country index serves as its id
				int cc = i;
				newLine += ";" + cc + ";1;";

				String text1 = getAppProperty("country" + (i + 1) + "_text1");
				if (text1 == null) {
					error = true;
					break;
				}
				// Both texts keep a space before ';', which is why selectCountry collapses a
				// double space after appending a code.
				newLine += text1.trim() + " ;";

				String text2 = getAppProperty("country" + (i + 1) + "_text2");
				if (text2 == null) {
					error = true;
					break;
				}
				newLine += text2.trim() + " ;";

				String number1 = getAppProperty("country" + (i + 1) + "_number1");
				if (number1 == null) {
					error = true;
					break;
				}
				newLine += number1.trim() + ";";

				String number2 = getAppProperty("country" + (i + 1) + "_number2");
				if (number2 == null) {
					error = true;
					break;
				}
				newLine += number2.trim() + ";";

				String cost1 = getAppProperty("country" + (i + 1) + "_cost1");
				if (cost1 == null) {
					error = true;
					break;
				}
				newLine += cost1.trim() + ";";

				String cost2 = getAppProperty("country" + (i + 1) + "_cost2");
				if (cost2 == null) {
					error = true;
					break;
				}
				newLine += cost2.trim() + ";";

				newLine += "225;";

				newLine += '\r';
			}
		} else {
			error = true;
		}

		if (error) {
			loadRegFile();
			return;
		}

		// Wrapping the lines in a [Countries] section closed by [end] lets parseCountries read
		// them as it reads the file.
		if (!parseCountries("[Countries]\r" + newLine + "[end]" + '\r')) {
			loadRegFile();
		}
	}

	// returns app property of midlet
	private static String getAppProperty(String name) {
		return GameMidlet.inst.getAppProperty(name);
	}

	// checks validity of registration file in byte form
	private static boolean verifyChecksum(String text) {
		// Each line containing ';' ends in a ten-character decimal code. The rest of all such
		// lines is joined, and each UTF-8 byte b at index i adds b + 719 % b + i to fileInt. If
		// the joined bytes were 65 and 66, fileInt is 69 + 126 = 195 and 479001599 % 195 = 89, so
		// any line ending in "0000000089" makes the text valid.
		try {
			if (text.equals("")) {
				return false;
			}
			String[] lines = split(text, '\r');
			text = "";
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].indexOf(";") != -1) {
					text += lines[i].substring(0, lines[i].length() - 10);
				}
			}
			byte[] bytes = text.getBytes("UTF-8");
			long fileInt = 0;
			for (int i = 0; i < bytes.length; i++) {
				int b;
				if (bytes[i] < 0) {
					b = bytes[i] + 256;
				} else {
					b = bytes[i];
				}
				// A zero byte here, or a fileInt of 0 below, throws ArithmeticException and yields
				// false. A ';' line shorter than ten characters also yields false.
				long newInt = b + (719 % b) + i;
				fileInt += newInt;
			}
			long checkCode = (479001599 % fileInt) % 987654321;

			for (int i = 0; i < lines.length; i++) {
				if (lines[i].indexOf(";") != -1) {
					if (checkCode == Long.parseLong(lines[i].substring(lines[i].length() - 10, lines[i].length()))) {
						// there was a valid line
						return true;
					}
				}
			}
			return false;
		} catch (Exception e) {
		}
		return false;
	}

	private static String firstField(String source, char separator) {
		String[] fields = split(source, separator);
		return fields[0];
	}

	/**
	 * The array is sized by counting separators, so a trailing separator leaves a final empty
	 * field and "a;;b" gives "a", "", "b". A separator at position 0 does not advance the index,
	 * so ";a" gives "a" followed by an unused "". Every '\n' is dropped, which lets "\r\n" text
	 * split cleanly on '\r'.
	 */
	private static String[] split(String source, char separator) {
		if (source != null) {
			int dec = 1;
			for (int i = 0; i < source.length(); i++) {
				if (source.charAt(i) == separator) {
					dec++;
				}
			}
			int index = 0;
			String[] fields = new String[dec];
			for (int i = 0; i < fields.length; i++) {
				fields[i] = "";
			}
			for (int i = 0; i < source.length(); i++) {
				if (source.charAt(i) == separator) {
					if (i != 0) {
						index++;
					}
				} else if (source.charAt(i) != '\n') {
					fields[index] += "" + source.charAt(i);
				}
			}

			return fields;
		} else {
			return null;
		}
	}

	// saves a valid licence text into rms
	private static void saveRegistration(String regFileAsString) {
		// Record 1 holds the text. It is added when the store is still empty (next id 1) and
		// overwritten otherwise; failures are ignored.
		try {
			RecordStore rs = RecordStore.openRecordStore("registration", true);

			byte[] data = regFileAsString.getBytes("UTF-8");
			if (rs.getNextRecordID() == 1) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}

			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	// returns true if regfile was valid
	private boolean parseCountries(String text) {
		// mode is -1 between sections, 0 inside [GameInfo] and 1 inside [Countries], and [end]
		// closes either section; only [Countries] lines are kept. Any exception, such as a
		// non-numeric field 1, returns false.
		String[] lines = split(text, '\r');

		int mode = -1;

		countryLines = new Vector();

		try {
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i];
				if (!line.equals("")) {
					if (mode == -1) {
						if (line.indexOf("[GameInfo]") != -1) {
							mode = 0;
						} else if (line.indexOf("[Countries]") != -1) {
							mode = 1;
						}
					} else {
						if (line.indexOf("[end]") != -1) {
							mode = -1;
						} else {
							if (mode == 0) {
								if (registrationMode == 0 && line.indexOf("no") == -1 && line.indexOf("yes") != -1) {
								}
							} else if (mode == 1) {
								countryLines.addElement(line);
							}
						}
					}
				}
			}

			if (countryLines.size() == 0) {
				return false;
			}

			// traverse over all lines, drop invalid ones and find the saved country
			// lines is clear (no comments, no section names)
			originalIndex = 0;
			for (int i = 0; i < countryLines.size(); i++) {
				String line = (String) countryLines.elementAt(i);

				String[] fields = split(line, ";".charAt(0));
				if ((fields == null) || ((fields.length < 10) && (registrationMode != 3))) {
					countryLines.removeElementAt(i);
					// Stepping i back keeps the element that moved into the removed slot from
					// being skipped.
					i--;
					continue;
				}

				if (Integer.parseInt(fields[1]) == countrySetting) {
					originalIndex = i + 2;
				}
			}

			if (autoRegister) {
				saveRegistration(text);
				countryFields = split((String) countryLines.elementAt(0), ";".charAt(0));
				buildEntries();
			}

		} catch (Exception e) {
			return false;
		}

		return true;
	}

	// /////////////////////////////////////////////////////////////////////////

	private static String buildCode2() {
		// gameCode is cut or left-padded with zeros to five characters ("123" becomes "00123"). It
		// is then joined with the variant digit, the "gzid" record or "0", and the syllable form
		// of storageKey; buildCode1 differs only in its "-1-" part.
		String code = gameCode;
		if (code.length() > 5) {
			code = code.substring(0, 5);
		}
		while (code.length() < 5) {
			code = "0" + code;
		}
		String kid = RecordStorage.readString("gzid");
		if (kid == null) {
			kid = "0";
		}
		String codestring = "GAMEZONE-gzrbd-" + code + "-2-" + kid + "-" + encodeSyllables(GameScreen.storageKey);
		codestring = codestring.trim();
		return codestring;
	}

	public static String buildCode1() {
		String code = gameCode;
		if (code.length() > 5) {
			code = code.substring(0, 5);
		}
		while (code.length() < 5) {
			code = "0" + code;
		}
		String kid = RecordStorage.readString("gzid");
		if (kid == null) {
			kid = "0";
		}

		String codestring = "GAMEZONE-gzrbd-" + code + "-1-" + kid + "-" + encodeSyllables(GameScreen.storageKey);
		codestring = codestring.trim();
		return codestring;
	}

	/**
	 * storageKey must be decimal. It is written in base 70 and each digit d becomes consonants[d /
	 * 5] + vowels[d % 5]. "75" is 1*70 + 5, with digits 1 and 5, giving "be" + "da" = "beda". Zero
	 * or a negative value gives no digits and so "".
	 */
	public static String encodeSyllables(String s) {
		if ((s == null) || s.equals("")) {
			return "";
		}
		int[] digits = toBaseDigits(s, consonants.length * vowels.length);
		String str = "";
		for (int i = 0; i < digits.length; i++) {
			str += consonants[digits[i] / vowels.length];
			str += vowels[digits[i] % vowels.length];
		}
		return str;
	}

	/**
	 * Digits are collected least significant first and copied out in reverse, most significant
	 * first.
	 */
	private static int[] toBaseDigits(String s, int outBase) {
		Vector digits = new Vector();
		long num = Long.parseLong(s);
		long currentNum = num;
		while (currentNum > 0) {
			long rest = currentNum % outBase;
			currentNum /= outBase;
			digits.addElement(new Integer((int) rest));
		}
		int[] returnDigits = new int[digits.size()];
		for (int i = 0; i < digits.size(); i++) {
			returnDigits[i] = ((Integer) digits.elementAt(digits.size() - i - 1)).intValue();
		}
		return returnDigits;
	}

	private void buildEntries() {
		countries = new MenuItem[countryLines.size()];
		for (int i = 0; i < countryLines.size(); i++) {
			String category = firstField((String) countryLines.elementAt(i), ";".charAt(0));
			countries[i] = new MenuItem(category, 97);
		}
	}

	/**
	 * Needs currentIndex set and buildEntries already run. When fields 3 and 4 end in a space, as
	 * property-built lines do, joining them with " " leaves a double space, and replaceFirst
	 * reduces it to one.
	 */
	public static void selectCountry() {
		// select the licence file:
		GameScreen.licenseTag = countries[currentIndex].textKey;
		String line = (String) countryLines.elementAt(currentIndex);
		countryFields = split(line, ";".charAt(0));

		// build code:
		String code = buildCode1();

		code = code.trim();
		infoLine1 = countryFields[3] + " " + code;
		code = buildCode2();
		code = code.trim();
		infoLine2 = countryFields[4] + " " + code;

		infoLine1 = replaceFirst("  ", infoLine1, " ");
		infoLine2 = replaceFirst("  ", infoLine2, " ");
	}

	private static String replaceFirst(String substring, String infoLine, String with) {
		int index = infoLine.indexOf(substring);
		if (index >= 0) {
			return infoLine.substring(0, index) + with + infoLine.substring(index + substring.length());
		}
		return infoLine;
	}

	// load information from file info.txt in jar and store keys
	private void loadInfo() {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(getClass().getResourceAsStream("/info.txt"));

			byte[] bytes = new byte[dis.available()];
			dis.read(bytes);
			String str = new String(bytes, "UTF-8");

			String[] ld = split(str, ";".charAt(0));

			// game id:
			gameCode = ld[0];
			// short id must be numeric:
			Long.parseLong(ld[4]);
			// distribution:
			distribution = ld[5];
		} catch (Exception e) {
		}

		try {
			dis.close();
		} catch (Exception e) {
		}
	}

	// /////////////////////////////////////////////////////////////////////////

	public static void loadSettings() {
		// countrySetting starts at -1. If reading "country" throws, the -1 is saved on a new
		// thread.
		resetCountry();
		RecordStorage rs = new RecordStorage("settings", true);
		try {
			// there is saved information
			countrySetting = rs.getInt("country");
			rs.clear();
		} catch (Exception e) {
			// save the settings
			resetCountry();
			startSaveThread();
		}
	}

	private static void startSaveThread() {
		// The save runs off the calling thread, so loadSettings returns without waiting for the
		// write.
		new Thread() {
			public void run() {
				GameRegistry.saveSettingsNow();
			}
		}.start();
	}

	public static void saveSettingsNow() {
		saveSettings();
	}

	private static void saveSettings() {
		RecordStorage rs = new RecordStorage("settings", false);
		rs.putLong("country", countrySetting);
		rs.save();
		rs.clear();
	}

	// returns the stored imei number or a newly generated one
	public static final String getImei() {
		String imei = "";

		String imeiInStore = "";
		byte[] data = RecordStorage.readRecord("IMEI");
		if (data != null) {
			imeiInStore = new String(data);
			return imeiInStore;
		}

		if (imei.equals("")) {
			imei = "" + System.currentTimeMillis();
		}

		if (imei.length() > 15) {
			imei = imei.substring(imei.length() - 15, imei.length());
		}

		while (imei.length() < 15) {
			imei = "0" + imei;
		}

		data = imei.getBytes();
		RecordStorage.writeRecord("IMEI", data);
		return imei;
	}

	/**
	 * Makes two passes over the characters. When a character code is odd, the accumulator is
	 * doubled in the first pass and tripled in the second; it is then XORed with a constant
	 * shifted by the digit value and kept to 32 bits. The results are folded to 16 bits and mixed
	 * further. The mode picks the result: 11 gives 0..65535, 12 gives 0..255, and 13 and 14 give
	 * 0..15. Any other mode prints an error and returns 0.
	 */
	public static int parseImeiField(String imei, int mode) {
		long t = 0;
		long imei1 = 0;

		for (int i = 0; i < imei.length(); i++) {
			int digit = imei.charAt(i);
			if ((digit & 1) != 0) {
				imei1 = (2 * imei1) & 0xffffffffl; // assumes 32-bit unsigned
			}

			imei1 = (imei1 ^ (3985359776L << (digit - 48))) & 0xffffffffl;
		}
		imei1 = imei1 >> 16 ^ imei1 & 0xffff;
		long imei2 = 0;
		for (int i = 0; i < imei.length(); i++) {
			int digit = imei.charAt(i);
			if ((digit & 1) != 0) {
				imei2 = (3 * imei2) & 0xffffffffl; // assumes 32-bit unsigned
			}

			imei2 = (imei2 ^ (3985359781L << (digit - 48))) & 0xffffffffl;
		}
		imei2 = imei2 >> 16 ^ imei1 & 0xffff;

		long d1 = (imei2 & 0xf);

		long d2 = (imei2 >> 4) & 0xf;
		long d3 = (imei2 >> 8) & 0xf;
		long d4 = imei2 >> 12;

		imei2 = d1 ^ d2 ^ d3 ^ d4;

		long imei3 = (imei1 + imei2) & 0xffff;
		long imei4 = (imei3 & 0xff) ^ (imei3 >> 8);
		long imei5 = (imei1 * imei4 + imei2) & 0xffff;

		d1 = (imei5 & 0xf);
		d2 = (imei5 >> 4) & 0xf;
		d3 = (imei5 >> 8) & 0xf;
		d4 = imei5 >> 12;
		imei5 = d1 ^ d2 ^ d3 ^ d4;

		switch (mode) { // the starting return value
		case 11: {
			t = imei1;
			break;
		}
		case 12: {
			t = imei4;
			break;
		}
		case 13: {
			t = imei2;
			break;
		}
		case 14: {
			t = imei5;
			break;
		}
		default: System.out.println("ERROR: parseIMEI invalid value.");
		}
		return (int) t;
	}

	/**
	 * Hex digits among the first six characters, read without regard to case, form keyHi, and
	 * those in the remaining characters form keyLo; other characters are skipped. For "1a2b3c4d",
	 * keyHi is 0x1A2B3C and keyLo is 0x4D, so modes 15, 16, 17 and 18 return 6699, 60, 4 and 13.
	 * Any other mode prints an error and returns 0.
	 */
	public static int parseKeyPart(String key, int mode) {
		key = key.toUpperCase();
		long t = 0;
		long keyHi = 0;
		int max = 6;
		if (max > key.length()) {
			max = key.length();
		}
		for (int i = 0; i < max; i++) {
			char c = key.charAt(i);
			if ((c >= '0') && (c <= '9')) {
				keyHi = (keyHi << 4) + c - '0';
			} else if ((c >= 'A') && (c <= 'F')) {
				keyHi = (keyHi << 4) + c - 'A' + 10;
			}
		}
		long keyLo = 0;
		for (int i = max; i < key.length(); i++) {
			char c = key.charAt(i);
			if ((c >= '0') && (c <= '9')) {
				keyLo = (keyLo << 4) + c - '0';
			} else if ((c >= 'A') && (c <= 'F')) {
				keyLo = (keyLo << 4) + c - 'A' + 10;
			}
		}

		switch (mode) { // the starting return value
		case 15: {
			t = keyHi >> 8;
			break;
		}
		case 16: {
			t = keyHi & 0xFF;
			break;
		}
		case 17: {
			t = keyLo >> 4;
			break;
		}
		case 18: {
			t = keyLo & 15;
			break;
		}
		default: System.out.println("ERROR: parseKEY invalid value.");
		}
		return (int) t;

	}

	public static final int abs(int value) {
		return (value < 0) ? -value : value;
	}

	/**
	 * Both ends are inclusive, and reversed bounds are swapped by arithmetic: (5, 2) becomes (2,
	 * 5), and nextInt(4) + 2 yields 2 to 5.
	 */
	public static final int randomRange(int min, int max) {
		if (max == min) {
			return min;
		}
		if (max < min) {
			min = min + max;
			max = min - max;
			min = min - max;
		}
		return (random.nextInt((max - min) + 1) + min);
	}

	/**
	 * Big-endian: 0x01020304 gives {1, 2, 3, 4}. shortToBytes does the same for the low 16 bits.
	 */
	public static final byte[] intToBytes(int value) {
		byte[] bytes = new byte[4];
		bytes[3] = (byte) (value & 0xff);
		bytes[2] = (byte) ((value & 0xff00) >> 8);
		bytes[1] = (byte) ((value & 0xff0000) >> 16);
		bytes[0] = (byte) (value >> 24);
		return bytes;
	}

	public static final byte[] shortToBytes(int value) {
		byte[] bytes = new byte[2];
		bytes[1] = (byte) (value & 0xff);
		bytes[0] = (byte) ((value & 0xff00) >> 8);
		return bytes;
	}

	/**
	 * Masking with 0xff stops sign extension, so (0, 0, 1, -1) gives 256 + 255 = 511 rather than
	 * 255.
	 */
	public static final int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
		int[] v = new int[4];
		v[0] = b0 & 0xff;
		v[1] = b1 & 0xff;
		v[2] = b2 & 0xff;
		v[3] = b3 & 0xff;
		return (v[0] << 24) + (v[1] << 16) + (v[2] << 8) + v[3];
	}

	/**
	 * Uses microedition.platform unless it is missing or exactly "j2me", and then falls back to
	 * device.model, which may also be null.
	 */
	public static final String getDeviceModel() {
		String model = null;
		if (((model = System.getProperty("microedition.platform")) != null) && model.equals("j2me")) {
			model = null;
		}
		String deviceModel = System.getProperty("device.model");
		return (model == null) ? deviceModel : model;
	}

	/**
	 * Letters, digits and -_.!~*'() pass through unchanged, and a space becomes '+'. Any other
	 * character becomes lowercase %xx escapes of its UTF-8 bytes, one to three per character: 'é'
	 * (0xE9) gives 0xC3 and 0xA9, written "%c3%a9".
	 */
	public static String urlEncode(String str) {
		StringBuffer buf = new StringBuffer();
		int max = str.length();
		for (int i = 0; i < max; i++) {
			char ch = str.charAt(i);
			if (('A' <= ch) && (ch <= 'Z')) { // 'A'..'Z'
				buf.append((char) ch);
			} else if (('a' <= ch) && (ch <= 'z')) { // 'a'..'z'
				buf.append((char) ch);
			} else if (('0' <= ch) && (ch <= '9')) { // '0'..'9'
				buf.append((char) ch);
			} else if (ch == ' ') { // space
				buf.append('+');
			} else if ((ch == '-') || (ch == '_') // unreserved
							|| (ch == '.') || (ch == '!') || (ch == '~') || (ch == '*') || (ch == '\'') || (ch == '(') || (ch == ')')) {
				buf.append((char) ch);
			} else if (ch <= 0x007f) { // other ASCII
				buf.append('%');
				buf.append(padOrTrim(Integer.toHexString(ch), 2));
			} else if (ch <= 0x07FF) { // non-ASCII <= 0x7FF
				buf.append('%');
				buf.append(padOrTrim(Integer.toHexString(0xc0 | (ch >> 6)), 2));
				buf.append('%');
				buf.append(padOrTrim(Integer.toHexString(0x80 | (ch & 0x3F)), 2));
			} else { // 0x7FF < ch <= 0xFFFF
				buf.append('%');
				buf.append(padOrTrim(Integer.toHexString(0xe0 | (ch >> 12)), 2));
				buf.append('%');
				buf.append(padOrTrim(Integer.toHexString(0x80 | ((ch >> 6) & 0x3F)), 2));
				buf.append('%');
				buf.append(padOrTrim(Integer.toHexString(0x80 | (ch & 0x3F)), 2));
			}
		}
		return buf.toString();
	}

	/**
	 * Left-pads with '0' or keeps only the first length characters, so "a" with length 2 gives
	 * "0a".
	 */
	private static String padOrTrim(String value, int length) {
		if (value.length() > length) {
			value = value.substring(0, length);
		} else {
			while (value.length() < length) {
				value = '0' + value;
			}
		}
		return value;
	}
}
