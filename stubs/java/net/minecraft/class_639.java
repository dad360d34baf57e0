// Stand-in for Minecraft 1.21.1's class_639 (ServerAddress): "host[:port]", port 25565 by default.
package net.minecraft;

public final class class_639 {
    private final String host;
    private final int port;

    private class_639(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * A non-numeric port keeps the host with port 25565, where Minecraft returns its invalid
     * address instead.
     */
    public static class_639 method_2950(String address) {
        int colon = address.lastIndexOf(':');
        if (colon < 0) return new class_639(address, 25565);
        try {
            return new class_639(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
        } catch (NumberFormatException e) {
            return new class_639(address.substring(0, colon), 25565);
        }
    }

    public String method_2952() { // getAddress
        return host;
    }

    public int method_2954() { // getPort
        return port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
