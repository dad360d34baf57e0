// Stand-in for Minecraft 1.21.1's class_642 (ServerInfo) and its class_8678 (ServerType).
package net.minecraft;

public class class_642 {
    public String field_3761; // address

    public class_642(String name, String address, class_8678 type) {
        // The name and type are dropped; Minecraft keeps them.
        this.field_3761 = address;
    }

    public enum class_8678 {
        field_45611 // OTHER
    }
}
