/*
 * Holds a name and a value fixed at construction; only the value can be read back.
 */
package eu.jaltador.heating.util.model;

public class KeyValue {

    private final String value;
    private String name;

    public KeyValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
