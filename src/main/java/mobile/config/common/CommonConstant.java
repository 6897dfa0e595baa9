/*
 * Holds one public static greeting string for other classes to read.
 */
package mobile.config.common;

public class CommonConstant {

    public static String SAY_HELLO = "Hello Northwind !";
}
