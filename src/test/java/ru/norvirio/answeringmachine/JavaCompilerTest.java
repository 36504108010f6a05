/*
 * Tests the grammar-driven JavaCompiler. parseGram reads rules, parseJava turns source into
 * tokens, and findGram and stepGram rewrite the tokens until findGram returns 0 (built) or -1 (no
 * rule matches); getChJVM then gives script text for JVM. The checks cover the example files end
 * to end, grammar and source error messages, wildcard renaming, a two-token left side and built-in
 * calls.
 */
package ru.norvirio.answeringmachine;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class JavaCompilerTest {

    /** Rewrites until one token is left or no rule matches; returns findGram's last result. */
    private static int build(JavaCompiler compiler) {
        int found;
        // 1 means a rule matched and stepGram applies it; the loop leaves on 0 or -1.
        while ((found = compiler.findGram()) == 1) {
            compiler.stepGram();
        }
        return found;
    }

    @Test
    public void exampleSourceBecomesAScriptThatRuns() throws Exception {
        JavaCompiler compiler = new JavaCompiler(false);
        // The paths are relative to the directory the tests run from, the same files the example
        // program reads.
        assertEquals(1, compiler.parseGram(new String(Files.readAllBytes(Paths.get("examples/calc.gram")), "UTF-8")));
        assertEquals(1, compiler.parseJava(new String(Files.readAllBytes(Paths.get("examples/calc.java")), "UTF-8")));
        assertEquals(0, build(compiler));
        assertEquals("Build: run\nBuild succeeded.\n", compiler.getLog());

        String script = compiler.getChJVM();
        assertTrue(script, script.contains("invoke PRINTF\n"));
        JVM jvm = new JVM(false);
        jvm.compile(script);
        jvm.reset();
        jvm.start();
        // The script stops at PRINTF, built-in 6, with 2 arguments: the format and x.
        assertEquals(6, jvm.ninv);
        assertEquals(2, jvm.npar);
        jvm.start();
        assertEquals(0, jvm.ninv);
        jvm.printMemory();
        // x = 2 + 3*4 = 14 and y = 14*2 + 1 = 29, so the grammar kept multiplication before
        // addition.
        assertTrue(jvm.s, jvm.s.contains(" x=14\n"));
        assertTrue(jvm.s, jvm.s.contains(" y=29\n"));
    }

    @Test
    public void grammarErrorsAreLogged() {
        // Each malformed grammar makes parseGram return -1, and the log ends with that case's
        // message: an unreserved name, a missing space before ;, a comment with no newline, an
        // unclosed block comment, or a NUL character.
        String[][] cases = {
                {"Foo(x) : Int(x) ;", "Error: Identifier Foo is not reserved"},
                {"Expr(x) : Int(x);", "Error: Identifier Int parameter is not valid"},
                {"Expr(x) : Int(x) ; // no line end", "Error comments //...LF"},
                {"Expr(x) : Int(x) ; /* open", "Error comments /*...*/"},
                {"Expr(x) :\0 Int(x) ;", "Error: null string"},
        };
        for (String[] c : cases) {
            JavaCompiler compiler = new JavaCompiler(false);
            assertEquals(c[0], -1, compiler.parseGram(c[0]));
            assertTrue(c[0], compiler.getLog().endsWith(c[1]));
        }
    }

    @Test
    public void sourceTokensAndErrors() {
        JavaCompiler compiler = new JavaCompiler(false);
        assertEquals(1, compiler.parseJava("a1 = 12 + 1.5 * 3e-2; // note\nc = 'x' + \"s t\"; else y"));
        // Literals print as Kind(text). Names, = and ; stay bare, the comment is dropped, "s t"
        // keeps its space, and 3e-2 counts as a Float.
        assertEquals("a1=Int(12) +Float(1.5) *Float(3e-2) ;c=Char('x') +String(\"s t\") ;else y\n\n",
                compiler.getPicture());

        compiler = new JavaCompiler(false);
        // A string that never closes makes parseJava fail with the literal error.
        assertEquals(-1, compiler.parseJava("s = \"open;"));
        assertTrue(compiler.getLog().endsWith("Error in literal \"...\""));
    }

    @Test
    public void noMatchingRuleIsABuildError() {
        JavaCompiler compiler = new JavaCompiler(false);
        // The only rule turns one Int into an Expr, so "1 2" leaves two Expr tokens that no rule
        // joins, and findGram returns -1.
        compiler.parseGram("Expr(const N; ) : Int(N) ;");
        compiler.parseJava("1 2");
        assertEquals(-1, build(compiler));
        assertTrue(compiler.getLog().endsWith("Building error:\n"));
    }

    @Test
    public void wildcardSeenTwiceIsRenamedPerStep() {
        JavaCompiler compiler = new JavaCompiler(false);
        // L_@1 occurs twice in its rule, so each application numbers it afresh (L_0, then L_1).
        // E_@2 occurs once and stays as written; the Expr cannot join the Oper, so the build
        // fails.
        compiler.parseGram("Oper(Label: L_@1; goto L_@1; ) : Key(loop) ;\n"
                + "Expr(goto E_@2; ) : Key(jump) ;\n"
                + "Oper(#1#2) : Oper(#1) Oper(#2) ;");
        compiler.parseJava("loop loop jump");
        assertEquals(-1, build(compiler));
        String picture = compiler.getPicture();
        assertTrue(picture, picture.contains("Oper(Label: L_0; goto L_0; Label: L_1; goto L_1; ) "));
        assertTrue(picture, picture.contains("Expr(goto E_@2; ) "));
    }

    @Test
    public void aLeftSideLongerThanItsRunIsInsertedBeforeTheNextToken() {
        JavaCompiler compiler = new JavaCompiler(false);
        // Each Key(two) becomes two tokens, Oper(a) and Oper(b), inserted before the next token,
        // and the third rule merges the Opers. Each ; becomes a newline, which gives the text a b
        // a b.
        compiler.parseGram("Oper(a; ) Oper(b; ) : Key(two) ;\nOper(#1#2) : Oper(#1) Oper(#2) ;");
        compiler.parseJava("two two");
        assertEquals(0, build(compiler));
        assertEquals("a\nb\na\nb\n ", compiler.getChJVM());
    }

    @Test
    public void builtInCallsBecomeInvokes() {
        JavaCompiler compiler = new JavaCompiler(false);
        // call of the built-in play is emitted as invoke PLAY in upper case.
        compiler.parseGram("Oper(const 1; call play; pop; ) : Key(p) ;");
        compiler.parseJava("p");
        assertEquals(0, build(compiler));
        assertEquals("const 1\ninvoke PLAY\npop\n ", compiler.getChJVM());
    }
}
