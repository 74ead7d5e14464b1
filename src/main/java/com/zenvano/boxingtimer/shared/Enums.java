/*
 * Nests TimerStatus, naming the five states a timer can be in.
 */
package com.zenvano.boxingtimer.shared;

public class Enums {
    public enum TimerStatus{
        stopped,
        preparation,
        active,
        rest,
        end
    }
}
