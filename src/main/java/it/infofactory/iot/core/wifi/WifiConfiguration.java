package it.infofactory.iot.core.wifi;

public  class WifiConfiguration {
    public String broadcastIp;
    public int port;
    public int bufferSize;



    private static WifiConfiguration s_instance;
    private WifiConfiguration() {
        broadcastIp = "239.0.0.1";
        port = 5555;
        bufferSize = 4096;
    }

    /**
     * Lazy singleton without synchronization; concurrent first calls may create separate
     * instances.
     */
    public static WifiConfiguration getInstance(){
        if (s_instance == null) {
            s_instance = new WifiConfiguration();
        }
        return s_instance;
    }
}
