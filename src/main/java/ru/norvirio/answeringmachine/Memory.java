/*
 * Holds a name, an ident, a type, an index, a double value and a string; the constructor takes
 * index before type.
 */
package ru.norvirio.answeringmachine;

public class Memory {
    String name;
    int ident;
    int type;
    long index;
    double value;
    String str;

    Memory(String name, int ident, long index, int type, double value, String str) {
        this.name = name;
        this.ident = ident;
        this.index = index;
        this.type = type;
        this.value = value;
        this.str = str;
    }
}
