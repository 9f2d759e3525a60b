/*
 * Declares what a Wi-Fi registration flow exposes: get and set its Controller, pass Wi-Fi
 * credentials in two forms, and report step 3's cid.
 */
package eu.jaltador.heating.data;

public interface RegistrationWifiWizard {
    Controller getController();

    void configureWifiWithType(String ssid, int security, String password);

    void configureWifi(String ssid, String pass_bin_size, String password);

    void onStep3Completed(String cid);

    void setController(Controller controller);

    void setConfiguredController(Controller controller);
}
