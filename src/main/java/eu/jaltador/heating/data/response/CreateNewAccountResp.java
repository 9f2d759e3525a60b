/*
 * Holds the id and name of a newly created account, filled by Gson through reflection, alongside
 * the inherited status and message.
 */
package eu.jaltador.heating.data.response;

public class CreateNewAccountResp extends BaseErrorResp {

    private static final long serialVersionUID = -5997501840901343079L;
    private int id;
    private String name;

    @Override
    public String toString() {
        return "CreateNewAccountResp{" +
                "id=" + id +
                ", name='" + name + '\'' +
                '}';
    }
}
