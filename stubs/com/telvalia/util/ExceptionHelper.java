// Stand-in for the maker's platform helper: an exception's stack trace as text.
package com.telvalia.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHelper {

    public static String stackToString(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
