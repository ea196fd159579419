/*
 * Holds one domain's registration details: name, display label, host address, port, master flag
 * and access token. All values are set once in the constructor, and there are no setters.
 */
package dravedor.os.domain;

public class DomainInfo {
    private String name;
    private String label;
    private String ip;
    private int port;
    /**
     * True for the domain that DomainManagerImpl.getMasterDomain returns, which is the first such
     * entry it finds.
     */
    private boolean master;
    private String accessToken;

    public DomainInfo(String name, String label,String ip, int port, boolean master, String accessToken) {
        this.name = name;
        this.label = label;
        this.ip = ip;
        this.port = port;
        this.master = master;
        this.accessToken = accessToken;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public boolean isMaster() {
        return master;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
