/*
 * Groups a list of SystemParameters under a tag string. Both are set only in the constructor, and
 * only the list has a getter.
 */
package eu.jaltador.heating.data;

import java.util.ArrayList;

public class CuTimeZones {
    String tag;
    ArrayList<SystemParameters> parameters;

    public CuTimeZones(String tag, ArrayList<SystemParameters> parameters) {
        this.tag = tag;
        this.parameters = parameters;
    }

    public ArrayList<SystemParameters> getParameters() {
        return parameters;
    }
}
