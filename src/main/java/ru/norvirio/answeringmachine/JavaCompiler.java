/*
 * Turns a script into output text by repeated rewriting. parseGram reads rules written as left
 * side, ':' , right side, ';' into the flat grammar list, and parseJava splits the source into
 * typed tokens. Each findGram call that returns 1 stores in ranges the first rule and token run
 * where the tokens match that rule's right side. The following stepGram call reads those ranges
 * and replaces the run with the rule's filled-in left side. findGram returns 0 when no rule
 * matches and one token is left, and getChJVM then turns that token's text into invoke lines;
 * errors and debug dumps collect in s until getLog reads them.
 */
package ru.norvirio.answeringmachine;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

public class JavaCompiler
{
    /**
     * ranges gets its six indices from findGram, and the log starts with a run header that later
     * messages append to.
     */
    public JavaCompiler(boolean debug)
    {
        grammar = new ArrayList<Stack>();
        leftRule = new ArrayList<Stack>();
        rightRule = new ArrayList<Stack>();
        tokens = new LinkedList<Stack>();
        ranges = new int[6];
        this.debug = debug;
        counter = 0;
        s = "Build: run\n";
    }

    /**
     * Tokenizes rule text into grammar, adding to what is already there, and returns 1, or -1
     * after logging an error. Each identifier must equal an entry of T.keys, ignoring case. Its
     * index becomes the element type, and the text between the next '(' and the next ") " becomes
     * its string. Whitespace is dropped and every other character becomes its own element.
     */
    public int parseGram(String str)
    {
        int i, j, pos, lenS, type, lpos;
        String str1;

        lenS = str.length();
        pos = 0;
        lpos = 0;
        // Five NUL characters pad the text, so the identifier scan can read one past the end and
        // stops there instead of throwing.
        str += String.format("%c%c%c%c%c",0,0,0,0,0);

        while(pos < lenS)
        {
            // Only NULs inside the original text are caught, because pos stays below lenS.
            if(str.charAt(pos) == '\0')
            {
                s += "Error: null string";
                return -1;
            }
            if(str.startsWith("//",pos))
            {
                pos += 2;
                // pos is left on the LF, which the pos++ at the loop's end then skips. A //
                // comment with no LF after it is an error.
                pos = str.indexOf('\n',pos);
                if(pos < 0)
                {
                    s += "Error comments //...LF";
                    return -1;
                }
            }
            else if(str.startsWith("/*",pos))
            {
                pos += 2;
                if((pos = str.indexOf("*/",pos)) < 0) {
                    s += "Error comments /*...*/";
                    return -1;
                }
                pos += 2;
                continue;
            }
            else if(isLetter(str.charAt(pos)))
            {
                i = pos + 1;
                while(isLetter(str.charAt(i)) || isDigit(str.charAt(i)))
                {
                    if(i >= lenS) {
                        s += "'Error in Identifier'";
                        return -1;
                    }
                    ++i;
                }
                str1 = str.substring(pos,i);
                for(j = 0; j < T.keys.length; ++j) {
                    if(T.keys[j].equalsIgnoreCase(str1)) break;
                }
                if( j != T.keys.length) { // это идентификатор с номером j
                    int index1 = str.indexOf("(", i);
                    // The parameter ends at a ')' followed by a space, so a ')' that ends the text
                    // fails and gives the "parameter is not valid" error.
                    int index2 = str.indexOf(") ", index1);
                    if(index1 >= 0 && index2 >= 0) {
                        index1++;
                        grammar.add(new Stack(0, j, 0, str.substring(index1, index2) ));
                        // Scanning resumes after the ") ", so anything between the keyword and '('
                        // is skipped without being read.
                        pos = index2 + 2;
                        continue;
                    } else
                    {
                        s += "Error: Identifier " + str1 + " parameter is not valid";
                        return -1;
                    }
                }
                else {
                    s += "Error: Identifier " + str1 + " is not reserved";
                    return -1;
                }
            }
            else if(str.charAt(pos) != ' ' && str.charAt(pos) != '\t' && str.charAt(pos) != '\n' && str.charAt(pos) != '\r')
            {
                // Only a rule's first ':' and the ';' after it become T.NULL separators. Any other
                // ':' or ';' is an ordinary T.SYMB character.
                if(lpos == 0 && str.charAt(pos) == ':') {
                    grammar.add(new Stack(0, T.NULL, 0, str.substring(pos, pos+1) ));
                    lpos = 1;
                }
                else if(lpos == 1 && str.charAt(pos) == ';') {
                    grammar.add(new Stack(0, T.NULL, 0, str.substring(pos, pos+1) ));
                    lpos = 0;
                }
                else grammar.add(new Stack(0, T.SYMB, 0, str.substring(pos, pos+1) ));
            }
            pos++;

        }
        // The debug dump rebuilds the grammar as text. Keyword elements from T.IF onward print as
        // their name alone, and lower ones print with their parameter in parentheses.
        if(debug) {
            for (int k = 0; k < grammar.size(); k++) {
                type = grammar.get(k).type;
                if (type == T.SYMB || type == T.ID || type == T.NULL) s += grammar.get(k).str;
                else if (type >= T.IF) s += T.keys[grammar.get(k).type];
                else s+= T.keys[grammar.get(k).type] + "(" + grammar.get(k).str+ ") ";
            }
            s += "\n\n";
        }

        return 1;
    }

    /**
     * Token types are T.ID identifier, T.INT integer, T.FLOAT number with '.' or exponent, T.STRING
     * "..." literal, T.CHAR '...' literal, and T.SYMB any other single character.
     */
    public int parseJava(String str)
    {
        int i, pos, lenS, type1;
        String str1 = "";

        lenS = str.length();
        pos = 0;
        // Five T.LF characters pad the text, so look-ahead such as pos + 1 after a '.' or the
        // character after an 'e' stays in bounds.
        str += String.format("%c%c%c%c%c",T.LF,T.LF,T.LF,T.LF,T.LF);

        while(pos < lenS)
        {
            if(str.charAt(pos) == '\0')
            {
                s += "Error: null string";
                return -1;
            }
            if(str.startsWith("//",pos))
            {
                pos += 2;
                pos = str.indexOf('\n',pos);
                if(pos < 0)
                {
                    s += "Error comments //...LF";
                    return -1;
                }
                // Unlike parseGram, this loop has no trailing pos++, so the LF is skipped here.
                pos++;
            }
            else if(str.startsWith("/*",pos))
            {
                pos += 2;
                if((pos = str.indexOf("*/",pos)) < 0) {
                    s += "Error comments /*...*/";
                    return -1;
                }
                pos += 2;
                continue;
            }
            else if(str.charAt(pos) == '\"') {
                // A literal runs to the next double quote, and the token text keeps both quotes.
                // For example, "hi" gives a T.STRING token whose text includes both quote marks.
                if((i = str.indexOf('\"', pos + 1)) < 0) {
                    s += "Error in literal \"...\"";
                    return -1;
                }
                tokens.add( new Stack(0, T.STRING, 0, str.substring(pos, (i+1)) ));
                pos = i + 1;
            }
            else if(str.charAt(pos) == '\'') {
                if((i = str.indexOf('\'', pos + 1)) < 0) {
                    s += "Error in literal '...'";
                    return -1;
                }
                tokens.add( new Stack(0, T.CHAR, 0, str.substring(pos, (i+1)) ));
                pos = i + 1;
            }
            else if(isLetter(str.charAt(pos)))
            {
                i = pos + 1;
                while(isLetter(str.charAt(i)) || isDigit(str.charAt(i)))
                {
                    if(i >= lenS) {
                        s += "'Error in Identifier'";
                        return -1;
                    }
                    ++i;
                }
                // str1 keeps the last identifier so the space branch can tell whether the space
                // comes after else or case.
                str1 = str.substring(pos,i);
                tokens.add( new Stack(0, T.ID, 0, str1) );
                pos = i;
            }
            else if(isDigit(str.charAt(pos)) || (str.charAt(pos) == '.') && isDigit(str.charAt(pos + 1)) )
            {
                i = pos;
                // Becomes T.FLOAT after any '.' or exponent. "12" is T.INT, while "1.5" and "3e-2"
                // are T.FLOAT.
                type1 = T.INT;
                // The LF padding ends a number that ends the text.
                while(i <= lenS)
                {
                    if(isDigit(str.charAt(i))) {
                        ++i;
                        continue;
                    }
                    else if(str.charAt(i) == '.') ++i;
                    else if((str.charAt(i) == 'E') || (str.charAt(i) == 'e')) {
                        // The character after e or E is consumed only when it is a sign, so in
                        // 3e-2 the '-' stays inside the number.
                        if (str.charAt(++i) == '-' || str.charAt(i) == '+') i++;
                    }
                    else
                    {
                        // The number ends at the first other character. For "12;" the token is
                        // T.INT "12" and pos stops on the ';'.
                        tokens.add(new Stack(0, type1, 0, str.substring(pos, i) ));
                        pos = i;
                        break;
                    }
                    type1 = T.FLOAT;
                }

            }
            else if(str.charAt(pos) == ' '){
                // A space is kept as a T.SYMB token only when the latest identifier since the
                // previous space was else or case. All other spaces produce no token.
                if(str1.equals("else") || str1.equals("case"))
                    tokens.add(new Stack(0, T.SYMB, 0, str.substring(pos, pos + 1) ));
                pos++;
                str1 = "";
            }
            else if(str.charAt(pos) == '\t' || str.charAt(pos) == '\n' || str.charAt(pos) == '\r') pos++;
            else tokens.add(new Stack(0, T.SYMB, 0, str.substring(pos, ++pos) ));
        }

        // Tokens are appended to any that tokens already holds.
        return 1;
    }

    /**
     * Rules are tried in grammar order, and for each rule the token positions are tried from left
     * to right; the first run matching the right side wins and returns 1. ranges[0]..ranges[1]
     * then bound the left side, ranges[2]..ranges[3] the right side (the ':' and ';' indices
     * excluded), and ranges[4]..ranges[5] the matched tokens, each as a half-open interval.
     */
    public int findGram()
    {
        int i, pos, k, countRuleElement;
        boolean find;

        // These defaults stay only if grammar is empty. After a failed search, ranges[0..3] hold
        // the last rule's bounds.
        ranges[0] = 0;
        ranges[1] = grammar.size();
        ranges[2] = 0;
        ranges[3] = grammar.size();
        ranges[4] = 0;
        ranges[5] = tokens.size();


        // Every rule needs a T.NULL ':' and ';'. The next rule starts after the ';'.
        for(i = 0; i < grammar.size(); i = ranges[3] + 1)
        {
            ranges[0] = i;
            while((grammar.get(i).type != T.NULL) || (grammar.get(i).str.charAt(0) != ':'))
                ++i;
            ranges[1] = i;
            ++i;
            ranges[2] = i;
            while((grammar.get(i).type != T.NULL) || (grammar.get(i).str.charAt(0) != ';'))
                ++i;
            ranges[3] = i;
            // countRuleElement is the length of the right side. A rule with nothing between ':'
            // and ';' matches at position 0 with zero tokens.
            countRuleElement = ranges[3] - ranges[2];

            int type, type1;

            // The bound keeps pos + k inside tokens. With 5 tokens and a 3-element right side, pos
            // runs from 0 to 2.
            for(pos = 0; pos < tokens.size() - countRuleElement + 1; ++pos)
            {
                find = true;
                k = 0;
                while(k < countRuleElement)
                {
                    type = grammar.get(ranges[2] + k).type;
                    type1 = tokens.get(pos + k).type;
                    // T.KEY matches only an identifier token with identical text.
                    if(type == T.KEY) {
                        if((type1 != T.ID)  || (!grammar.get(ranges[2] + k).str.equals( tokens.get(pos + k).str )))
                        {
                            find = false;
                            break;
                        }
                    }
                    else if(type == T.SYMB) {
                        // The token's text must occur inside the element's text, so a
                        // multi-character T.SYMB element such as "+-" accepts a token "+" or "-".
                        if((type1 != T.SYMB)  || (!grammar.get(ranges[2] + k).str.contains( tokens.get(pos + k).str )))
                        {
                            find = false;
                            break;
                        }
                    }
                    else if(type != type1){
                        find = false;
                        break;
                    }
                    ++k;
                }
                if(find) {
                    ranges[4] = pos;
                    ranges[5] = pos + countRuleElement;
                    return 1;
                }
            }
        }

        // Exactly one remaining token counts as a complete build; any other count with no matching
        // rule is an error.
        if(tokens.size() == 1) {
            s += "Build succeeded.\n";
            return 0;
        }
        s += "Building error:\n";
        if(debug) {
            for (int k1 = 0; k1 < tokens.size(); k1++) {
                int type = tokens.get(k1).type;
                if (type == T.SYMB || type == T.ID) s += tokens.get(k1).str;
                else if (type >= T.IF) s += T.keys[tokens.get(k1).type];
                else s += T.keys[tokens.get(k1).type] + "(" + tokens.get(k1).str+ ") ";
            }
        }
        return -1;
    }

    /**
     * Overwrites the token run chosen by findGram, so it needs ranges from a call that returned 1.
     * The rule's left and right sides are copied. Each right element's text is then replaced, in
     * the left copy, by the token text it matched. Last, a _@N marker that occurs at least twice
     * is renamed to a fresh _K label.
     */
    public int stepGram()
    {
        int i, j;
        int indexWild = 0, type;
        int stepWild = 0;
        String strFind, str;

        leftRule.clear();
        rightRule.clear();
        for(i = ranges[0]; i < ranges[1]; ++i)
        {
            type = grammar.get(i).type;
            str = grammar.get(i).str;
            leftRule.add(new Stack(0, type, 0, str));

        }
        for(i = ranges[2]; i < ranges[3]; ++i)
        {
            type = grammar.get(i).type;
            str = grammar.get(i).str;
            rightRule.add(new Stack(0, type, 0, str));
        }
        i = 0;

        while(i < leftRule.size())
        {
            str = leftRule.get(i).str;
            indexWild = str.indexOf("_@");
            if(indexWild >= 0) {
                // Subtracting 48 ('0') reads the one digit after _@ as the step number. Only the
                // first left element that contains _@ is examined.
                stepWild = str.charAt(indexWild + 2) - 48;
                break;
            }
            ++i;
        }

        for(i = 0; i < rightRule.size(); ++i)
        {
            // A multi-character T.SYMB right element replaces whole left elements equal to it in
            // type and text with the matched token's text. No substring replacement is done for
            // it.
            if((rightRule.get(i).type == T.SYMB) && (rightRule.get(i).str.length() > 1 ))
            {
                j = ranges[4] + i;
                str = tokens.get(j).str;
                for(int k = 0; k < leftRule.size(); k++) {
                    if ((leftRule.get(k).type == rightRule.get(i).type) &&
                            (leftRule.get(k).str.equals(rightRule.get(i).str)))
                            leftRule.set(k, new Stack(0, leftRule.get(k).type, 0, str));
                }
            }
            else {
                // Otherwise every occurrence of the right element's text in every left element
                // becomes the token text. This happens in right-side order, so later replacements
                // also see text inserted earlier; a right element a matched to token 12 turns left
                // text a+a into 12+12.
                strFind = rightRule.get(i).str;
                j = ranges[4] + i;
                str = tokens.get(j).str;
                for (int i1 = 0; i1 < leftRule.size(); ++i1)
                    leftRule.set(i1, new Stack(0, leftRule.get(i1).type, 0, leftRule.get(i1).str.replace(strFind, str) ));
            }
        }

        // count reaches 2 when the marker appears twice in one element or once in each of two
        // elements, and the loop stops there.
        int count = 0;
        String strWild = "";
        if(stepWild > 0)
        {
            strWild = String.format(Locale.US,"_@%d",stepWild);
            for(i = 0; i < leftRule.size(); ++i)
            {
                str = leftRule.get(i).str;
                indexWild = str.indexOf(strWild);
                int lastIndex = str.lastIndexOf(strWild);
                if ((indexWild >= 0) && (lastIndex >= 0) && (indexWild != lastIndex)) count += 2;
                else if((indexWild >= 0) || (lastIndex >= 0)) ++count;
                if(count > 1) break;
            }
        }

        // All _@N become _K, where K is nStep. nStep starts at Java's default of 0 and only grows,
        // so each renaming step uses a label no earlier step used.
        if( count > 1) {
            strWild = String.format(Locale.US,"_@%d",stepWild);
            String str1 = String.format(Locale.US,"_%d",nStep);
            ++nStep;
            for (int i1 = 0; i1 < leftRule.size(); ++i1) {
                type = leftRule.get(i1).type;
                strFind = leftRule.get(i1).str.replace(strWild, str1);
                leftRule.set(i1, new Stack(0, type, 0, strFind));
            }
        }

        // Elements past the matched run are inserted before the tokens that follow it.
        for(i = 0; i < leftRule.size(); ++i)
            if(ranges[4] + i < ranges[5])
                tokens.set(ranges[4] + i, leftRule.get(i) );
            else
                tokens.add(ranges[4] + i, leftRule.get(i) );
        // j is the index just after the new elements. When the left side is shorter than the
        // match, the leftover tokens sit there: a 3-token match replaced by 1 element removes 2
        // tokens at j. When the left side is longer, the count is negative and nothing is removed.
        j = ranges[4] + i;
        for(i = 0; i < ranges[5] - ranges[4] - leftRule.size(); ++i)
            tokens.remove(j);

        ++counter;
        return 1;
    }

    /**
     * Reads the first token, which is the only one left after a successful build. The trailing
     * space lets a final "; " become a newline. Each "call name" for the ten listed names becomes
     * "invoke NAME", so "call beep; " turns into "invoke BEEP" and a newline.
     */
    public String getChJVM(){
        String str = tokens.get(0).str + " ";
        str = str.replace("; ","\n");
        str = str.replace("call record","invoke RECORD");
        str = str.replace("call play","invoke PLAY");
        str = str.replace("call exist","invoke EXIST");
        str = str.replace("call delete","invoke DELETE");
        str = str.replace("call number","invoke NUMBER");
        str = str.replace("call pause","invoke PAUSE");
        str = str.replace("call input","invoke INPUT");
        str = str.replace("call beep","invoke BEEP");
        str = str.replace("call printf","invoke PRINTF");
        str = str.replace("call dtmf","invoke DTMF");
        return str;
    }

    /**
     * Returns the collected log and empties it, so each message is returned only once.
     */
    public String getLog(){
        String str = s;
        s = "";
        return str;
    }

    /**
     * Overwrites the log buffer with a dump of the current tokens. Any log not yet fetched is
     * lost, and the next getLog returns this dump again.
     */
    public String getPicture()
    {
        int i, type;
        s = "";

        for(i = 0; i < tokens.size(); ++i)
        {
            type = tokens.get(i).type;
            if (type == T.SYMB || type == T.ID || type == T.NULL) s += tokens.get(i).str;
            else if (type >= T.IF) s += T.keys[tokens.get(i).type];
            else s+= T.keys[tokens.get(i).type] + "(" + tokens.get(i).str+ ") ";
            // A blank line follows each T.NULL ';' element, separating the rules in the dump.
            if(type == T.NULL && tokens.get(i).str.charAt(0) == ';') s += "\n\n";
        }

        return s + "\n\n";
    }

    private boolean isDigit(char ch) {
        return ch >= '0' && ch <= '9';
    }

    /**
     * ASCII letters, '$' and '_' start identifiers, and together with digits they continue them.
     * Other characters fall through to the single-character branches.
     */
    private boolean isLetter(char ch) {
        return (ch >= 'a' && ch <= 'z') ||
               (ch >= 'A' && ch <= 'Z') || ch == '$' || ch == '_';
    }

    private final String TAG = "myLogs";
    /**
     * Log buffer filled by errors, debug dumps and build results, and emptied by getLog.
     */
    private String s;
    private int nStep;
    private int counter;
    private int[] ranges;
    private boolean debug;
    /**
     * All rules flattened in order, each made of its left elements, a T.NULL ':', its right
     * elements and a T.NULL ';'.
     */
    private ArrayList<Stack> grammar;
    private ArrayList<Stack> leftRule;
    private ArrayList<Stack> rightRule;
    /**
     * Tokens from parseJava, rewritten in place by each stepGram call.
     */
    private LinkedList<Stack> tokens;
}
