/*
 * Extends ListItem with a zone string. The id, name, description and clickable flag are passed
 * straight to the parent constructor.
 */
package eu.jaltador.heating.data;

public class GlobalEcoListItem extends ListItem {

    private String zone;

    public GlobalEcoListItem(long id, String name, String zone, String description, boolean isClickable) {
        super(id, name, description, isClickable);
        this.zone = zone;
    }

    public String getZone() {
        return zone;
    }

    /**
     * Keeps the parent's "ListItem{" prefix, so the log output matches a plain ListItem except for
     * the added zone entry.
     */
    @Override
    public String toString() {
        return "ListItem{" +
                "id=" + getId() +
                ", name='" + getName() + '\'' +
                ", zone='" + getZone() + '\'' +
                ", description='" + getDescription() + '\'' +
                ", isClickable=" + isClickable() +
                '}';
    }
}
