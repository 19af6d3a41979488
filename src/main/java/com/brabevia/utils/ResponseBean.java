/*
 * Plain holder for a numeric error code and a message string.
 */
package com.brabevia.utils;

public class ResponseBean {
    public int error;
    public String msg;
}
