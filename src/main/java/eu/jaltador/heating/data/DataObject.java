package eu.jaltador.heating.data;

import java.io.Serializable;

/**
 * Class which represents basic data object, which serves as entity superclass.
 * Should not be instantiated directly.
 */
public abstract class DataObject implements Serializable {

    private static final long serialVersionUID = 3540658383809585886L;

    /**
     * Marks an entity without an id. The id field itself starts at 0, not ID_NONE, until it is
     * set.
     */
    public static final long ID_NONE = -1;
    
    protected long id;
    
    public DataObject() {
        
    }

    /**
     * @param id the id to set
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * @return the id
     */
    public long getId() {
        return id;
    }
    
}
