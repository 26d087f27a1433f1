package syntax;

import android.util.SparseIntArray;

/**
 * Table-driven scheme for language ids 1 to 10. Any other id throws in the constructor.
 */
public final class KeywordTokenScheme extends TokenScheme {

	/**
	 * Keys are String.hashCode-style hashes, and values are the flags that classifyWord returns.
	 * Adding a word again overwrites its flags, so Java's "null" ends up 6 rather than 1.
	 */
	public final SparseIntArray keywords = new SparseIntArray();

	public final int language;

	/** String delimiters: 1 single quote, 2 double quote, 4 back quote, 8 regex literal. */
	public final int stringFlags;

	/** Bit 1: single quotes mark character literals. */
	public final int charFlags;

	public final char preprocessorChar;
	public final int usesHashComments;
	public final int multiLineStringFlags;

	public final String operators;

	public KeywordTokenScheme(int language) {
		this.language = language;
		if(language == 1) {
			usesHashComments = 0;
			stringFlags = 2;
			charFlags = 1;
			operators = "+-*/\\=?!{}[]():;|&^%<>.,";
			multiLineStringFlags = 0;
			preprocessorChar = '#';

			addKeywords(1, "break,continue,do,else,for,if,return,while,auto,case,const,default,enum,extern,goto,inline,register,signed,sizeof,static,struct,switch,typedef,union,unsigned,void,volatile,char,double,short,int,long,float,uint,ulong,catch,class,delete,import,new,operator,private,protected,public,this,throw,try,typeof");
			// The trailing comma is harmless because addKeywords skips empty entries.
			addKeywords(1, "alignof,align_union,asm,axiom,bool,concept,concept_map,const_cast,constexpr,decltype,delegate,dynamic_cast,explicit,export,friend,generic,late_check,mutable,namespace,nullptr,property,reinterpret_cast,static_assert,static_cast,template,typeid,typename,using,virtual,where,DIR,FILE,");
			addKeywords(6, "true,false,NULL,nullptr");
		} else if(language == 2) {
			usesHashComments = 0;
			stringFlags = 2;
			charFlags = 1;
			operators = "+-*/\\=?!{}[]():;|&^%<>.,";
			multiLineStringFlags = 0;
			preprocessorChar = '@';

			addKeywords(1, "break,continue,do,else,for,if,return,while,auto,case,const,default,enum,extern,goto,inline,register,signed,sizeof,static,struct,switch,typedef,union,unsigned,void,volatile,char,double,short,int,long,float,uint,ulong,catch,class,delete,import,new,operator,private,protected,public,this,throw,try,typeof");
			addKeywords(1, "abstract,assert,boolean,byte,extends,final,finally,implements,import,instanceof,interface,null,native,package,strictfp,super,synchronized,throws,transient");
			addKeywords(6, "true,false,null");
		} else if(language == 3) {
			usesHashComments = 0;
			stringFlags = 2;
			charFlags = 1;
			operators = "+-*/\\=?!{}[]():;|&^%<>.,@";
			multiLineStringFlags = 0;
			preprocessorChar = '\0';

			addKeywords(1, "break,continue,do,else,for,if,return,while");
			addKeywords(1, "abstract,alignof,as,async,await,assert,box,const,crate,copy,dyn,drop,enum,extern,fn,final,fail,impl,in,loop,let,macro,match,mod,move,mut,offsetof,override,priv,proc,pub,pure,ref,self,sizeof,static,struct,super,trait,type,typeof,union,unsafe,unsized,use,virtual,where,yield,isize,usize,str,char,bool");
			addKeywords(6, "true,false,Some,None,Ok,Err");
		} else if(language == 4) {
			usesHashComments = 0;
			stringFlags = 2;
			charFlags = 1;
			operators = "+-*/\\=?!{}[]():;|&^%<>.,";
			multiLineStringFlags = 0;
			preprocessorChar = '\0';

			addKeywords(1, "break,continue,do,else,for,if,return,while,auto,case,const,default,enum,extern,goto,inline,register,signed,sizeof,static,struct,switch,typedef,union,unsigned,void,volatile,char,double,short,int,long,float,uint,ulong,catch,class,delete,import,new,operator,private,protected,public,this,throw,try,typeof");
			addKeywords(1, "abstract,assert,boolean,byte,extends,final,finally,implements,import,instanceof,interface,null,native,package,strictfp,super,synchronized,throws,transient,as,base,by,checked,delegate,descending,dynamic,event,fixed,foreach,from,group,implicit,in,internal,into,is,let,lock,object,out,override,orderby,params,partial,readonly,ref,sealed,stackalloc,select,unchecked,unsafe,var,virtual,where,namespace,using,Action,Boolean,Byte,Char,DateTime,DateTimeOffset,Decimal,Double,Func,Guid,Int16,Int32,Int64,Object,SByte,Single,String,Task,TimeSpan,UInt16,UInt32,UInt64,bool,decimal,object,sbyte,string,ushort");
			addKeywords(6, "true,false,null");
		} else if(language == 5) {
			usesHashComments = 0;
			stringFlags = 3;
			charFlags = 0;
			operators = "+-*/\\=?!{}[]():;|&^%<>.,";
			multiLineStringFlags = 0;
			preprocessorChar = '\0';

			addKeywords(1, "break,case,chan,const,continue,default,defer,else,fallthrough,for,func,go,goto,if,import,interface,map,package,range,return,select,struct,switch,type,var,bool,byte,complex64,complex128,float32,float64,int8,int16,int32,int64,string,uint8,uint16,uint32,uint64,int,uint,uintptr,error,rune,any,comparable");
			addKeywords(6, "true,false,nil,iota");
		} else if(language == 6) {
			usesHashComments = 0;
			// 11 = 1|2|8: single quotes, double quotes and regex literals, but no back quotes.
			stringFlags = 11;
			charFlags = 0;
			operators = "+-*/\\=?!{}[]():;|&^%<>.,";
			multiLineStringFlags = 0;
			preprocessorChar = '\0';

			addKeywords(1, "break,continue,do,else,for,if,return,while,auto,case,const,default,enum,extern,goto,inline,register,signed,sizeof,static,struct,switch,typedef,union,unsigned,void,volatile,char,double,short,int,long,float,uint,ulong,catch,class,delete,import,new,operator,private,protected,public,this,throw,try,typeof");
			addKeywords(1, "debugger,eval,export,function,get,null,set,undefined,var,with,Infinity,NaN");
			addKeywords(6, "true,false,null,undefined,NaN,Infinity"); // undefined & NaN are constants
		} else if(language == 7) {
			usesHashComments = 0;
			stringFlags = 3;
			charFlags = 0;
			operators = "+-*/\\=?!{}[]():;|&^%<>.,@";
			multiLineStringFlags = 0;
			preprocessorChar = '\0';

			addKeywords(1, "break,continue,do,else,for,if,return,while");
			addKeywords(1, "abstract,and,array,as,case,catch,class,clone,const,declare,default," +
					"elseif,enddeclare,endfor,endforeach,endif,endswitch,endwhile,enum,extends,final,foreach,function,global," +
					"goto,implements,interface,instanceof,namespace,new,or,private,protected,public,static,switch,throw,trait," +
					"try,use,var,xor,die,echo,empty,exit,eval,include,include_once,isset,list,require,require_once,print,unset,__halt_compiler," +
					"self,static,parent,yield,insteadof,finally,readonly,match");
			// Keywords in PHP as constants: true, false, null, TRUE, FALSE, NULL - same as with capitalization
			addKeywords(6, "true,false,null,TRUE,FALSE,NULL");
		} else if(language == 8) {
			usesHashComments = 1;
			stringFlags = 3;
			charFlags = 0;
			operators = "+-*/\\=?!{}[]():;|&^%<>.,";
			multiLineStringFlags = 1;
			preprocessorChar = '\0';

			addKeywords(1, "break,continue,do,else,for,if,return,while");
			addKeywords(1, "and,as,assert,class,def,del,elif," +
					"except,exec,finally,from,global,import,in,is,lambda,nonlocal,not,or,pass,print,raise,try,with,yield," +
					"False,True,None");
		} else if(language == 9) {
			usesHashComments = 1;
			// 7 = 1|2|4: single, double and back quotes.
			stringFlags = 7;
			charFlags = 0;
			operators = "+-*/\\=?!{}[]():;|&^%<>.,";
			multiLineStringFlags = 1;
			preprocessorChar = '\0';

			addKeywords(1, "break,continue,do,else,for,if,return,while");
			addKeywords(1, "alias,and,begin,case,class,def,defined,elsif," +
					"end,ensure,in,module,next,nil,not,or,redo,rescue,retry,self,super,then,undef,unless,until,when,yield," +
					"BEGIN,END");
			addKeywords(6, "true,false");
		} else if(language == 10) {
			usesHashComments = 1;
			stringFlags = 7;
			charFlags = 0;
			operators = "+-*/\\=?!{}[]():;|&^%<>.,";
			multiLineStringFlags = 1;
			preprocessorChar = '\0';

			addKeywords(1, "break,continue,do,else,for,if,return,while");
			addKeywords(1, "case,done,elif,esac,eval,fi,function,in,local,set,then,until");
			addKeywords(6, "true,false");
		} else {
			throw new IllegalArgumentException();
		}
	}

	////////////////////////////////////////////////////////////////////
	// Lexical analysis                                               //
	////////////////////////////////////////////////////////////////////
	@Override
	public final int getLanguage() {
		return language;
	}

	/**
	 * States: 0 default, 3 char literal, 5 line comment, 7 operator, 8 preprocessor, 21 block
	 * comment, 64 closing character. Strings have low nibble 2, and bits 0x30 pick the delimiter:
	 * 2 double quote, 18 single quote, 34 back quote, 50 regex.
	 */
	@Override
	public final byte getNextState(byte state, char ch, char[] line, int offset) {
		if (state == 5) {
			return 5; // A single-line comment lasts until the end of the line.
		}
		// Special state: Macros
		if(state == 8) {
			// The preprocessor state covers only the marker character itself.
			return 0;
		}
		// An operator or closing character lasts one character, so analysis of the next character starts from 0.
		if(state == 7 || state == 64) {
			// An operator covers a single character
			state = 0;
		}

		char prev = '\0';
		if (offset > 0) {
			prev = line[offset - 1]; // Previous character (for escaping)
		}

		// State 64 marks the character that closes a string, character literal or comment.

		// 1. Handle this special states (allows for more efficient further comparisons)
		// @formatter:off
		if((state & 0xf) == 2) {
			// A backslash before ch keeps the string open unless it is itself escaped. In "a\\"
			// the closing quote sees two backslashes and so ends the string.
			if(prev == '\\' && (offset < 2 || line[offset - 2] != '\\'))  {
				// Skip escaped chars.
				// Special case: `\\` is the escape for the backslash. This special case detects this.
				return state;
			}
			int type = state & 0x30;
			if(ch == '"') {
				// Only the delimiter that opened the string closes it, so a double quote inside a
				// single-quoted string stays string text.
				if(type == 0) return 64;
			} else if(ch == '\'') {
				if(type == 16) return 64;
			} else if(ch == '`') {
				if(type == 32) return 64;
			} else if(ch == '/') {
				if(type == 48) return 64;
			}
			return state;
		} else if(state == 3) {
			// A char literal ends at a single quote unless a lone backslash directly before it escapes it.
			if(ch == '\'' && (prev != '\\' || (offset >= 2 && line[offset - 2] == '\\'))) {
				return 64;
			}
			return state;
		}
		// @formatter:on

		// 2. Check if a comment starts now (if not inside a comment)
		if(usesHashComments == 0) {
			// C-style comments
			if (prev == '*' && ch == '/') {
				return 64;
			}
			if (state == 21) {
				// Inside a block comment, nothing else is recognised.
				return state;
			}
			// Languages without a preprocessor use '\0' here. In Java, '@' gives state 8 for one
			// character.
			if (ch == preprocessorChar) {
				return 8;
			}
			if (ch == '/') {
				// At the last character of the line, the lookahead reads as '\0'.
				char next = offset + 1 < line.length ? line[offset + 1] : '\0';
				if (next == '*') {
					return 21;
				}
				if (next == '/') {
					return 5;
				}
			}
		} else {
			// Bash comments (#...)
			if(ch == '#') return 5;
		}

		// 3. Check if string starts
		String operators = this.operators;
		int stringFlags = this.stringFlags;
		if(ch == '"') {
			if((stringFlags & 2) != 0) {
				return 2;
			}
		} else if(ch == '\'') {
			if((stringFlags & 1) != 0) {
				// When single quotes are string delimiters (state 18), that takes precedence over
				// char literals. Languages 1 to 4 leave bit 1 clear, so for them a single quote
				// starts a char literal.
				return 18;
			}
			if((charFlags & 1) != 0) {
				return 3;
			}
		} else if(ch == '`') {
			if((stringFlags & 4) != 0) {
				return 34;
			}
		} else if(ch == '/') {
			if((stringFlags & 8) != 0) {
				// Find last non-whitespace character.
				// Try to find whether this looks like a mathematical slash or the start of a regex
				for(int j = offset - 1; j >= 0; j--) {
					char c = line[j];
					if(!Character.isWhitespace(c)) {
						if (operators.indexOf(c) != -1) {
							// Guess: regex based on operator at left side
							return 50;
						}
						break;
					}
				}
			}
		}

		// 4. Handle operators
		if(state == 0 && operators.indexOf(ch) != -1) {
			return 7;
		}
		return state;
	}

	@Override
	public final byte getStateAtLineEnd(byte state) {
		// Only block comments, and strings when bit 1 of multiLineStringFlags is set (languages 8
		// to 10), carry over to the next line. Everything else restarts at 0.
		if (state == 21) return state; // Multi-line comments continue on the next line
		if((state & 0xf) == 2) {
			if((multiLineStringFlags & 0x1) != 0) {
				return state;
			}
		}
		return 0;
	}

	@Override
	public final byte resetState(byte state) {
		// Only the one-character operator state is cleared. Every other state is kept.
		return state == 7 ? 0 : state;
	}

	/**
	 * Classifies the token.
	 *
	 * @param text text
	 * @param from start of the word
	 * @param to   end of the word (exclusive)
	 * @return 4 for numbers, the keyword flags for keywords, 1 for type names, else 12
	 */
	@Override
	public final byte classifyWord(char[] text, int from, int to) {
		// A leading digit makes the whole word a number, for example "0x1F" or "3f".
		if(Character.isDigit(text[from])) {
			return 4;
		}
		int hashkey = 0;
		for(int i = from; i < to; i++) {
			// This uses the same hash as addKeywords, so the table can be looked up without
			// building a String.
			hashkey = 31 * hashkey + text[i];
		}
		int flags = keywords.get(hashkey);
		if(flags != 0) {
			return (byte) flags;
		}

		int language = this.language;

		// Special check: "[A-Za-z_]+_t" is a type definition in C
		if(language == 1) {
			// Maybe this is a generated type? e.g. uint8_t. (Needs more than 5 characters)
			int length = to - from;
			// For example, "size_t" (length 6) returns 1, while "int_t" (length 5) does not.
			if(length > 5 && text[to - 2] == '_' && text[to - 1] == 't') {
				return 1;
			}
		}

		// For example, "u8", "f64" and "isize" match: the first letter is i, u or f, the second is
		// 's' or a digit, and the last is 'e' or a digit.
		if(language == 3) {
			// Short words like isize, i32, u8 or f64 count as types
			int length = to - from;
			if(length > 1 && length < 6) {
				char first = text[from];
				if(first == 'i' || first == 'u' || first == 'f') {
					char second = text[from + 1];
					if(second == 's' || second >= '0' && second <= '9') {
						char last = text[to - 1];
						if(last == 'e' || last >= '0' && last <= '9') {
							return 1;
						}
					}
				}
			}
		}

		// Plain identifiers all get 12.
		return 12; // Nope, no idea what type of keyword this is
	}

	/**
	 * Adds keywords to a language.
	 *
	 * @param list Java-Style (,)-separated list.
	 */
	public final void addKeywords(int flags, String list) {
		int offset = 0;
		while(true) {
			int next = list.indexOf(',', offset);
			if(next <= -1) break;
			// Empty entries, from ",," or a trailing comma, are skipped.
			if(offset != next) {
				String keyword = list.substring(offset, next);
				int length = keyword.length();
				// Same hash as String.hashCode(), stored as key in the table
				int hashkey = 0;
				for(int i = 0; i < length; i++) {
					hashkey = 31 * hashkey + keyword.charAt(i);
				}
				keywords.put(hashkey, flags);
			}
			offset = next + 1;
		}
		// This handles the entry after the last comma, or the whole list when it has no comma.
		if(offset < list.length()) {
			String keyword = list.substring(offset);
			int length = keyword.length();
			// Same hash as String.hashCode(), stored as key in the table
			int hashkey = 0;
			for(int i = 0; i < length; i++) {
				hashkey = 31 * hashkey + keyword.charAt(i);
			}
			keywords.put(hashkey, flags);
		}
	}
}
