/*
 * Adds an address and a real hostname to what TimeRecord holds. Both stay null until they are set.
 */
package app.core;

/**
 * 服务地址，保存hostsname和ip
 *
 */
public class ServerAddress extends TimeRecord {

    /**
     * A fixed version id that Java serialization uses to match stored forms to this class.
     */
    private static final long serialVersionUID = 5421606314913410945L;

    private String address;
    private String realHostname;

    public String getAddress() {
        return address;
    }

    public String getRealHostname() {
        return realHostname;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setRealHostname(String realHostname) {
        this.realHostname = realHostname;
    }
}
