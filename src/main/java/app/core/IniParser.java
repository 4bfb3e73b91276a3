package app.core;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IniParser {
	//==================================== DATA ====================================
	//Byte Order Mark signatures
	private static final byte[] utf8Bom = new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
	private static final byte[] utf16LeBom = new byte[]{(byte) 0xFF, (byte) 0xFE};
	private static final byte[] utf16BeBom = new byte[]{(byte) 0xFE, (byte) 0xFF};
	private final HashMap<String, HashMap<String, String>> sections = new HashMap<String, HashMap<String, String>>();
	//==================================== METHODS ====================================
	public IniParser(byte[] data) {
		parse(decodeText(data));
	}
	private static String unescapeValue(String value) {
		//Trim quotes if enclosed
		if (value.startsWith("\"") && value.endsWith("\"")) {
			value = value.substring(1, value.length() - 1);
		}
		//Decode escapes
		String unescaped = value
				.replace("\\r", "\r")
				.replace("\\\\", "\\")
				.replace("\\0", "\0")
				.replace("\\a", "\u0007")
				.replace("\\b", "\b")
				.replace("\\t", "\t")
				.replace("\\r", "\r")
				.replace("\\n", "\n")
				.replace("\\;", ";")
				.replace("\\#", "#")
				.replace("\\=", "=")
				.replace("\\:", ":");
		//Convert escaped unicode values
		StringBuilder sb = new StringBuilder();
		Matcher m = Pattern.compile("\\\\x([0-9a-f]{4})", Pattern.CASE_INSENSITIVE).matcher(unescaped);
		int lastUsed = 0;
		while (m.find()) {
			sb.append(unescaped.substring(lastUsed, m.start()));
			int cp = Integer.decode("0x" + m.group(1));
			sb.append((char) cp);
			lastUsed = m.end();
		}
		sb.append(unescaped.substring(lastUsed));
		return sb.toString();
	}
	private void parse(String iniData) {
		if (iniData == null) {
			return;
		}
		if (iniData.isEmpty()) {
			return;
		}
		iniData = iniData.replace("\r\n", "\n");
		String[] lines = iniData.split("\\n");
		String currentSection = "global";
		for (String line : lines) {
			//If the line is blank or a comment then skip it
			if (line.length() == 0)
				continue;
			if (line.startsWith(";"))
				continue;
			if (line.startsWith("#"))
				continue;
			line = line.trim();
			//Section header
			if (line.startsWith("[")
					&& line.endsWith("]")) {
				currentSection = line.substring(1, line.length() - 1).trim();
				continue;
			}
			//Parse out our pieces
			String[] keyValue = line.split("=", 2);
			if (keyValue.length != 2) {
				continue;
			}
			//Normalize key and value
			String key = unescapeValue(keyValue[0].trim());
			String value = unescapeValue(keyValue[1].trim());
			//Get section hash map
			HashMap<String, String> section = sections.get(currentSection);
			if (section == null) {
				section = new HashMap<String, String>();
				sections.put(currentSection, section);
			}
			section.put(key, value);
		}
	}
	private static String decodeText(byte[] data) {
		//Get the text encoding to use from the byte order mark, if one exists
		if (data == null) {
			return null;
		}
		if (data.length == 0) {
			return "";
		}
		String csname;
		int offset = 0;
		if (data.length >= 3) {
			if (Arrays.equals(AppUtils.copyOfRange(data, 0, 3), utf8Bom)) {
				offset = 3;
				csname = "UTF-8";
			} else {
				byte[] sig = AppUtils.copyOfRange(data, 0, 2);
				if (Arrays.equals(sig, utf16LeBom)
						|| Arrays.equals(sig, utf16BeBom)) {
					csname = "UTF-16";
				} else {
					// default to Windows-1252
					csname = "Cp1252";
				}
			}
		} else {
			csname = "Cp1252";
		}
		try {
			return new String(AppUtils.copyOfRange(data, offset, data.length - offset), csname);
		} catch (UnsupportedEncodingException ex) {
		}
		return null;
	}
	public HashMap<String, String> getSection(String section) {
		return sections.get(section);
	}
	public Set<String> getSectionNames() {
		return sections.keySet();
	}
}
