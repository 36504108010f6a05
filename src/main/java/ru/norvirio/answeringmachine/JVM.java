/*
 * Compiles a line-oriented stack-machine source text into an array of Stack instructions and then
 * interprets it. compile turns each "command argument" line into a program entry whose operator is
 * the command's index in T.name. reset finds where the main part ends and rewinds the counters.
 * start then runs instructions against the execution stack S and the variable table memory until
 * the main part ends or an invoke instruction hands control back to the caller. Variables are
 * keyed by name, call depth and array index, and are dropped when a call returns. Messages, traces
 * and dumps go to the public string s, which compile, reset, start and printMemory each clear
 * first.
 */
package ru.norvirio.answeringmachine;

import java.util.Arrays;

public class JVM {
    /**
     * Output buffer read by the caller after each public call; it is replaced, not appended to, at
     * the start of compile, reset, start and printMemory.
     */
    public String s;

    private final String TAG = "JVM";
    /**
     * NB is the initial size of program, S and S1, and the step by which program grows during
     * compile; S and S1 are never grown.
     */
    private final int NB = 10;
    /**
     * Number of variable slots; storeValue rejects a new variable once maxI would reach this
     * value, so at most NM - 1 = 99 variables are held at once.
     */
    private final int NM = 100;
    /**
     * Program index where the main part stops, set by reset; at call depth 0 start stops when npb
     * reaches it.
     */
    private int mainStop;
    /**
     * Element index set by operator 11 and read by operators 12 and 13; it persists until the next
     * operator 11. Plain variables use -1 instead, so they never share a slot with an element of
     * the same name.
     */
    private long index;
    /**
     * Current call depth: 0 in the main part, raised by call and lowered by return. It is part of
     * every variable's key, so each depth sees only its own variables.
     */
    private int ident;
    private boolean debug;
    /**
     * Program counter during start; during compile it is the index of the last compiled
     * instruction, so npb + 1 is the instruction count.
     */
    public int npb;
    /**
     * Set by operator 15 when start returns early: ninv is the argument's index in T.invoke_name
     * (-1 if absent) and npar the count taken from the stack top.
     */
    public int ninv, npar;
    /**
     * Number of occupied slots in S; the top value is S[nst - 1].
     */
    public int nst;
    int[] param = new int[4];


    private Stack[] program;    //program stack
    private Memory[] memory;    //variable stack
    public Stack[] S;        //execution stack

    public Stack[] S1;    //запасной стек

    /**
     * Entries 0 to maxI - 1 are the ones searched; deleteValue lowers it when a call returns.
     */
    private int maxI;            //количество занятых ячеек памяти

    /**
     * Every slot is filled with an empty object up front because compile and start write fields of
     * program entries and copy into existing S entries. Memory entries start with ident -1, the
     * marker for a free slot that printMemory skips.
     */
    public JVM(boolean bDebug) {
        debug = bDebug;

        program = new Stack[NB];
        for (int i = 0; i < NB; i++) {
            program[i] = new Stack(0, 0, 0, "");
        }

        memory = new Memory[NM];
        for (int i = 0; i < NM; i++) {
            memory[i] = new Memory("", -1, -1, 0, 0, "");
        }

        S = new Stack[NB];
        for (int i = 0; i < NB; i++) {
            S[i] = new Stack(0, 0, 0, "");
        }

        S1 = new Stack[NB];
        for (int i = 0; i < NB; i++) {
            S1[i] = new Stack(0, 0, 0, "");
        }
    }

    /**
     * Sets every entry of the four arrays to null, so no other method can be used on this object
     * afterwards.
     */
    public void release() {
        for (int i = 0; i < program.length; i++) {
            program[i] = null;
        }
        for (int i = 0; i < S.length; i++) {
            S[i] = null;
        }
        for (int i = 0; i < memory.length; i++) {
            memory[i] = null;
        }
        for (int i = 0; i < S1.length; i++) {
            S1[i] = null;
        }
    }

    //компиляция
    public void compile(String str) {
        this.s = "";

        // The appended newline ends the last line, so a final command without a trailing newline
        // still reaches the line-end check below.
        str = str + '\n';
        nst = -1;
        // npb starts at -1 so the first command, after npb++, lands in slot 0.
        npb = -1;

        int i = 0;

        int s = 0;    //0-new line, 1-before command, 2-inside command, 3-before argument,
        //4-inside argument, 5-comment or end of argument, 6-inside string, 7-end of string
        int s1 = -1, f1 = -1, s2 = -1, f2 = -1; //command start/end, argument start/end

        while (i < str.length()) {
            char c = str.charAt(i);

            // Each line begins with all four positions cleared, so a line without a command leaves
            // s1 and f1 at -1 and compiles nothing.
            if (s == 0) {
                s = 1;
                s1 = -1;
                f1 = -1;
                s2 = -1;
                f2 = -1;
            }

            // A '/' as the first non-space character sends the line to state 5, where everything
            // up to the newline is ignored; text after a finished argument also lands in state 5
            // and is ignored.
            if (s == 1 && c == '/')
                s = 5;                          //define comment
            else if (s == 1 && c != ' ') {
                s1 = i;
                s = 2;                          //remembering the start point of the command
            } else if (s == 2 && (c == ' ' || c == '\n')) {
                f1 = i;
                s = 3;                                    //remembering the end point of the command
            } else if (s == 3 && c == '\"') {
                s2 = i + 1;
                s = 6;                                    //define string
            } else if (s == 3 && c != ' ') {
                s2 = i;
                s = 4;                                    //start point of the argument
            } else if (s == 4 && (c == ' ' || c == '\n')) {
                f2 = i;
                s = 5;                                        //remembering the end point of the argument
            } else if (s == 6 && c == '\"') {
                f2 = i;
                s = 7;
            }

            // For the line "cmd 3.5\n" the command gives s1 = 0 and f1 = 3 (the space), the
            // argument s2 = 4 and f2 = 7 (the newline), so the substrings are "cmd" and "3.5".
            if (c == '\n' && s1 >= 0 && f1 >= 0) {               //end of a line containing a command
                int res;

                // The command's position in T.name, matched ignoring case, becomes the opcode
                // stored in operator and switched on by start.
                res = strcmpin(str.substring(s1, f1), T.name);    //search for the command
                if (res >= 0) {
                    npb++;                                        //add command
                    // When program is full it grows by NB slots, each filled with an empty Stack,
                    // so the writes below always hit an existing object.
                    if (npb >= program.length) {
                        program = Arrays.copyOf(program, program.length + NB);
                        for (int j = program.length - NB; j < program.length; j++) {
                            program[j] = new Stack(0, 0, 0, "");
                        }
                    }
                    program[npb].operator = res;

                    // Opcodes not listed here set only operator; type, value and str stay as the
                    // slot already had them.
                    switch (res) {
                        case 1:    //label
                            program[npb].type = T.LABEL;
                            program[npb].str = str.substring(s2, f2);
                            break;
                        case 2:    //function label
                            program[npb].type = T.FUNC;
                            program[npb].str = str.substring(s2, f2);
                            break;
                        case 3:
                            // State 7 means a quoted argument, kept as T.STRING. Otherwise a '.'
                            // picks T.FLOAT and anything else T.INT.
                            if (s == 7) {
                                program[npb].type = T.STRING;
                                program[npb].str = str.substring(s2, f2);
                            } else {    //detect whether it's integer or float (if there is a decimal point)
                                // For example "3.5" becomes FLOAT 3.5 and "42" becomes INT 42; an
                                // argument that does not parse throws NumberFormatException out of
                                // compile.
                                if (str.substring(s2, f2).indexOf('.') != -1) {
                                    program[npb].value = Float.parseFloat(str.substring(s2, f2));
                                    program[npb].type = T.FLOAT;
                                } else {
                                    program[npb].value = Long.parseLong(str.substring(s2, f2));
                                    program[npb].type = T.INT;
                                }
                            }
                            break;
                        case 4:
                        case 5:
                        case 17:
                        case 41:
                        case 42:
                            program[npb].type = T.VAR;
                            program[npb].str = str.substring(s2, f2);
                            break;
                        case 12:
                        case 13:
                            program[npb].type = T.ARRAY;
                            program[npb].str = str.substring(s2, f2);
                            break;
                        case 14:
                            program[npb].type = T.CALL;
                            program[npb].str = str.substring(s2, f2);
                            break;
                        case 15:
                            program[npb].type = T.KEY;
                            program[npb].str = str.substring(s2, f2);
                            break;
                    }
                } else {
                    // An unknown command appends the message and leaves the loop, so compilation
                    // stops at that line and earlier instructions stay in program.
                    this.s += "Error of mnemonic\n";
                    break;
                }
                s = 0;    //search for a new command
            } else if (c == '\n') {
                s = 0;    //a line without a command, such as a comment, ends here too
            }
            i++;
        }

        if (debug) this.s += "Number of operators = " + (npb + 1) + "\n";
    }

    /**
     * Returns the index of the first entry of s2 equal to s1 ignoring case, or -1 when none
     * matches; callers use it as an opcode or an invoke number.
     */
    private int strcmpin(String s1, String[] s2) {
        for (int i = 0; i < s2.length; i++) {
            if (s1.compareToIgnoreCase(s2[i]) == 0)
                return i;
        }
        return -1;
    }

    //перемотка
    public void reset() {
        s = "";
        if (debug) s += "reset\n";

        //определение позиции перед запуском программы
        mainStop = program.length;
        npb = 0;
        while (npb < program.length) {
            if (program[npb].type == T.FUNC) { //the first function label marks the end of the main program
                mainStop = npb;
                break;
            }
            npb++;
        }
        if (debug) s += "Number of main operators = " + mainStop + "\n";

        // Rewinding nst, npb and ident makes start begin at slot 0 at depth 0; memory and maxI are
        // not cleared, so variables stored in earlier runs are still found.
        nst = 0;
        npb = 0;
        ident = 0;
    }

    //запуск
    public void start() {
        s = "";

        // At depth 0 the run ends at mainStop, so function bodies are reached only through call;
        // inside a call execution may run to the end of program.
        while (ident == 0 && npb < mainStop || ident != 0 && npb < program.length) {
            if (debug) {
                s += "p" + npb + " i" + ident + "s" + nst + ": ";
                for (int i = 0; i < nst; i++)
                    s += "  ";
                printCommand(program[npb]);
                s += " ";
                for (int i = nst - 1; i >= 0; i--) {
                    printValue(S[i]);
                    s += " ";
                }
                s += '\n';
            }

            // A negative nst, as compile leaves it, is clamped to 0 before S is indexed.
            if (nst < 0)
                nst = 0;

            switch (program[npb].operator) {
                case 3:    //push constant
                    S[nst].copy(program[npb]);
                    nst++;
                    break;

                case 4:
                    // loadValue returns a new object, so this slot of S is replaced rather than
                    // copied into.
                    S[nst] = loadValue(program[npb], ident, -1);    //загрузка значения
                    nst++;
                    break;
                case 5:
                    // The top value is stored under the instruction's name at the current depth
                    // with index -1, then popped.
                    storeValue(program[npb], ident, -1, S[nst - 1]);    //запись значения
                    nst--;
                    break;
                case 6:    //pop
                    nst--;
                    break;
                case 7:    //dup
                    S[nst].copy(S[nst - 1]);
                    nst++;
                    break;
                case 8:    //swap
                    // S[nst], the slot just above the top, serves as scratch, so swap and dup both
                    // need nst below NB.
                    S[nst].copy(S[nst - 1]);
                    S[nst - 1].copy(S[nst - 2]);
                    S[nst - 2].copy(S[nst]);
                    break;

                case 11:    //set index
                    // The value is truncated to long; for example 2.7 selects element 2.
                    index = (long) S[nst - 1].value;
                    nst--;
                    break;
                case 12:    //load indexed element
                    S[nst] = loadValue(program[npb], ident, index);
                    nst++;
                    break;
                case 13:    //store indexed element
                    storeValue(program[npb], ident, index, S[nst - 1]);
                    nst--;
                    break;
                case 14:    //call: push return address and enter a new scope
                    // The pushed address is that of the call instruction itself; return restores
                    // it, and the loop's npb++ then resumes after the call.
                    S[nst].value = npb;
                    S[nst].type = T.INT;
                    nst++;
                    npb = findLabel(program[npb].str);
                    // Raising ident gives the function its own variable scope; it cannot read
                    // variables stored by its caller.
                    ident++;
                    break;

                case 21:    //add
                    nst--;
                    // The right operand is dropped by nst-- and the result takes the larger type
                    // code of the two; for add, stack [5, 2] with nst 2 becomes [7] with nst 1.
                    S[nst - 1].type = Math.max(S[nst - 1].type, S[nst].type);
                    S[nst - 1].value += S[nst].value;
                    break;
                case 22:    //subtract
                    nst--;
                    S[nst - 1].type = Math.max(S[nst - 1].type, S[nst].type);
                    S[nst - 1].value -= S[nst].value;
                    break;
                case 23:    //multiply
                    nst--;
                    S[nst - 1].type = Math.max(S[nst - 1].type, S[nst].type);
                    S[nst - 1].value *= S[nst].value;
                    break;
                case 24:    //divide
                    nst--;
                    S[nst - 1].type = Math.max(S[nst - 1].type, S[nst].type);
                    // Integer division truncates only when both operands are T.INT. 7 / 2 gives
                    // 3, and 7.0 / 2 gives 3.5.
                    if (S[nst - 1].type == T.INT)
                        S[nst - 1].value = ((long) S[nst - 1].value / (long) S[nst].value);
                    else
                        S[nst - 1].value /= S[nst].value;
                    break;
                case 25:
                    nst--;
                    S[nst - 1].type = Math.max(S[nst - 1].type, S[nst].type);
                    if (S[nst - 1].type == T.INT)
                        S[nst - 1].value = ((long) S[nst - 1].value % (long) S[nst].value);    //remainder of division
                    else
                        S[nst - 1].value %= S[nst].value;                                                //remainder of division
                    break;
                case 26:    //power
                    nst--;
                    S[nst - 1].type = Math.max(S[nst - 1].type, S[nst].type);
                    // The power is computed in floating point even for INT operands, so 2 ^ -1
                    // stores 0.5 but printValue shows it as 0.
                    S[nst - 1].value = Math.pow(S[nst - 1].value, S[nst].value);
                    break;
                case 27:    //unary minus
                    S[nst - 1].value = -S[nst - 1].value;
                    break;
                case 28:    //increment
                    S[nst - 1].value = S[nst - 1].value + 1;
                    break;
                case 29:    //decrement
                    S[nst - 1].value = S[nst - 1].value - 1;
                    break;
                case 31:    //less
                    nst--;
                    // Comparisons produce INT 1 or 0 whatever the operand types, and compare only
                    // value; str is not compared.
                    S[nst - 1].type = T.INT;
                    if (S[nst - 1].value < S[nst].value)
                        S[nst - 1].value = 1;
                    else
                        S[nst - 1].value = 0;
                    break;
                case 32:    //less or equal
                    nst--;
                    S[nst - 1].type = T.INT;
                    if (S[nst - 1].value <= S[nst].value)
                        S[nst - 1].value = 1;
                    else
                        S[nst - 1].value = 0;
                    break;
                case 33:    //greater
                    nst--;
                    S[nst - 1].type = T.INT;
                    if (S[nst - 1].value > S[nst].value)
                        S[nst - 1].value = 1;
                    else
                        S[nst - 1].value = 0;
                    break;
                case 34:    //greater or equal
                    nst--;
                    S[nst - 1].type = T.INT;
                    if (S[nst - 1].value >= S[nst].value)
                        S[nst - 1].value = 1;
                    else
                        S[nst - 1].value = 0;
                    break;
                case 35:    //equal
                    nst--;
                    S[nst - 1].type = T.INT;
                    if (S[nst - 1].value == S[nst].value)
                        S[nst - 1].value = 1;
                    else
                        S[nst - 1].value = 0;
                    break;
                case 36:    //not equal
                    nst--;
                    S[nst - 1].type = T.INT;
                    if (S[nst - 1].value != S[nst].value)
                        S[nst - 1].value = 1;
                    else
                        S[nst - 1].value = 0;
                    break;

                case 37:    //logical and
                    nst--;
                    S[nst - 1].type = T.INT;
                    // Any nonzero value counts as true.
                    if (S[nst - 1].value != 0.0 && S[nst].value != 0.0)
                        S[nst - 1].value = 1;
                    else
                        S[nst - 1].value = 0;
                    break;
                case 38:    //logical or
                    nst--;
                    S[nst - 1].type = T.INT;
                    if (S[nst - 1].value == 0.0 && S[nst].value == 0.0)
                        S[nst - 1].value = 0;
                    else
                        S[nst - 1].value = 1;
                    break;
                case 39:    //logical not
                    S[nst - 1].type = T.INT;
                    if (S[nst - 1].value == 0.0)
                        S[nst - 1].value = 1;
                    else
                        S[nst - 1].value = 0;
                    break;

                case 17:    //goto
                    npb = findLabel(program[npb].str);
                    break;

                case 42:    //jump if zero
                    // The tested value is popped whether or not the jump is taken; npb lands on
                    // the label slot and the npb++ below continues after it.
                    if (S[nst - 1].value == 0.0)
                        npb = findLabel(program[npb].str);
                    nst--;
                    break;

                case 41:    //jump if the two top values are equal
                    // Only the top value is popped, so the lower of the two compared values stays
                    // on the stack.
                    if (S[nst - 2].value == S[nst - 1].value)
                        npb = findLabel(program[npb].str);
                    nst--;
                    break;

                case 15:
                    ninv = strcmpin(program[npb].str, T.invoke_name);    //индекс функции

                    npar = (int) S[nst - 1].value;                                    //параметры функции в виде количества аргументов
                    // The count itself is among the removed slots: for stack [a, b, 2], nst goes
                    // from 3 to 1. The removed values still sit in the public array S above nst.
                    nst -= npar;                                                //уменьшение длины стека на количество аргументов

                    // Advancing npb before returning makes the next start call resume after the
                    // invoke, with ninv and npar left for the caller to read.
                    npb++;
                    return;
                case 16:    //return
                    // The return address must be on top here; npb goes back to the call
                    // instruction and the npb++ below steps past it.
                    npb = (int) S[nst - 1].value;
                    nst--;
                    // Variables of the returning depth are freed before ident drops back to the
                    // caller's depth.
                    deleteValue(ident);                            //удаление переменных, выходящих за пределы текущей видимости
                    ident--;
                    break;
            }

            npb++;
        }

        // Reached only when the loop runs out of instructions; an invoke stop returns earlier with
        // ninv as computed there.
        ninv = 0;
    }

    /**
     * The match is exact and case-sensitive against plain labels (T.LABEL) and function labels
     * (T.FUNC). The first one found wins. A label not found gives program.length, which ends the
     * run.
     */
    private int findLabel(String name) {
        int index;

        for (index = 0; index < program.length; index++) {
            if ((program[index].type == T.LABEL || program[index].type == T.FUNC)
                    && name.compareTo(program[index].str) == 0) {
                break;
            }
        }

        return index;
    }

    /**
     * Overwrites type, value and str of an entry with the same name, depth and index if one
     * exists; otherwise maxI is raised and a new entry is written at maxI - 1.
     */
    private void storeValue(Stack op, int ident, long index, Stack element) {
        if (debug) {
            printValue(element);
            s += "-->";
            printName(op.str, ident, index);
            s += '\n';
        }

        int j = findValue(op.str, ident, index);
        if (j >= 0) {
            memory[j].type = element.type;
            memory[j].value = element.value;
            memory[j].str = element.str;
        }
        else {
            maxI++;
            // maxI reaches NM on the 100th distinct entry, so the increment is undone and the
            // value is dropped with a message.
            if (maxI >= NM) {
                maxI--;
                s += "Memory limit exceeded\n";
                return;
            }
            memory[maxI - 1].name = op.str;
            memory[maxI - 1].ident = ident;
            memory[maxI - 1].index = index;

            memory[maxI - 1].type = element.type;
            memory[maxI - 1].value = element.value;
            memory[maxI - 1].str = element.str;
        }
    }

    /**
     * Returns a fresh Stack copying the stored entry's fields. On a miss it appends "Memory limit
     * exceeded" without a newline and returns a Stack with type 0, value 0 and empty str.
     */
    private Stack loadValue(Stack op, int ident, long index) {
        if (debug) {
            printName(op.str, ident, index);
            s += "<--";
        }

        int j = findValue(op.str, ident, index);
        if (j >= 0) {
            Stack element = new Stack(0, memory[j].type, memory[j].value, memory[j].str);
            if (debug) {
                printValue(element);
                s += "\n";
            }
            return element;
        } else {
            s += "Memory limit exceeded";
            return new Stack(0, 0, 0, "");
        }
    }

    /**
     * Marks every entry of the given depth free (ident -1), then lowers maxI to the lowest free
     * slot below it. With idents [0, 0, 1, 1] and maxI 4, deleteValue(1) frees slots 2 and 3 and
     * maxI becomes 2.
     */
    private void deleteValue(int ident) {
        for (int j = maxI - 1; j >= 0; j--)
            if (memory[j].ident == ident) memory[j].ident = -1;

        for (int j = maxI - 1; j >= 0; j--)
            if (memory[j].ident == -1) maxI = j;
    }

    /**
     * Scans from the newest entry down and returns the first whose depth, index and name all match
     * exactly, case included, or -1.
     */
    private int findValue(String name, int ident, long index) {
        for (int j = maxI - 1; j >= 0; j--) {
            if (memory[j].ident == ident && memory[j].index == index && name.compareTo(memory[j].name) == 0)
                return j;
        }
        return -1;
    }

    public void printMemory() {
        // Replaces s with a dump of each slot not marked free, one per line: slot number, name,
        // "_depth" unless depth is 0, "[index]" unless index is -1, then "=" and the value, as in
        // "3 a_1[2]=5". Strings are quoted and INT values printed without a fraction.
        s =  "Memory max = " + maxI + "\n";
        for (int i = 0; i < NM; i++) {
            if (memory[i].ident != -1) {
                s +=  i + " ";
                s += memory[i].name;
                if (memory[i].ident != 0)
                    s += "_" + memory[i].ident;

                if (memory[i].index != -1)
                    s += "[" + memory[i].index + "]";

                if (memory[i].type == T.STRING) s += "=\"" + memory[i].str + "\"";
                else if (memory[i].type == T.INT) s += "=" + (long) memory[i].value;
                else s += "=" + memory[i].value;

                s += '\n';
            }
        }
    }

    /**
     * Writes the mnemonic from T.name, then the argument as an integer, a decimal number or the
     * text, depending on type.
     */
    private void printCommand(Stack op) {
        s += T.name[op.operator] + " ";

        if (op.type == T.INT)
            s += (long) op.value;
        else if (op.type == T.FLOAT)
            s += op.value;
        else
            s +=  op.str;
    }

    private void printValue(Stack op) {
        if (op.type == T.INT)
            s += (long) op.value;
        else if (op.type == T.FLOAT)
            s += op.value;
        else
            s += op.str;
    }

    /**
     * Same name_depth[index] format as printMemory uses.
     */
    private void printName(String name, int ident, long index) {
        s += name;
        if (ident != 0) s += "_" + ident;

        if (index != -1) s += "[" + index + "]";
    }

    /**
     * Collects each distinct T.STRING constant in program that contains a letter, in program
     * order. The inner loop leaves i equal to literals.length when no duplicate is found, so i
     * doubles as the index of the slot just added; a duplicate sets it to -1 and is skipped.
     */
    public String[] literals() {
        String[] literals = new String[0];
        for (Stack op : program) {
            if (op.type == T.STRING && isLetter(op.str)) {
                int i;
                //проверка, не лежит ли уже такая строка в наборе
                for (i = 0; i < literals.length; i++) {
                    if (literals[i].compareTo(op.str) == 0) {
                        i = -1;
                        break;
                    }
                }
                if (i >= 0) {
                    literals = Arrays.copyOf(literals, literals.length + 1);
                    literals[i] = op.str;
                }
            }
        }
        return literals;
    }

    /**
     * True when any character lies between 'A' and 'z', a range that also covers the six
     * characters between 'Z' and 'a', or between U+0410 and U+044F, the basic Cyrillic capital and
     * small letters.
     */
    private boolean isLetter(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) >= 'A' && str.charAt(i) <= 'z')
                return true;
            if (str.charAt(i) >= '\u0410' && str.charAt(i) <= '\u044f')
                return true;
        }
        return false;
    }
}
