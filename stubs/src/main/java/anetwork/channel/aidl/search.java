// Stand-in for the ANet remote future (anetwork.channel.aidl.search, a shrunk name).
package anetwork.channel.aidl;

public interface search {
}
