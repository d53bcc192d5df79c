/*
 * Runs a Call2, which pairs a Request with the NetworkCallback for its results, and returns a
 * Future.
 */
package app.network.callback;

import anet.channel.request.Request;

import java.util.concurrent.Future;

public interface RequestSender {

    public Future execute(Call2 call);

    public interface Call2 {

        public Future execute(Request request, NetworkCallback callback);

        public Request request();

        public NetworkCallback callback();
    }
}
