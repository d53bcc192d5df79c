// Stand-in for the ANet pooled byte buffer (anet.channel.bytes.ByteArray); the app only passes it on.
package anet.channel.bytes;

public class ByteArray {
}
