// Stand-in for the ANet progress extra (anet.channel.a.a, a shrunk name).
package anet.channel.a;

public class a {
}
