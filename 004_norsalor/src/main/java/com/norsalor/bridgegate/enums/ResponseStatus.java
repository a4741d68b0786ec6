/*
 * Names the two outcomes a response can report: SUCCESS or FAILED.
 */
package com.norsalor.bridgegate.enums;

public enum ResponseStatus {
    SUCCESS,
    FAILED
}
