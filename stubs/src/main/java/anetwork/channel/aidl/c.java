// Stand-in for the ANet remote connection (anetwork.channel.aidl.c, a shrunk name).
package anetwork.channel.aidl;

public interface c {
}
