/*
 * Converts between text and numbers without java.text or String.format. The ato* methods scan a
 * range of characters for a signed decimal number. The sprintf overloads expand a small C-style
 * format string with one value into a char array the caller supplies: literal text is copied, "%%"
 * becomes '%', and '\n' becomes the platform line separator when termnl is true. Each sprintf
 * writes a 0 after its output and returns the count before it. The double, float, int and long
 * variants build digits backwards in the shared static charbuffer and are static synchronized, so
 * they lock the class and never fill that buffer concurrently.
 */
package cohen.util;

public class StringUtil {

  /**
   * Platform line separator as chars, filled by the static block below. sprintf copies all of it
   * for each translated '\n', and replaceEOL compares it with a lone LF.
   */
  public static final char[] EOL;
  static final char PERCENT = '%';
  static final char DOT = '.';
  static final char ZERO = '0';
  static final char NINE = '9';
  static final char LF = '\n';
  static final char DASH = '-';
  static final char SPACE = ' ';

  static {
    // Each byte of the separator in the default charset is widened to one char, so a CR LF
    // separator becomes the two chars CR and LF.
    byte[] e = System.getProperty("line.separator").getBytes();
    EOL = new char[e.length];
    for( int i=0; i<e.length; i++ ) EOL[i] = (char)e[i];
  }

  // scratch buffer for number formatting, filled backwards from the last slot
  private static char charbuffer[] = new char[5120];
  /**
   * tens[k] is 10^(k+1), so sprintf reads it at precis-1; for example, precision 2 uses tens[1] =
   * 100. Precisions above 9 fall back to Math.pow.
   */
  private static final double tens[] =
    { 10d, 100d, 1000d, 10000d, 100000d, 1000000d, 1e7, 1e8, 1e9 };

  /**
   * Float counterpart of tens, used by the float sprintf.
   */
  private static final float ftens[] =
    { 10f, 100f, 1000f, 10000f, 100000f, 1000000f, 1e7f, 1e8f, 1e9f };

  /**
   * tenths[k] is 10^-(k+1), the weight of the (k+1)th digit after the point in atod. Digits past
   * the twentieth use Math.pow instead.
   */
  private static final double tenths[] =
    { 1e-1, 1e-2, 1e-3, 1e-4, 1e-5, 1e-6, 1e-7, 1e-8, 1e-9, 1e-10,
      1e-11, 1e-12, 1e-13, 1e-14, 1e-15, 1e-16, 1e-17, 1e-18, 1e-19, 1e-20 };

  /**
   * Float counterpart of tenths, used by atof.
   */
  private static final float ftenths[] =
    { 1e-1f, 1e-2f, 1e-3f, 1e-4f, 1e-5f, 1e-6f, 1e-7f, 1e-8f, 1e-9f, 1e-10f,
      1e-11f, 1e-12f, 1e-13f, 1e-14f, 1e-15f, 1e-16f, 1e-17f, 1e-18f, 1e-19f, 1e-20f };

  public static final double atod( String word ) {
    return atod( word, 0, word.length() );
  }

  public static final double atod( String word, int start ) {
    return atod( word, start, word.length() );
  }

  /**
   * Scans word from start up to, but not including, limit. Before the first digit, every character
   * is skipped except '-', which marks the result negative, and '.', which switches to fraction
   * digits. After a digit has been seen, a '-' or any character other than a digit or '.' ends the
   * scan. Input with no digits yields 0. Example "ab-12.5x": a and b are skipped, '-' sets neg,
   * val goes 1 then 12, '.' sets decp, 12+5*0.1 gives 12.5, 'x' stops the scan, and the result is
   * -12.5.
   */
  public static final double atod( String word, int start, int limit ) {
    boolean neg=false, digit=false, decp=false;
    double val=0f;
    char ch;
    int posd = 0;
    for( int pos=start; pos<limit; pos++ ) {
      ch = word.charAt(pos);
      if( ch >= ZERO && ch <= NINE ) {
        if( decp ) {
          // posd counts the fraction digits so far, so the nth digit after the point is weighted
          // 10^-n; "0.25" adds 2*0.1 and then 5*0.01.
          val += (ch-ZERO) * (posd < tenths.length ? tenths[posd] : Math.pow(10, -posd-1));
          posd++;
        }
        else {
          // The first integer digit sets digit, which from then on turns '-' and other characters
          // into terminators instead of skipped text.
          if( digit ) {
            val *= 10f;
          }
          else {
            digit = true;
          }
          val += ch-ZERO;
        }
      }
      else if( ch == '-' ) {
        if( digit ) {
          // Setting pos to limit makes the loop test fail next time, ending the scan; every ato*
          // method stops this way.
          pos = limit;
        }
        else {
          neg = true;
        }
      }
      else if( ch == '.' ) {
        decp = true;
      }
      else {
        if( digit ) {
          pos = limit;
        }
      }
    }
    // The sign is applied once at the end, so several leading dashes still give a single negation.
    if( neg ) val *= -1;
    return val;
  }

  public static final float atof( String word ) {
    return atof( word, 0, word.length() );
  }

  public static final float atof( String word, int start ) {
    return atof( word, start, word.length() );
  }

  /**
   * Same scan as atod, but it accumulates in float and weights fraction digits with ftenths.
   */
  public static final float atof( String word, int start, int limit ) {
    boolean neg=false, digit=false, decp=false;
    float val=0f;
    char ch;
    int posd = 0;
    for( int pos=start; pos<limit; pos++ ) {
      ch = word.charAt(pos);
      if( ch >= ZERO && ch <= NINE ) {
        if( decp ) {
          val += (ch-ZERO) * (posd < ftenths.length ? ftenths[posd] : (float)Math.pow(10, -posd-1));
          posd++;
        }
        else {
          if( digit ) {
            val *= 10f;
          }
          else {
            digit = true;
          }
          val += ch-ZERO;
        }
      }
      else if( ch == '-' ) {
        if( digit ) {
          pos = limit;
        }
        else {
          neg = true;
        }
      }
      else if( ch == '.' ) {
        decp = true;
      }
      else {
        if( digit ) {
          pos = limit;
        }
      }
    }
    if( neg ) val *= -1;
    return val;
  }

  public static final int atoi( String word ) {
    return atoi( word, 0, word.length() );
  }

  public static final int atoi( String word, int start ) {
    return atoi( word, start, word.length() );
  }

  /**
   * Same scan as atod without fraction handling: '.' is an ordinary non-digit here, so "3.7" stops
   * at the dot and returns 3. Accumulation uses int arithmetic, which wraps past
   * Integer.MAX_VALUE.
   */
  public static final int atoi( String word, int start, int limit ) {
    boolean neg=false, digit=false;
    int val=0;
    char ch;
    for( int pos=start; pos<limit; pos++ ) {
      ch = word.charAt(pos);
      if( ch >= ZERO && ch <= NINE ) {
        if( digit ) {
          val *= 10;
        }
        else {
          digit = true;
        }
        val += (ch-ZERO);
      }
      else if( ch == '-' ) {
        if( digit ) {
          pos = limit;
        }
        else { 
          neg = true;
        }
      }
      else {
        if( digit ) {
          pos = limit;
        }
      }
    }
    if( neg ) val *= -1;
    return val;
  }

  public static final long atol( String word ) {
    return atol( word, 0, word.length() );
  }

  public static final long atol( String word, int start ) {
    return atol( word, start, word.length() );
  }

  /**
   * long form of atoi, with the same rules and 64-bit wraparound.
   */
  public static final long atol( String word, int start, int limit ) {
    boolean neg=false, digit=false;
    long val=0l;
    char ch;
    for( int pos=start; pos<limit; pos++ ) {
      ch = word.charAt(pos);
      if( ch >= ZERO && ch <= NINE ) {
        if( digit ) {
          val *= 10l;
        }
        else {
          digit = true;
        }
        val += ch-ZERO;
      }
      else if( ch == '-' ) {
        if( digit ) {
          pos = limit;
        }
        else {
          neg = true;
        }
      }
      else {
        if( digit ) {
          pos = limit;
        }
      }
    }
    if( neg ) val *= -1l;
    return val;
  }

  /**
   * Character.isDigit accepts any Unicode digit, not only the '0'..'9' range that the ato* parsers
   * test.
   */
  public static final boolean containsDigit( String s ) {
    for( int i=0, len=s.length(); i<len; i++ ) {
      if( Character.isDigit(s.charAt(i)) ) return true;
    }
    return false;
  }

  public static final boolean containsLetter( String s ) {
    for( int i=0, len=s.length(); i<len; i++ ) {
      if( Character.isLetter(s.charAt(i)) ) return true;
    }
    return false;
  }


  /**
   * Copies the text between successive matches of pattern and appends replace at each match.
   * Matches never overlap, because each search starts just past the previous match. Example
   * ("a--b", "-", "+"): a match at 1 copies "a" and adds "+", start becomes 2; a match at 2 copies
   * nothing and adds "+", start becomes 3; no further match, so "b" is copied; the result is
   * "a++b". An empty source returns "" without searching.
   */
  public static final String replace( String source, String pattern, String replace ) {
    final int len = pattern.length();
    int found = -1;
    char[] sourceArray = source.toCharArray();
    StringBuffer sb = new StringBuffer( 2*sourceArray.length );
    for( int start=0; start< sourceArray.length; start=found+len ) {
      found = source.indexOf( pattern, start );
      // With no further match, found becomes the source length, so the remaining tail is copied
      // with no replacement after it. start = found + len then ends the loop.
      if ( found == -1 ) {
        found = sourceArray.length;
      }
      sb.append( sourceArray, start, found-start );
      if ( found != sourceArray.length ) {
        sb.append( replace );
      }
    }
    return sb.toString();
  }

  /**
   * Returns s unchanged when the separator is a single LF. Otherwise every "\n" becomes the full
   * separator; "a\nb" becomes "a", CR, LF, "b" on a CR LF platform.
   */
  public static final String replaceEOL( String s ) {
    if( EOL==null || EOL.length!=1 || EOL[0]!=LF ) {
      return replace( s, "\n", new String(EOL) );
    }
    else {
      return s;
    }
  }

  /**
   * Formats bufstr with no value, translating '\n' to EOL.
   */
  public static final int sprintf( char[] buf, String bufstr ) {
    return sprintf( buf, bufstr, true );
  }

  public static final int sprintf( char[] buf, String bufstr, char s ) {
    return sprintf( buf, bufstr, s, true);
  }

  /**
   * Formats one char. Within each %...c spec, digits before a '.' set the field width, digits
   * after it are ignored, and '-' left-justifies. The width counts the character itself, so wid is
   * decremented and wid-1 spaces pad the other side: "%-3c" with 'x' writes "x  " and "%3c" writes
   * "  x". Every spec in bufstr formats the same s. buf must have room for the whole output plus
   * the trailing 0.
   */
  public static final int sprintf( char[] buf, String bufstr, char s, boolean termnl ) {
    final int len = bufstr.length();
    int wid;
    boolean dolt, precf;
    char ch;
    int bpos = 0;
    for( int pos=0; pos<len; pos++ ) {
      ch = bufstr.charAt(pos);
      if( ch == PERCENT ) {
        // The character after '%' is read before any check, so a '%' at the end of bufstr, or a
        // spec without its conversion letter, makes charAt run past the end and throw
        // StringIndexOutOfBoundsException.
        ch = bufstr.charAt(++pos);
        if( ch != PERCENT ) {
          wid = 0;
          dolt = false;  // assumes right justified;
          precf = false;
          // Reads the spec up to the conversion letter; characters other than digits, '-' and '.'
          // are skipped.
          while( ch != 'c' ) {
            if( ch>=ZERO && ch<=NINE ) { 
              if( !precf ) wid=wid*10+ch-ZERO; 
            }
            else if( ch == DASH) {
              dolt =true;
            }
            else if( ch == DOT ) {
              precf = true;
            }
            ch = bufstr.charAt( ++pos );
          }

          if( --wid > 0 ) {
            if( dolt ) {
              buf[bpos++] = s;
              for( int it=0;it<wid; it++) {
                buf[bpos++]=SPACE;
              }
            }
            else {
              for( int nt=0;nt<wid; nt++) {
                buf[bpos++]=SPACE;
              }
              buf[bpos++] = s;
            }
          }
          else {
            buf[bpos++] = s;
          }
        }
        else{
          // "%%" emits a single '%' and consumes no value.
          buf[bpos++] = PERCENT;
        }
      }
      else if( ch == LF && termnl) {
        System.arraycopy( EOL, 0, buf, bpos, EOL.length );
        bpos +=EOL.length;
      }
      else {
        buf[bpos++] = ch;
      }
    }

    // The 0 after the output is not counted in the return value, like a C string terminator, so
    // buf needs one slot beyond the returned length.
    buf[bpos] = 0;
    return bpos;

  }

  public static final int sprintf( char[] buf, String bufstr, double s ) {
    return sprintf( buf, bufstr, s, true );
  }

  /**
   * Formats a double using %w.pf. Precision is 6 when no '.' appears and 0 for "%.f". The value is
   * scaled by 10^precis and rounded half away from zero to a long. Its digits are written
   * backwards from charbuffer[5119]: precis fraction digits, the point, the integer digits or a
   * single '0', then '-' if negative. Example "%6.1f" with 1.25: rd is 12.5 and rounds to 13; '3',
   * '.', '1' are written, count is 3, and the output is three spaces then "1.3".
   */
  public static final synchronized int sprintf( char[] buf, String bufstr, double s, boolean termnl ) {
    final int len = bufstr.length();
    int count, precis, wid, wpos; 
    boolean dolt, precf, sign;
    char ch;
    long beforeDP, afterDP;
    double rd;

    int bpos = 0;
    for( int pos=0; pos<len; pos++ ) {
      ch = bufstr.charAt(pos);
      if( ch == PERCENT ) {
        ch = bufstr.charAt(++pos);
        if( ch != PERCENT ) {
          wid = 0;
          precis = 0;
          sign = s < 0d;
          dolt = false;  // assumes right justified;
          precf = false; // check on no number
          while( ch != 'f' ) {
            if( ch>=ZERO && ch<=NINE ) { 
              if( precf ) {
                precis=precis*10+ch-ZERO; 
              }
              else {
                wid=wid*10+ch-ZERO; 
              }
            }
            else if( ch == DASH) {
              dolt =true;
            }
            else if( ch == DOT ) {
              precf = true;
            }
            ch = bufstr.charAt( ++pos );
          }

          // cannot trap precision but we shall default to 6.
          if( !precf ) {
            precis = 6;
          }

          if( precis > 0 ) {
            rd = s * (precis <= tens.length ? tens[precis-1] : Math.pow(10, precis));
          }
          else {
            rd = s;
          }

          // A negative value is truncated as a positive magnitude, so rd+beforeDP is the dropped
          // fraction as a negative number. For example, rd -7.5 gives 7 with -0.5 left over, which
          // rounds up to 8; the '-' is added later.
          if( sign  ) {
            beforeDP = (long)(0f-rd);
            // round to nearest
            if( (rd+beforeDP) <= -.5 ) {
              beforeDP += 1;
            }
          }
          else {
            // Positive path: truncate, then add 1 when the dropped fraction is at least one half,
            // so 12.5 becomes 13.
            beforeDP = (long)rd;
            // round to nearest
            if( (rd-beforeDP) >= .5 ) {
              beforeDP += 1;
            }
          }

          // Digits fill the shared scratch buffer from its last slot backwards, so the finished
          // text ends up in charbuffer[wpos+1..5119].
          wpos = 5119;

          // Peels off precis low digits, taking each as beforeDP - 10*(beforeDP/10); 13 with
          // precision 1 writes '3' and leaves 1.
          for( int it=precis; it >0; it--) { 
            afterDP = beforeDP / 10;
            charbuffer[wpos--] = (char)(beforeDP-10*afterDP+ZERO);
            beforeDP = afterDP;
          }

          if( precis > 0 ) {
            charbuffer[wpos--] = DOT;
          }

          // A zero integer part still prints one '0', so 0.25 with "%.2f" gives "0.25".
          if( beforeDP != 0l ) {
            while( beforeDP != 0l ) {
              afterDP = beforeDP / 10;
              charbuffer[wpos--] = (char)(beforeDP-10*afterDP+ZERO);
              beforeDP = afterDP;
            }
          }
          else {
            charbuffer[wpos--] = ZERO;
          }

          if( sign ) {
            charbuffer[wpos--] = DASH;
          }

          // wpos has moved one slot past the first character, so 5119-wpos is the number written;
          // wpos++ then points at that first character for the copy.
          count = 5119-wpos;
          // Width is only a minimum. A longer result is copied whole, and justification matters
          // only when len2write is positive.
          int len2write = wid-count;
          wpos++;
          if( len2write > 0 ) {
            if( dolt ) {
              System.arraycopy(charbuffer, wpos, buf, bpos, count);
              bpos += count;
              for( int it=0;it<len2write; it++) {
                buf[bpos++]=SPACE;
              }
            }
            else {
              for( int nt=0;nt<len2write; nt++) {
                buf[bpos++]=SPACE;
              }
              System.arraycopy(charbuffer, wpos, buf, bpos, count);
              bpos += count;
            }
          }
          else {
            System.arraycopy(charbuffer, wpos, buf, bpos, count);
            bpos += count;
          }
        }
        else{
          buf[bpos++] = PERCENT;
        }
      }
      else if( ch == LF && termnl) {
        System.arraycopy( EOL, 0, buf, bpos, EOL.length );
        bpos +=EOL.length;
      }
      else {
        buf[bpos++] = ch;
      }
    }

    buf[bpos] = 0;
    return bpos;

  }

  public static final int sprintf( char[] buf, String bufstr, float s ) {
    return sprintf( buf, bufstr, s, true );
  }

  /**
   * Follows the same steps as the double variant, but scales with ftens and holds the scaled value
   * in float before converting it to long.
   */
  public static final synchronized int sprintf( char[] buf, String bufstr, float s, boolean termnl ) {
    final int len = bufstr.length();
    int count, precis, wid, wpos; 
    boolean dolt, precf, sign;
    char ch;
    long beforeDP, afterDP;
    float rd;

    int bpos = 0;
    for( int pos=0; pos<len; pos++ ) {
      ch = bufstr.charAt(pos);
      if( ch == PERCENT ) {
        ch = bufstr.charAt(++pos);
        if( ch != PERCENT ) {
          wid = 0;
          precis = 0;
          sign = s < 0.0f;
          dolt = false;  // assumes right justified;
          precf = false; // check on no number
          while( ch != 'f' ) {
            if( ch>=ZERO && ch<=NINE ) { 
              if( precf ) {
                precis=precis*10+ch-ZERO; 
              }
              else {
                wid=wid*10+ch-ZERO; 
              }
            }
            else if( ch == DASH) {
              dolt =true;
            }
            else if( ch == DOT ) {
              precf = true;
            }
            ch = bufstr.charAt( ++pos );
          }

          // cannot trap precision but we shall default to 6.
          if( !precf ) {
            precis = 6;
          }

          if( precis > 0 ) {
            rd = s * (precis <= ftens.length ? ftens[precis-1] : (float)Math.pow(10, precis));
          }
          else {
            rd = s;
          }

          if( sign  ) {
            beforeDP = (long)(0f-rd);
            // round to nearest
            if( (rd+beforeDP) <= -0.5 ) {
              beforeDP += 1;
            }
          }
          else {
            beforeDP = (long)rd;
            // round to nearest
            if( (rd-beforeDP) >= 0.5 ) {
              beforeDP += 1;
            }
          }


          wpos = 5119;

          for( int it=precis; it >0; it--) { 
            afterDP = beforeDP / 10;
            charbuffer[wpos--] = (char)(beforeDP-10*afterDP+ZERO);
            beforeDP = afterDP;
          }

          if( precis > 0  ) {
            charbuffer[wpos--] = DOT;
          }

          if( beforeDP != 0l ) {
            while( beforeDP != 0l ) {
              afterDP = beforeDP / 10;
              charbuffer[wpos--] = (char)(beforeDP-10*afterDP+ZERO);
              beforeDP = afterDP;
            }
          }
          else {
            charbuffer[wpos--] = ZERO;
          }

          if( sign ) {
            charbuffer[wpos--] = DASH;
          }

          count = 5119-wpos;
          int len2write = wid-count;
          wpos++;
          if( len2write > 0 ) {
            if( dolt ) {
              System.arraycopy(charbuffer, wpos, buf, bpos, count);
              bpos += count;
              for( int it=0;it<len2write; it++) {
                buf[bpos++]=SPACE;
              }
            }
            else {
              for( int nt=0;nt<len2write; nt++) {
                buf[bpos++]=SPACE;
              }
              System.arraycopy(charbuffer, wpos, buf, bpos, count);
              bpos += count;
            }
          }
          else {
            System.arraycopy(charbuffer, wpos, buf, bpos, count);
            bpos += count;
          }
        }
        else{
          buf[bpos++] = PERCENT;
        }
      }
      else if( ch == LF && termnl) {
        System.arraycopy( EOL, 0, buf, bpos, EOL.length );
        bpos +=EOL.length;
      }
      else {
        buf[bpos++] = ch;
      }
    }

    buf[bpos] = 0;
    return bpos;

  }

  public static final int sprintf( char[] buf, String bufstr, int s ) {
    return sprintf( buf, bufstr, s, true );
  }

  /**
   * Formats an int using %w.pd. Precision is the minimum digit count, met with zeros placed
   * between the sign and the digits; width pads with spaces as in the other variants. Example
   * "%5.3d" with -42: the digits "42" get one zero to make "042", the sign gives "-042", count is
   * 4, and one leading space gives " -042".
   */
  public static final synchronized int sprintf( char[] buf, String bufstr, int s, boolean termnl ) {
    final int len = bufstr.length();
    int pv, num, count, precis, wid, wpos;
    boolean dolt, precf, sign;
    char ch;

    int bpos = 0;
    for( int pos=0; pos<len; pos++ ) {
      ch = bufstr.charAt(pos);
      if( ch == PERCENT ) {
        ch = bufstr.charAt(++pos);
        if( ch != PERCENT ) {
          wid = 0;
          precis = 0;
          dolt = false;  // assumes right justified;
          precf = false; // check on no number
          sign = s < 0;
          while( ch != 'd' ) {
            if( ch>=ZERO && ch<=NINE ) { 
              if( precf ) {
                precis=precis*10+ch-ZERO; 
              }
              else {
                wid=wid*10+ch-ZERO; 
              }
            }
            else if( ch == DASH) {
              dolt =true;
            }
            else if( ch == DOT ) {
              precf = true;
            }
            ch = bufstr.charAt( ++pos );
          }

          wpos = 5119;
          num = s;
          if( sign ) {
            // Negating Integer.MIN_VALUE overflows back to itself, so num can stay negative.
            // Division toward zero still reaches 0, and Math.abs on each remainder keeps the digit
            // right; -2147483648 prints as "-2147483648".
            num *= -1;
          }
          while( num != 0 ) { 
            pv = num / 10;
            charbuffer[wpos--] = (char)(Math.abs(num-10*pv)+ZERO);
            num = pv;
          }

          // An unchanged wpos means no digit was written, that is, the value was zero, so a single
          // '0' is emitted.
          if( wpos == 5119 ) {
            charbuffer[wpos--] = ZERO;
          }

          count = 5119-wpos;

          // Zero padding counts only digits; the sign is added after it.
          int zeroPad = precis - count;

          while( zeroPad > 0 ) {
            charbuffer[wpos--] = ZERO;
            --zeroPad;
            ++count;
          }

          if( sign ) {
            charbuffer[wpos--] = DASH;
            count += 1;
          }

          int len2write = wid-count;
          wpos++;
          if( len2write > 0 ) {
            if( dolt ) {
              System.arraycopy(charbuffer, wpos, buf, bpos, count);
              bpos += count;
              for( int it=0;it<len2write; it++) {
                buf[bpos++]=SPACE;
              }
            }
            else {
              for( int nt=0;nt<len2write; nt++) {
                buf[bpos++]=SPACE;
              }
              System.arraycopy(charbuffer, wpos, buf, bpos, count);
              bpos += count;
            }
          }
          else {
            System.arraycopy(charbuffer, wpos, buf, bpos, count);
            bpos += count;
          }
        }
        else{
          buf[bpos++] = PERCENT;
        }
      }
      else if( ch == LF && termnl) {
        System.arraycopy( EOL, 0, buf, bpos, EOL.length );
        bpos +=EOL.length;
      }
      else {
        buf[bpos++] = ch;
      }
    }

    buf[bpos] = 0;
    return bpos;

  }


  public static final int sprintf( char[] buf, String bufstr, long s ) {
    return sprintf( buf, bufstr, s, true );
  }

  /**
   * long form of the int variant, with the same padding rules and the same Math.abs digit step for
   * Long.MIN_VALUE.
   */
  public static final synchronized int sprintf( char[] buf, String bufstr, long s, boolean termnl ) {
    final int len = bufstr.length();
    int count, precis, wid, wpos;
    long pv, num; 
    boolean dolt, precf, sign;
    char  ch;

    int bpos = 0;
    for( int pos=0; pos<len; pos++ ) {
      ch = bufstr.charAt(pos);
      if( ch == PERCENT ) {
        ch = bufstr.charAt(++pos);
        if( ch != PERCENT ) {
          wid = 0;
          precis = 0;
          dolt = false;  // assumes right justified;
          precf = false; // check on no number
          sign = s < 0l;
          while( ch != 'd' ) {
            if( ch>=ZERO && ch<=NINE ) { 
              if( precf ) {
                precis=precis*10+ch-ZERO; 
              }
              else {
                wid=wid*10+ch-ZERO; 
              }
            }
            else if( ch == DASH) {
              dolt =true;
            }
            else if( ch == DOT ) {
              precf = true;
            }
            ch = bufstr.charAt( ++pos );
          }

          wpos = 5119;
          num = s;
          if( sign ) {
            num *= -1l;
          }
          while( num != 0l ) { 
            pv = num / 10l;
            charbuffer[wpos--] = (char)(Math.abs(num-10l*pv)+ZERO);
            num = pv;
          }

          if( wpos == 5119 ) {
            charbuffer[wpos--] = ZERO;
          }

          count = 5119-wpos;

          int zeroPad = precis - count;

          while( zeroPad > 0 ) {
            charbuffer[wpos--] = ZERO;
            --zeroPad;
            ++count;
          }

          if( sign ) {
            charbuffer[wpos--] = DASH;
            count += 1;
          }

          int len2write = wid-count;
          wpos++;
          if( len2write > 0 ) {
            if( dolt ) {
              System.arraycopy(charbuffer, wpos, buf, bpos, count);
              bpos += count;
              for( int it=0;it<len2write; it++) {
                buf[bpos++]=SPACE;
              }
            }
            else {
              for( int nt=0;nt<len2write; nt++) {
                buf[bpos++]=SPACE;
              }
              System.arraycopy(charbuffer, wpos, buf, bpos, count);
              bpos += count;
            }
          }
          else {
            System.arraycopy(charbuffer, wpos, buf, bpos, count);
            bpos += count;
          }
        }
        else{
          buf[bpos++] = PERCENT;
        }
      }
      else if( ch == LF && termnl) {
        System.arraycopy( EOL, 0, buf, bpos, EOL.length );
        bpos +=EOL.length;
      }
      else {
        buf[bpos++] = ch;
      }
    }

    buf[bpos] = 0;
    return bpos;

  }

  public static final int sprintf( char[] buf, String bufstr, String s ) {
    return sprintf( buf, bufstr, s, true );
  }

  /**
   * Formats a String. Precision after '.' keeps only the first precis characters of s, and width
   * pads as elsewhere. s is copied straight from the String, not through charbuffer. Example
   * "%-6.3s" with "abcdef" writes "abc" and then three spaces.
   */
  public static final int sprintf( char[] buf, String bufstr, String s, boolean termnl ) {
    final int len = bufstr.length();
    int count, precis, wid;
    boolean dolt, precf;
    char ch;

    int bpos = 0;
    for( int pos=0; pos<len; pos++ ) {
      ch = bufstr.charAt(pos);
      if( ch == PERCENT ) {
        ch = bufstr.charAt(++pos);
        if( ch != PERCENT ) {
          wid = 0;
          precis = 0;
          dolt = false;  // assumes right justified;
          precf = false; // check on no number
          while( ch != 's' ) {
            if( ch>=ZERO && ch<=NINE ) { 
              if( precf ) {
                precis=precis*10+ch-ZERO; 
              }
              else {
                wid=wid*10+ch-ZERO; 
              }
            }
            else if( ch == DASH) {
              dolt =true;
            }
            else if( ch == DOT ) {
              precf = true;
            }
            ch = bufstr.charAt( ++pos );
          }

          count = s.length();
          if( precf ) {
            if( precis < count ) {
              count = precis;
            }
          }

          // Whatever the length of s or the precision, at most 5119 characters of s are written.
          if( count > 5119 ) {
            count = 5119;
          }

          int len2write = wid-count;
          if( len2write > 0 ) {
            if( dolt ) {
              for( int it=0; it<count; it++) {
                buf[bpos++]= s.charAt(it);
              }
              for( int it=0; it<len2write; it++) {
                buf[bpos++]=SPACE;
              }
            }
            else {
              for( int nt=0;nt<len2write; nt++) {
                buf[bpos++]=SPACE;
              }
              for( int it=0; it<count; it++) {
                buf[bpos++]= s.charAt(it);
              }
            }
          }
          else {
            for( int it=0; it<count; it++) {
              buf[bpos++]= s.charAt(it);
            }

          }
        }
        else{
          buf[bpos++] = PERCENT;
        }
      }
      else if( ch == LF && termnl) {
        System.arraycopy( EOL, 0, buf, bpos, EOL.length );
        bpos +=EOL.length;
      }
      else {
        buf[bpos++] = ch;
      }
    }

    buf[bpos] = 0;
    return bpos;

  }

  /**
   * Copies bufstr with no value. "%%" gives '%', while any other '%' and the one character after
   * it are both dropped, so "%d" vanishes but "%5d" leaves "d".
   */
  public static final int sprintf( char[] buf, String bufstr, boolean termnl ) {
    final int len = bufstr.length();
    char ch;
    int bpos = 0;
    for( int pos=0; pos<len; pos++ ) {
      ch = bufstr.charAt(pos);
      if( ch == PERCENT ) {
        ch = bufstr.charAt(++pos);
        if( ch != PERCENT ) {
          continue;
        }
        else{
          buf[bpos++] = PERCENT;
        }
      }
      else if( ch == LF && termnl ) {
        System.arraycopy( EOL, 0, buf, bpos, EOL.length );
        bpos +=EOL.length;
      }
      else {
        buf[bpos++] = ch;
      }
    }
    buf[bpos] = 0;
    return bpos;
  }

  /**
   * Returns "tmp" followed by the current millisecond clock. The 100 ms sleep comes first, so two
   * successive calls on one thread, if not interrupted, read the clock at least 100 ms apart. An
   * interruption ends the pause early and is otherwise ignored.
   */
  public static final String tmpnam() {
    try {
      Thread.sleep(100);
    }
    catch (InterruptedException ex) {
    }
    StringBuffer sb = new StringBuffer("tmp");
    sb.append( Long.toString(System.currentTimeMillis()) );
    return sb.toString();
  }

}
