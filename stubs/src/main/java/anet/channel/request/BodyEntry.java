// Stand-in for the ANet request body (anet.channel.request.BodyEntry); the app only stores and passes it.
package anet.channel.request;

public interface BodyEntry {
}
