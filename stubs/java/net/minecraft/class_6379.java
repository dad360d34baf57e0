// Stand-in for Minecraft 1.21.1's class_6379 (Selectable): a marker for widgets a screen can focus.
package net.minecraft;

public interface class_6379 {
}
