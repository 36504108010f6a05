/*
 * Tests the stack machine JVM by compiling scripts, running them with reset and start, and reading
 * printMemory's dump from s. start runs until the program ends or reaches an invoke, leaving ninv
 * as the built-in's number (0 at the end) and npar as its argument count, so the caller resumes
 * with another start. The tests cover loops and labels, an array, a function and its scope,
 * arithmetic and comparison results, how conditional jumps pop, comments, compile errors, a
 * missing label and literals().
 */
package ru.norvirio.answeringmachine;

import static org.junit.Assert.*;

import org.junit.Test;

public class JVMTest {

    /** Compiles and runs to the end, or to the next invoke. */
    private static JVM run(String script) {
        JVM jvm = new JVM(false);
        jvm.compile(script);
        jvm.reset();
        jvm.start();
        return jvm;
    }

    private static String memory(JVM jvm) {
        jvm.printMemory();
        return jvm.s;
    }

    @Test
    public void runsLoopArrayCallAndInvoke() {
        // cmpgt pushes 1 only when i > 5, and if_null jumps to body while that is 0, so s =
        // 1+2+3+4+5 = 15 and i ends at 6. arr[3] gets 15, and f's 7 ends up in r.
        JVM jvm = run("const 0\nstore s\nconst 1\nstore i\n"
                + "Label: top\nload i\nconst 5\ncmpgt\nif_null body\ngoto done\n"
                + "Label: body\nload s\nload i\nadd\nstore s\nload i\ninc\nstore i\ngoto top\n"
                + "Label: done\nconst 3\nindex\nload s\nastore arr\n"
                + "const \"total\"\nconst 1\ninvoke printf\npop\n"
                + "call f\nstore r\n"
                + "Function: f\nconst 7\nswap\nret\n");
        // printf is built-in 6; the run stops there with its one argument, "total", on top of the
        // stack.
        assertEquals(6, jvm.ninv);
        assertEquals(1, jvm.npar);
        assertEquals("total", jvm.S[jvm.nst - 1].str);

        // A second start resumes after the invoke and runs to the end, where ninv is 0.
        jvm.start();
        assertEquals(0, jvm.ninv);
        String memory = memory(jvm);
        assertTrue(memory, memory.contains(" s=15\n"));
        assertTrue(memory, memory.contains(" i=6\n"));
        assertTrue(memory, memory.contains(" arr[3]=15\n"));
        assertTrue(memory, memory.contains(" r=7\n"));
        assertArrayEquals(new String[]{"total"}, jvm.literals());
    }

    @Test
    public void divisionTruncatesOnlyIntegers() {
        // Two integers divide with truncation (7/2 = 3, 7 rem 2 = 1), but any float operand keeps
        // the fraction: 7.0/2 = 3.5 and 1 + 0.5 = 1.5.
        String memory = memory(run("const 7\nconst 2\ndiv\nstore a\n"
                + "const 7.0\nconst 2\ndiv\nstore b\n"
                + "const 7\nconst 2\nrem\nstore c\n"
                + "const 1\nconst 0.5\nadd\nstore d\n"));
        assertTrue(memory, memory.contains(" a=3\n"));
        assertTrue(memory, memory.contains(" b=3.5\n"));
        assertTrue(memory, memory.contains(" c=1\n"));
        assertTrue(memory, memory.contains(" d=1.5\n"));
    }

    @Test
    public void comparisonsAndLogicGiveOneOrZero() {
        String memory = memory(run("const 2\nconst 3\ncmplt\nstore lt\n"
                + "const 3\nconst 3\ncmple\nstore le\n"
                + "const 2\nconst 2\ncmpne\nstore ne\n"
                + "const 1\nconst 0\nand\nstore an\n"
                + "const 0\nconst 2\nor\nstore o\n"
                + "const 0\nnot\nstore n\n"));
        // Every comparison and logic result is 0 or 1; the or of 0 and 2 gives 1, not 2.
        for (String value : new String[]{" lt=1\n", " le=1\n", " ne=0\n", " an=0\n", " o=1\n", " n=1\n"}) {
            assertTrue(memory, memory.contains(value));
        }
    }

    @Test
    public void conditionalJumpsPopAsDocumented() {
        // if_case pops one of the two compared values; if_null pops its condition either way.
        JVM jvm = run("const 1\nconst 1\nif_case eq\nconst 9\nstore x\n"
                + "Label: eq\nstore y\n"
                + "const 1\nif_null skip\nconst 2\nstore z\nLabel: skip\n");
        String memory = memory(jvm);
        // The equal pair jumps past const 9, so x is never stored, and the value that if_case left
        // is stored in y.
        assertFalse(memory, memory.contains(" x="));
        assertTrue(memory, memory.contains(" y=1\n"));
        assertTrue(memory, memory.contains(" z=2\n"));
        // Both jumps together leave the stack empty.
        assertEquals(0, jvm.nst);
    }

    @Test
    public void functionScopeIsFreedOnReturn() {
        JVM jvm = run("const 1\nstore v\ncall f\nload v\nstore w\n"
                + "Function: f\nconst 2\nstore v\nret\n");
        String memory = memory(jvm);
        // f's store writes its own v, so after ret the caller's v is still 1, and no scoped v_1
        // remains in memory.
        assertTrue(memory, memory.contains(" w=1\n"));
        assertFalse(memory, memory.contains("v_1"));
    }

    @Test
    public void unknownMnemonicStopsCompiling() {
        JVM jvm = new JVM(false);
        // Compiling stops at foo with an error, so only const 1 runs, leaving one value, 1, on the
        // stack.
        jvm.compile("const 1\nfoo 2\nconst 3\n");
        assertEquals("Error of mnemonic\n", jvm.s);
        jvm.reset();
        jvm.start();
        assertEquals(1, jvm.nst);
        assertEquals(1, (long) jvm.S[0].value);
    }

    @Test
    public void commentLineEndsAtItsNewline() {
        // A // line ends at its newline and the blank line is skipped, so the store of y = 2 still
        // runs.
        String memory = memory(run("const 1\nstore x\n// note\n\nconst 2\nstore y\n"));
        assertTrue(memory, memory.contains(" y=2\n"));
    }

    @Test(timeout = 10000)
    public void jumpToAMissingLabelEndsTheProgram() {
        // A goto to an undefined label ends the run rather than looping, which the timeout would
        // catch; x keeps 1.
        JVM jvm = run("const 1\nstore x\ngoto nowhere\nconst 2\nstore x\n");
        assertEquals(0, jvm.ninv);
        String memory = memory(jvm);
        assertTrue(memory, memory.contains(" x=1\n"));
    }

    @Test
    public void literalsKeepDistinctStringsWithLetters() {
        JVM jvm = new JVM(false);
        jvm.compile("const \"a9deb07c.wav\"\nconst \"123\"\nconst \"hello\"\nconst \"a9deb07c.wav\"\n");
        // Duplicates are kept once, in order of first appearance, and "123" has no letter, so it
        // is left out.
        assertArrayEquals(new String[]{"a9deb07c.wav", "hello"}, jvm.literals());
    }
}
