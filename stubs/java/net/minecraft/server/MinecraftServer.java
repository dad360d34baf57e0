// Stand-in for Minecraft 1.21.1's net.minecraft.server.MinecraftServer: only a type here, no
// server ever runs.
package net.minecraft.server;

public abstract class MinecraftServer {
}
