// Stand-in for the ANet request (anet.channel.request.Request); the app only passes it on.
package anet.channel.request;

public class Request {
}
