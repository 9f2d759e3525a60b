/*
 * Holds one string, fixed at construction and read back through getValue.
 */
package eu.jaltador.heating.util;

public class StringHolder {
    private String value;

    public StringHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
