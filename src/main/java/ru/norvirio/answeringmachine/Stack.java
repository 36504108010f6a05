package ru.norvirio.answeringmachine;

/**
 * Holds one entry made of an operator code, a type code, a numeric value and a string; copy
 * overwrites all four from another entry.
 */
public class Stack {
    int operator;
    int type;
    double value;
    String str;

    Stack(int op, int t, double v, String line) {
        operator = op;
        type = t;
        value = v;
        str = line;
    }

    public void copy(Stack s) {
        operator = s.operator;
        type     = s.type;
        value    = s.value;
        str      = s.str;
    }
}
