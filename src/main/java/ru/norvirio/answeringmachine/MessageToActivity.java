/*
 * Pairs a changeable int number with a final message string, both set by the constructor.
 */
package ru.norvirio.answeringmachine;

public class MessageToActivity {

    public final String message;
    public int number;

    public MessageToActivity(int number, String message){
        this.number = number;
        this.message = message;
    }
}
