import java.nio.file.Files;
import java.nio.file.Path;

import ru.norvirio.answeringmachine.JVM;
import ru.norvirio.answeringmachine.JavaCompiler;

/**
 * Example: rewrites a Java-like source into script text by a grammar's rules (JavaCompiler), then
 * runs the script (JVM), going on after each built-in as the app's service does.
 * Run: java -cp target/classes examples/RunJava.java examples/calc.gram examples/calc.java
 */
public class RunJava {
    public static void main(String[] args) throws Exception {
        JavaCompiler compiler = new JavaCompiler(false);
        if (compiler.parseGram(Files.readString(Path.of(args[0]))) < 0
                || compiler.parseJava(Files.readString(Path.of(args[1]))) < 0) {
            System.out.println(compiler.getLog());
            System.exit(1);
        }
        int found;
        while ((found = compiler.findGram()) == 1) {
            compiler.stepGram();
        }
        System.out.println(compiler.getLog());
        if (found < 0) {
            System.exit(1);
        }
        String script = compiler.getChJVM();
        System.out.println("Script:\n" + script);

        // The built-ins' names, in the order of the script's invoke numbers.
        java.lang.reflect.Field field = Class.forName("ru.norvirio.answeringmachine.T").getDeclaredField("invoke_name");
        field.setAccessible(true);
        String[] builtIns = (String[]) field.get(null);

        JVM jvm = new JVM(false);
        jvm.compile(script);
        System.out.print(jvm.s);
        jvm.reset();
        System.out.println("Run:");
        do {
            jvm.start();
            System.out.print(jvm.s);
            if (jvm.ninv != 0) {
                System.out.println("invoke " + (jvm.ninv > 0 ? builtIns[jvm.ninv] : "?") + " with " + jvm.npar + " argument(s)");
            }
        } while (jvm.ninv != 0);
        jvm.printMemory();
        System.out.print(jvm.s);
        System.out.println("Literals: " + String.join(", ", jvm.literals()));
    }
}
