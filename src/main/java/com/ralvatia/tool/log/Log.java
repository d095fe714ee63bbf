/*
 * Declares a sink that accepts ordinary and error text messages separately.
 */
package com.ralvatia.tool.log;

public interface Log {
    void line(String message);
    void error(String message);
}
