/*
 * Pairs a changeable int number with a final message string, both set by the constructor.
 */
package ru.norvirio.answeringmachine;

public class MessageToService {

    public final String message;
    public int number;

    public MessageToService(int number, String message){
        this.number = number;
        this.message = message;
    }
}
