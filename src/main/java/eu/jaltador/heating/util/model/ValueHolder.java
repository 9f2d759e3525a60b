/*
 * Holds one string value fixed at construction.
 */
package eu.jaltador.heating.util.model;

public class ValueHolder {

    private final String value;

    public ValueHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
