package app.core;

/** The network check's DNS server lookup: the server found and how long the lookup took (ms). */
public class DnsServerResult {
    private long time;
    private String dnsServer;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getDnsServer() {
        return dnsServer;
    }

    public void setDnsServer(String dnsServer) {
        this.dnsServer = dnsServer;
    }
}
