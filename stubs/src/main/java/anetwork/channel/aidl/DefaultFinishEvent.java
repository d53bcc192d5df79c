// Stand-in for the ANet finish event (anetwork.channel.aidl.DefaultFinishEvent); the app only passes it on.
package anetwork.channel.aidl;

public class DefaultFinishEvent {
}
