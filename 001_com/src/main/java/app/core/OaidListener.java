/*
 * Callback interface that hands a Request, built from a string value, to its implementer.
 */
package app.core;

public interface OaidListener {
   void handle(OaidListener.Request request);

   public static final class Request {
      public Request(String value) {
      }
   }
}
