/*
 * Picks a numeric language id for a document, first from its MIME type and then from its file
 * extension, and declares the lexer contract each language scheme implements. A scheme passes each
 * character, with its line and offset, through getNextState to get a byte state, carries that
 * state across lines with getStateAtLineEnd, and rates words with classifyWord.
 */
package syntax;

import app.task.BitFlags;

public abstract class TokenScheme {
	// Language ids: 0 none, 1 C/C++, 2 Java, 3 Rust, 4 C#, 5 Go, 6 JavaScript, 7 PHP,
	// 8 Python, 9 Ruby, 10 shell, 11 markup, 12 config, 13 CSS
	public static int getLanguageFor(String fileExtension, String contentType) {
		// Determine language by MIME
		if(contentType != null) {
			// A MIME match returns at once, so it wins over the extension; e.g. application/xml
			// ends with /xml and gives 11 whatever the extension is.
			if("text/x-c".equals(contentType)) return 1;
			else if("text/x-java-source".equals(contentType)) return 2;
			else if(contentType.contains("x-rust")) return 3;
			else if(contentType.contains("javascript")) return 6;
			else if(contentType.contains("x-php") || contentType.contains("x-httpd-php")) return 7;
			else if(contentType.contains("x-python")) return 8;
			else if(contentType.contains("x-ruby")) return 9;
			else if("application/x-sh".equals(contentType) || "application/x-shellscript".equals(contentType)) return 10;
			else if(contentType.endsWith("/xml")) return 11;
			else if(contentType.endsWith("/css")) return 13;
			// Any other type falls back to the file extension
		}

		// Determine language from file extension
		if(fileExtension != null) {
			fileExtension = BitFlags.normalize(fileExtension);
			// Commas around the extension make the lists match whole entries only: "pp" becomes
			// ",pp," and is not found inside ",cpp,".
			final String ext = "," + fileExtension + ",";
			if(",c,cc,cpp,cxx,h,hh,hpp,cyc,m,".contains(ext)) return 1;
			if("java".equals(fileExtension)) return 2;
			if(",rc,rs,rust,".contains(ext)) return 3;
			if("cs".equals(fileExtension)) return 4;
			if("go".equals(fileExtension)) return 5;
			if(",js,ts,javascript,typescript,".contains(ext)) return 6;
			if("php".equals(fileExtension)) return 7;
			if(",cv,py,python,".contains(ext)) return 8;
			if(",rb,ruby,".contains(ext)) return 9;
			if(",sh,bsh,csh,bash,".contains(ext)) return 10;
			if(",xml,html,htm,".contains(ext)) return 11;
			if(",conf,cfg,ini,".contains(ext)) return 12;
			if("css".equals(fileExtension)) return 13;
			return 0;
		}
		// With no matching MIME type and no extension, the id is 0.
		return 0;
	}

	abstract public int getLanguage();

	abstract public byte getNextState(byte state, char c, char[] line, int offset);
	abstract public byte getStateAtLineEnd(byte state);
	abstract public byte resetState(byte state);
	abstract public byte classifyWord(char[] text, int start, int end);
}
